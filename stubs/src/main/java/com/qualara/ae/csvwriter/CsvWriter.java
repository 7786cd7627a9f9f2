// Stand-in for the host's CSV writer: comma separated, RFC 4180 quoting, "\n" line ends, no header line.
package com.qualara.ae.csvwriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.qualara.ae.iodata.DataWriter;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

public class CsvWriter implements DataWriter {

	private Writer out;

	@Override
	public void open(OutputStream out, DataModel model) {
		this.out = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
	}

	@Override
	public void write(Record record) throws IOException {
		for (int i = 0; i < record.getNumFields(); i++) {
			if (i > 0)
				out.write(',');
			DataVal v = record.getField(i);
			String s = v == null ? "" : v.toString();
			if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0)
				s = '"' + s.replace("\"", "\"\"") + '"';
			out.write(s);
		}
		out.write('\n');
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
