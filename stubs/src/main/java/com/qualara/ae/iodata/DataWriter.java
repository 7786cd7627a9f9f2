// Stand-in host's record writer interface, implemented by the ASBF and CSV writers that `datawrite` loads by class name.
package com.qualara.ae.iodata;

import java.io.IOException;
import java.io.OutputStream;

import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

public interface DataWriter {

	void open(OutputStream out, DataModel model) throws IOException;

	void write(Record record) throws IOException;

	void close() throws IOException;
}
