// Stand-in for the host's real value.
package com.qualara.datarecord;

public class RealVal implements DataVal {

	private final double val;

	public RealVal(double val) {
		this.val = val;
	}

	public double getVal() {
		return val;
	}

	@Override
	public DataType getDataType() {
		return DataType.REAL;
	}

	@Override
	public String toString() {
		return Double.toString(val);
	}
}
