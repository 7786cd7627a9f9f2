// Stand-in for the host's AF-stream mapper: runs the task's stream over its input, with "application" = the input
// channel, and hands each output channel to drainChannel, which emits the map output pairs.
package com.qualara.ae.mapreduce.common;

import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.local.Emitter;
import com.qualara.mapreduce.task.TaskContext;

public abstract class PollMapperBase<I, O> extends MapReduceTask {

	protected Emitter<DualKey, BinRecord> outputEmitter;

	@Override
	public void init(TaskContext context) {
		super.init(context);
		outputEmitter = context.getEmitter();
	}

	@Override
	public void run(RecordChannel input) {
		StreamExecutor executor = newExecutor(getStream(), input);
		try {
			for (RecordChannel ch : executor.open()) {
				if (context.getDataModel() == null)
					context.setDataModel(ch.getDataModel());
				drainChannel(ch);
			}
		} finally {
			executor.terminate();
		}
		onComplete();
	}
}
