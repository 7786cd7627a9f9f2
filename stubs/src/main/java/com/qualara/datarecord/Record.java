// Stand-in for the host's record: positional field values.
package com.qualara.datarecord;

public interface Record {

	DataVal getField(int pos);

	int getNumFields();
}
