// Stand-in for the host MapReduce layer's record value: a copy of a record's field values, taken at construction
// (the source records may be lazy or reused); opaque values are copied byte by byte.
package com.qualara.mapreduce.binaries;

import java.nio.ByteBuffer;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.Binary;

public class BinRecord implements Binary, Record {

	private final DataVal[] values;

	public BinRecord(Record record) {
		values = new DataVal[record.getNumFields()];
		for (int i = 0; i < values.length; i++) {
			DataVal v = record.getField(i);
			values[i] = v instanceof OpaqueVal ? new OpaqueVal(ByteBuffer.wrap(((OpaqueVal) v).getBytes())) : v;
		}
	}

	@Override
	public DataVal getField(int pos) {
		return values[pos];
	}

	@Override
	public int getNumFields() {
		return values.length;
	}
}
