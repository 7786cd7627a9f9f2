// Stand-in for the host's I/O data service: makes the record writer of a format.
package com.qualara.ae.iodata;

import com.qualara.ae.asbfwriter.AsbfWriter;
import com.qualara.ae.csvwriter.CsvWriter;

public class IODataService {

	public DataWriter createWriter(String format) {
		if (format.equals("asbf"))
			return new AsbfWriter();
		if (format.equals("csv"))
			return new CsvWriter();
		throw new IllegalArgumentException("No writer for " + format);
	}
}
