/*
 * Exposes a kind string and a byte array as a two-field record: field 0 is the kind as a string
 * value and field 1 the bytes as an opaque value.
 */
package com.qualara.ta.components;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.nio.ByteBuffer;

public class IndexToRecord implements Record {

	public byte[] bytes = null;
	String kind = null;

	public IndexToRecord(String kind, byte[] bytes) {
		this.kind = kind;
		this.bytes = bytes;
	}

	@Override
	public DataVal getField(int pos) {
		if (pos == 0) {
			if (kind == null) {
				throw new RuntimeException();
			}
			return new StringVal(kind);
		} else if (pos == 1) {
			if (bytes == null) {
				throw new RuntimeException();
			}
			// Each call wraps the same array without copying it, so later changes to bytes show
			// through in later reads.
			ByteBuffer buf = ByteBuffer.wrap(bytes);
			if (buf == null) {
				throw new RuntimeException();
			}
			OpaqueVal val = new OpaqueVal(buf);
			return val;
		} else {
			throw new IndexOutOfBoundsException("Invalid position " + pos);
		}
	}

	@Override
	public int getNumFields() {
		return 2;
	}

}
