// Stand-in host's record parser, the base of the ASBF and delimited parsers: records are read one ahead.
package com.qualara.ae.iodata;

import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

import com.qualara.datarecord.Record;

public abstract class DataParser {

	public abstract void init(InputStream in, Properties properties);

	/** The next record, or null at the end of the input. */
	protected abstract Record read();

	public Iterator<Record> iterator() {
		return new Iterator<Record>() {
			Record next;

			public boolean hasNext() {
				if (next == null)
					next = read();
				return next != null;
			}

			public Record next() {
				if (!hasNext())
					throw new NoSuchElementException();
				Record r = next;
				next = null;
				return r;
			}
		};
	}
}
