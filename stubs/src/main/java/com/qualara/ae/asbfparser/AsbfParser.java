// Stand-in for the host's ASBF parser (format: see AsbfWriter). Reads concatenated files as one stream.
package com.qualara.ae.asbfparser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.qualara.ae.iodata.DataParser;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

public class AsbfParser extends DataParser {

	private DataInputStream in;
	private boolean done;

	@Override
	public void init(InputStream in, Properties properties) {
		this.in = new DataInputStream(in);
	}

	@Override
	protected Record read() {
		if (done)
			return null;
		try {
			int n;
			try {
				n = in.readInt();
			} catch (EOFException e) {
				done = true;
				in.close();
				return null;
			}
			final DataVal[] vals = new DataVal[n];
			for (int i = 0; i < n; i++) {
				int tag = in.readByte();
				if (tag == 1)
					vals[i] = new StringVal(new String(bytes(), StandardCharsets.UTF_8));
				else if (tag == 2)
					vals[i] = new IntVal(in.readLong());
				else if (tag == 3)
					vals[i] = new RealVal(in.readDouble());
				else if (tag == 4)
					vals[i] = new OpaqueVal(ByteBuffer.wrap(bytes()));
			}
			return new Record() {
				public DataVal getField(int pos) {
					return pos < vals.length ? vals[pos] : null;
				}

				public int getNumFields() {
					return vals.length;
				}
			};
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private byte[] bytes() throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}
}
