// Stand-in host's runner of a sort plan: the records of an earlier iteration's results
// (IterationSource k = the k-th result list returned by postAnalyze) sorted by the plan's fields, then by its
// secondary fields, each ascending or descending; the result is one result over the sorted records.
package com.qualara.ae.orchestrator.local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.plans.SortExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec.Direction;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.functional.Tuple2;

public class SortRunner {

	private static final Logger log = LogManager.getLogger(SortRunner.class);

	/** `earlier`: what postAnalyze returned at each iteration so far (null entries included). */
	public DirectorExecutionResults run(SortExecutionPlan plan, List<DirectorExecutionResults> earlier) {
		int k = -1;
		if (plan instanceof IterationDataPointer) {
			IterationDataPointer.Source[] sources = ((IterationDataPointer) plan).readDataFromInputs();
			if (sources != null && sources.length > 0 && sources[0] instanceof IterationDataPointer.IterationSource)
				k = ((IterationDataPointer.IterationSource) sources[0]).get();
		}
		DirectorExecutionResults source = k >= 0 && k < earlier.size() ? earlier.get(k) : null;
		if (source == null) {
			log.warn("Sort plan: no results at iteration " + k + " (" + earlier.size() + " iterations so far); nothing to sort");
			return new DirectorExecutionResults();
		}

		DataModel model = null;
		String name = "sorted";
		List<Record> records = new ArrayList<Record>();
		for (Result r : source) {
			RecordChannel ch = r.asRecordChannel();
			if (ch == null)
				continue;
			if (model == null) {
				model = ch.getDataModel();
				name = ch.getName();
			}
			for (RecordIterator it = ch.getRecordIterator(); it.hasNext();)
				records.add(Records.copy(it.next()));
		}

		final List<Integer> positions = new ArrayList<Integer>();
		final List<Boolean> descending = new ArrayList<Boolean>();
		addKeys(plan.getSortingFields(), model, positions, descending);
		addKeys(plan.getSecondarySortingFields(), model, positions, descending);
		Collections.sort(records, new Comparator<Record>() {
			public int compare(Record a, Record b) {
				for (int i = 0; i < positions.size(); i++) {
					int c = compareValues(a.getField(positions.get(i)), b.getField(positions.get(i)));
					if (c != 0)
						return descending.get(i) ? -c : c;
				}
				return 0;
			}
		});
		log.info("Sort plan: " + records.size() + " records sorted");
		return new DirectorExecutionResults(new RecordsResult(name, Records.channel(name, model, records)));
	}

	private static void addKeys(Set<Tuple2<String, Direction>> fields, DataModel model, List<Integer> positions,
			List<Boolean> descending) {
		if (fields == null)
			return;
		for (Tuple2<String, Direction> f : fields) {
			Integer pos = model == null ? null : model.getFields().getFieldPos(f._1());
			if (pos == null)
				throw new IllegalArgumentException("Sort plan: no field " + f._1() + " in the records to sort");
			positions.add(pos);
			descending.add(f._2() == Direction.DESC);
		}
	}

	/** Nulls first; numbers by value; strings by their order; other values by their text. */
	private static int compareValues(DataVal a, DataVal b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof IntVal && b instanceof IntVal)
			return Long.compare(((IntVal) a).getVal(), ((IntVal) b).getVal());
		if ((a instanceof IntVal || a instanceof RealVal) && (b instanceof IntVal || b instanceof RealVal))
			return Double.compare(number(a), number(b));
		if (a instanceof StringVal && b instanceof StringVal)
			return ((StringVal) a).getVal().compareTo(((StringVal) b).getVal());
		return a.toString().compareTo(b.toString());
	}

	private static double number(DataVal v) {
		return v instanceof IntVal ? ((IntVal) v).getVal() : ((RealVal) v).getVal();
	}
}
