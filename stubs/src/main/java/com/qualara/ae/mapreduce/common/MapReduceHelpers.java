// Stand-in for the host's MapReduce helpers: job naming; there is no engine to start in one JVM.
package com.qualara.ae.mapreduce.common;

import com.qualara.mapreduce.task.TaskContext;

public class MapReduceHelpers {

	public static String jobName(String consumer, String user, String name) {
		return consumer + "-" + user + "-" + name;
	}

	public static void initEngine(TaskContext context) {
	}
}
