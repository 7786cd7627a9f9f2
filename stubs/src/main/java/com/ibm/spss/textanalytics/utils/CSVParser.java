// Stand-in for the text engine's CSV reader: RFC 4180, UTF-8, the dialect of the host's CSV writer.
package com.ibm.spss.textanalytics.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CSVParser {

	private Reader reader;

	public void open(InputStream in) throws FileNotFoundException, UnsupportedEncodingException {
		if (in == null)
			throw new FileNotFoundException("no CSV input");
		reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	}

	/** The fields of the next line, or null at the end. Quoted fields may hold commas, quotes ("") and line ends. */
	public List<String> next() throws IOException {
		int c = reader.read();
		if (c == -1)
			return null;
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		while (true) {
			if (quoted) {
				if (c == -1)
					throw new IOException("CSV: unterminated quoted field");
				if (c == '"') {
					reader.mark(1);
					int d = reader.read();
					if (d == '"') {
						field.append('"');
					} else {
						quoted = false;
						if (d != -1)
							reader.reset();
					}
				} else {
					field.append((char) c);
				}
			} else if (c == -1 || c == '\n') {
				fields.add(field.toString());
				return fields;
			} else if (c == '\r') {
				reader.mark(1);
				int d = reader.read();
				if (d != '\n' && d != -1)
					reader.reset();
				fields.add(field.toString());
				return fields;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c == '"' && field.length() == 0) {
				quoted = true;
			} else {
				field.append((char) c);
			}
			c = reader.read();
		}
	}

	public void close() throws IOException {
		if (reader != null)
			reader.close();
		reader = null;
	}
}
