// Stand-in for the host's delimited-text parser: reads what CsvWriter writes; every field is a string.
package com.qualara.ae.delimitedparser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.qualara.ae.iodata.DataParser;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

public class DelimitedParser extends DataParser {

	private BufferedReader in;
	private boolean done;

	@Override
	public void init(InputStream in, Properties properties) {
		this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	@Override
	protected Record read() {
		if (done)
			return null;
		try {
			String line = in.readLine();
			if (line == null) {
				done = true;
				in.close();
				return null;
			}
			final List<String> fields = new ArrayList<String>();
			StringBuilder cur = new StringBuilder();
			boolean quoted = false;
			for (int i = 0;; i++) {
				if (i == line.length()) {
					if (!quoted)
						break;
					String more = in.readLine();
					if (more == null)
						break;
					cur.append('\n');
					line = more;
					i = -1;
					continue;
				}
				char c = line.charAt(i);
				if (quoted) {
					if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
						cur.append('"');
						i++;
					} else if (c == '"') {
						quoted = false;
					} else {
						cur.append(c);
					}
				} else if (c == '"') {
					quoted = true;
				} else if (c == ',') {
					fields.add(cur.toString());
					cur.setLength(0);
				} else {
					cur.append(c);
				}
			}
			fields.add(cur.toString());
			return new Record() {
				public DataVal getField(int pos) {
					return pos < fields.size() ? new StringVal(fields.get(pos)) : null;
				}

				public int getNumFields() {
					return fields.size();
				}
			};
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
