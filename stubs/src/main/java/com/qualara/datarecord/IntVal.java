// Stand-in for the host's integer value (a long).
package com.qualara.datarecord;

public class IntVal implements DataVal {

	private final long val;

	public IntVal(long val) {
		this.val = val;
	}

	public long getVal() {
		return val;
	}

	@Override
	public DataType getDataType() {
		return DataType.INT;
	}

	@Override
	public String toString() {
		return Long.toString(val);
	}
}
