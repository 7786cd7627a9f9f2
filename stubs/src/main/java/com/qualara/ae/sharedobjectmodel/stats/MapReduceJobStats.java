// Stand-in for the host's statistics of a finished MapReduce job: task and record counters.
package com.qualara.ae.sharedobjectmodel.stats;

public class MapReduceJobStats {

	private final int mapTasks;
	private final int reduceTasks;
	private final long mapInputRecords;
	private final long mapOutputRecords;

	public MapReduceJobStats(int mapTasks, int reduceTasks, long mapInputRecords, long mapOutputRecords) {
		this.mapTasks = mapTasks;
		this.reduceTasks = reduceTasks;
		this.mapInputRecords = mapInputRecords;
		this.mapOutputRecords = mapOutputRecords;
	}

	public int getMapTasks() {
		return mapTasks;
	}

	public int getReduceTasks() {
		return reduceTasks;
	}

	public long getMapInputRecords() {
		return mapInputRecords;
	}

	public long getMapOutputRecords() {
		return mapOutputRecords;
	}

	@Override
	public String toString() {
		return "maps=" + mapTasks + " reduces=" + reduceTasks + " mapIn=" + mapInputRecords + " mapOut=" + mapOutputRecords;
	}
}
