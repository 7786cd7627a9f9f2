// Stand-in for the host's ASBF writer. The stand-in's ASBF: no header; each record is self-describing,
// an int field count, then per field a tag (0 null, 1 string, 2 long, 3 double, 4 bytes) and its value.
package com.qualara.ae.asbfwriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.qualara.ae.iodata.DataWriter;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

public class AsbfWriter implements DataWriter {

	private DataOutputStream out;

	@Override
	public void open(OutputStream out, DataModel model) {
		this.out = new DataOutputStream(out);
	}

	@Override
	public void write(Record record) throws IOException {
		int n = record.getNumFields();
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			DataVal v = record.getField(i);
			if (v == null) {
				out.writeByte(0);
			} else if (v instanceof StringVal) {
				writeBytes(1, ((StringVal) v).getVal().getBytes(StandardCharsets.UTF_8));
			} else if (v instanceof IntVal) {
				out.writeByte(2);
				out.writeLong(((IntVal) v).getVal());
			} else if (v instanceof RealVal) {
				out.writeByte(3);
				out.writeDouble(((RealVal) v).getVal());
			} else if (v instanceof OpaqueVal) {
				writeBytes(4, ((OpaqueVal) v).getBytes());
			} else {
				throw new IOException("Unknown value type " + v.getClass());
			}
		}
	}

	private void writeBytes(int tag, byte[] b) throws IOException {
		out.writeByte(tag);
		out.writeInt(b.length);
		out.write(b);
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
