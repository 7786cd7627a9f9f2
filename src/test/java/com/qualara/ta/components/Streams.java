/*
 * Test helpers that run a single module component over in-memory records and read back what it
 * emits. `component` builds a component whose instance id is "0", which is the id `run` wires to
 * "application". `run` feeds the records through a `StreamExecutor` and drains every output
 * channel into one list. `record`, `s` and `sortByKey` build inputs, read fields as text and put
 * keyed mapper output into reducer order, so one component's output can feed the next.
 */
package com.qualara.ta.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/** Runs the module's components by id, one at a time, the way a map or reduce task of the host does. */
class Streams {

	static StreamComponent component(final String cid, final Parameter... params) {
		return new StreamComponent() {
			{
				this.componentId = cid;
				this.moduleId = "tadirector";
				// The instance id must stay "0": `run` connects "0" to "application", and another
				// id leaves the component's output unconnected.
				this.id = "0";
				this.parameters = new Parameters(params);
			}
		};
	}

	/** Runs one component on the records, as a map or reduce task does, and returns its output. */
	static List<Record> run(StreamComponent c, final DataModel model, final List<Record> records, ContextProperties props) {
		// Each `getRecordIterator` call starts a new iterator over the same list, so the executor
		// may read the input more than once; progress is always reported as 0.
		RecordChannel in = new RecordChannel() {
			public String getName() {
				return "input";
			}

			public DataModel getDataModel() {
				return model;
			}

			public RecordIterator getRecordIterator() {
				final java.util.Iterator<Record> it = records.iterator();
				return new RecordIterator() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public Record next() {
						return it.next();
					}

					public float getProgress() {
						return 0;
					}
				};
			}
		};
		// Connects the single component's output to "application", so `open` returns that output
		// as the executor's channels.
		StreamExecutor ex = new StreamExecutor(new ExecutionStream(new Components(c), new DataConnections().connect("0", "application"), null),
				null, props, AFUtils.toTraversableBuilder(in));
		List<Record> out = new ArrayList<Record>();
		// Drains the channels in the order `open` returns them, so the output keeps that order.
		for (RecordChannel ch : ex.open())
			for (RecordIterator it = ch.getRecordIterator(); it.hasNext();)
				out.add(it.next());
		// Called only after every channel is drained, and skipped if reading throws.
		ex.terminate();
		return out;
	}

	/**
	 * Fields are read straight from the varargs array, so a position outside 0..length-1 throws
	 * `ArrayIndexOutOfBoundsException`.
	 */
	static Record record(final DataVal... vals) {
		return new Record() {
			public DataVal getField(int pos) {
				return vals[pos];
			}

			public int getNumFields() {
				return vals.length;
			}
		};
	}

	static String s(Record r, int i) {
		return r.getField(i).toString();
	}

	/** Keeps the keyed records (the mappers emit only those) and sorts them by key, as the shuffle to a reducer does. */
	static List<Record> sortByKey(List<Record> records) {
		List<Record> sorted = new ArrayList<Record>();
		for (Record r : records)
			if (r instanceof KeyedRecord)
				sorted.add(r);
		// Keys are compared as strings, so key "10" sorts before "9". `Collections.sort` is
		// stable, so records with equal keys keep their input order.
		Collections.sort(sorted, new Comparator<Record>() {
			public int compare(Record a, Record b) {
				return ((KeyedRecord<?>) a).getKey().toString().compareTo(((KeyedRecord<?>) b).getKey().toString());
			}
		});
		return sorted;
	}
}
