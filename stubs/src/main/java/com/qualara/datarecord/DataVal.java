// Stand-in for the host's field value.
package com.qualara.datarecord;

public interface DataVal {

	enum DataType { STRING, INT, REAL, OPAQUE }

	DataType getDataType();
}
