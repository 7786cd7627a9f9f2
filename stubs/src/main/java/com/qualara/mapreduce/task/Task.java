// Stand-in for the host MapReduce layer's task (a mapper or a reducer); see MapReduceTask for how the local runner drives it.
package com.qualara.mapreduce.task;

public interface Task {

	void init(TaskContext context);

	void onComplete();
}
