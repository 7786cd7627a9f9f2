// Stand-in for the host MapReduce layer's job runner (see LocalJobRunner).
package com.qualara.mapreduce.job;

import java.util.Map;

import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.sharedobjectmodel.stats.MapReduceJobStats;

public interface JobRunner {

	/** Runs the job to its end; `options` is unused (callers pass null). */
	MapReduceJobStats run(MapReduceJob job, ExecutionTracker tracker, Map<String, String> options);

	void cancel(MapReduceJob job);
}
