// Stand-in host's record parser interface, implemented by the ASBF and delimited parsers.
package com.qualara.ae.iodata;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import com.qualara.datarecord.Record;

public interface DataParser {

	void init(InputStream in, Properties properties);

	Iterator<Record> iterator();
}
