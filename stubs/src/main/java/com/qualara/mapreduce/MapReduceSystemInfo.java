// Stand-in for the host MapReduce layer's cluster description: the number of reduce slots.
package com.qualara.mapreduce;

public class MapReduceSystemInfo {

	private final int reduceCapacity;

	public MapReduceSystemInfo(int reduceCapacity) {
		this.reduceCapacity = reduceCapacity;
	}

	public int getReduceCapacity() {
		return reduceCapacity;
	}
}
