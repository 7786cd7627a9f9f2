// Stand-in for the host's AF-stream reducer: runs the task's stream over the sorted values of its partition. A
// stream that ends in a sink just runs; otherwise each output channel goes to drainChannel, which usually writes it
// with getWritingStream (the writer stored under "output.formatter.stream") and getAFExecutor.
package com.qualara.ae.mapreduce.common;

import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;

public abstract class PollReducerBase<I, O> extends MapReduceTask {

	private RecordChannel input;

	/** The data model of the reduce input; null = the model of the map output. */
	protected DataModel getInputDataModel() {
		return null;
	}

	protected StreamExecutor getAFExecutor(ExecutionStream stream) {
		return newExecutor(stream, input);
	}

	/** The output writer of the job ("output.formatter.stream"), reading `channel`. `dataRecords` is unused. */
	protected MapReduceTask.WritingStream getWritingStream(boolean dataRecords, RecordChannel channel) {
		ExecutionStream writer = PropertyUtils.readFileExecutionStream(jobProperties, "output.formatter.stream", fs);
		IdMapping<TraversableBuilder<RecordChannel>> data = new IdMapping<TraversableBuilder<RecordChannel>>();
		for (StreamComponent sc : writer.getComponents())
			if ("application".equals(writer.getDataConnections().getSource(sc.getId())))
				data.mapId(sc.getId(), AFUtils.toTraversableBuilder(channel));
		return new MapReduceTask.WritingStream(new ExecutionStream.Builder().setName(writer.getName())
				.setComponents(writer.getComponents()).setDataConnections(writer.getDataConnections())
				.setApplicationInputData(data).build());
	}

	@Override
	public void run(final RecordChannel sorted) {
		final DataModel model = getInputDataModel() != null ? getInputDataModel() : sorted.getDataModel();
		input = new RecordChannel() {
			public String getName() {
				return sorted.getName();
			}

			public RecordIterator getRecordIterator() {
				return sorted.getRecordIterator();
			}

			public DataModel getDataModel() {
				return model;
			}
		};
		StreamExecutor executor = newExecutor(getStream(), input);
		try {
			for (RecordChannel ch : executor.open())
				drainChannel(ch);
		} finally {
			executor.terminate();
		}
		onComplete();
	}
}
