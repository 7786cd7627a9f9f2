// Stand-in host: a record channel over an iterator (a map task's parsed input file, or a reduce partition);
// one iterator, shared by every caller.
package com.qualara.mapreduce.local;

import java.util.Iterator;
import java.util.List;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

public class RecordsChannel implements RecordChannel {

	private final String name;
	private final DataModel dataModel;
	private final RecordIterator iterator;

	/** `size` is the number of records, or -1 when unknown. */
	public RecordsChannel(String name, final Iterator<? extends Record> records, final float size, DataModel dataModel) {
		this.name = name;
		this.dataModel = dataModel;
		this.iterator = new RecordIterator() {
			int read;

			public boolean hasNext() {
				return records.hasNext();
			}

			public Record next() {
				read++;
				return records.next();
			}

			public float getProgress() {
				return size < 0 ? 0 : size == 0 ? 1 : read / size;
			}
		};
	}

	public RecordsChannel(String name, List<? extends Record> records, DataModel dataModel) {
		this(name, records.iterator(), records.size(), dataModel);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public RecordIterator getRecordIterator() {
		return iterator;
	}

	@Override
	public DataModel getDataModel() {
		return dataModel;
	}
}
