// Stand-in host: small helpers on records (eager copies, and a record channel over a list).
package com.qualara.ae.orchestrator.local;

import java.util.List;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

class Records {

	/** A copy of the record's values, taken now (the record may be lazy or reused by its producer). */
	static Record copy(Record r) {
		final DataVal[] vals = new DataVal[r.getNumFields()];
		for (int i = 0; i < vals.length; i++)
			vals[i] = r.getField(i);
		return new Record() {
			public DataVal getField(int pos) {
				return vals[pos];
			}

			public int getNumFields() {
				return vals.length;
			}
		};
	}

	/** A channel that gives the records of the list, each time it is iterated. */
	static RecordChannel channel(final String name, final DataModel model, final List<Record> records) {
		return new RecordChannel() {
			public String getName() {
				return name;
			}

			public RecordIterator getRecordIterator() {
				return new RecordIterator() {
					int next;

					public boolean hasNext() {
						return next < records.size();
					}

					public Record next() {
						return records.get(next++);
					}

					public float getProgress() {
						return records.isEmpty() ? 1f : (float) next / records.size();
					}
				};
			}

			public DataModel getDataModel() {
				return model;
			}
		};
	}
}
