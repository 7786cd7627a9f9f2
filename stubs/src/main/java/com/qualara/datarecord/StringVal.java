// Stand-in for the host's string value.
package com.qualara.datarecord;

public class StringVal implements DataVal {

	private final String val;

	public StringVal(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}

	@Override
	public DataType getDataType() {
		return DataType.STRING;
	}

	@Override
	public String toString() {
		return val;
	}
}
