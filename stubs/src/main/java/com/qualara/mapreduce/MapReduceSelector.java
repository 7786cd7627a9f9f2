// Stand-in for the host service that picks the MapReduce runner of a job: always the in-process LocalJobRunner.
package com.qualara.mapreduce;

import com.qualara.ae.executionshelldef.ShellContext;
import com.qualara.mapreduce.job.JobRunner;
import com.qualara.mapreduce.job.MapReduceJob;
import com.qualara.mapreduce.local.LocalJobRunner;

public class MapReduceSelector {

	public JobRunner selectMapReduce(ShellContext context, MapReduceJob job) {
		return new LocalJobRunner();
	}
}
