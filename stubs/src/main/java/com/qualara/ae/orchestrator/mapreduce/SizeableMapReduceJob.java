// Stand-in for the orchestrator's base of MapReduce jobs that carry a size and a mapper-count hint (hints only:
// the local runner runs one map task per input file).
package com.qualara.ae.orchestrator.mapreduce;

import com.qualara.mapreduce.job.MapReduceJob;

public abstract class SizeableMapReduceJob implements MapReduceJob {

	private final boolean canCacheOutput;
	private Integer mappersCountHint;
	private Long totalSize;

	public SizeableMapReduceJob(boolean canCacheOutput) {
		this.canCacheOutput = canCacheOutput;
	}

	public boolean canCacheOutput() {
		return canCacheOutput;
	}

	public Integer getMappersCountHint() {
		return mappersCountHint;
	}

	public void setMappersCountHint(Integer mappersCountHint) {
		this.mappersCountHint = mappersCountHint;
	}

	public Long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(Long totalSize) {
		this.totalSize = totalSize;
	}
}
