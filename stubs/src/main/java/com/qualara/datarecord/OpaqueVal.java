// Stand-in for the host's opaque (bytes) value.
package com.qualara.datarecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class OpaqueVal implements DataVal {

	private final byte[] bytes;

	public OpaqueVal(ByteBuffer buffer) {
		ByteBuffer b = buffer.duplicate();
		bytes = new byte[b.remaining()];
		b.get(bytes);
	}

	public InputStream asInputStream() {
		return new ByteArrayInputStream(bytes);
	}

	/** Host only. */
	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public DataType getDataType() {
		return DataType.OPAQUE;
	}
}
