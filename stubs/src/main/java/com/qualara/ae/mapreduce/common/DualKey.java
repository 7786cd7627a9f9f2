// Stand-in for the host's map output key: the key a component gave its record, plus the id of the map task that
// emitted it. Ordered by the key as a string, then by task id; partitioned by the key alone.
package com.qualara.ae.mapreduce.common;

import com.qualara.mapreduce.Binary;

public class DualKey implements Binary, Comparable<DualKey> {

	private final Object key;
	private final int taskId;

	public DualKey(Object key, int taskId) {
		this.key = key;
		this.taskId = taskId;
	}

	public Object getKey() {
		return key;
	}

	public int getTaskId() {
		return taskId;
	}

	@Override
	public int compareTo(DualKey o) {
		int c = String.valueOf(key).compareTo(String.valueOf(o.key));
		return c != 0 ? c : Integer.compare(taskId, o.taskId);
	}

	/** Host only: the reduce partition of this key among n. */
	public int partition(int n) {
		return (String.valueOf(key).hashCode() & Integer.MAX_VALUE) % n;
	}

	@Override
	public String toString() {
		return key + "@" + taskId;
	}
}
