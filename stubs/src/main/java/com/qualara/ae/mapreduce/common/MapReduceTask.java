// Stand-in for the host's base of the AF-stream map and reduce tasks: the job properties, the file system and the
// task id, and the AF executors a task runs, whose context properties are the file system, the task's
// getCustomContextInfo() and "mr.task.id".
package com.qualara.ae.mapreduce.common;

import java.util.Collections;
import java.util.Map;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.task.Task;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.path.Path;

public abstract class MapReduceTask implements Task {

	protected JobProperties jobProperties;
	protected FileSystemProvider fs;
	protected int taskId;
	protected TaskContext context;

	/** A stream that writes one channel, as PollReducerBase.getWritingStream builds it. */
	public static class WritingStream {

		private final ExecutionStream stream;

		public WritingStream(ExecutionStream stream) {
			this.stream = stream;
		}

		public ExecutionStream getStream() {
			return stream;
		}
	}

	@Override
	public void init(TaskContext context) {
		this.context = context;
		this.jobProperties = context.getProperties();
		this.fs = context.getFileSystem();
		this.taskId = context.getTaskId();
	}

	@Override
	public void onComplete() {
	}

	protected abstract ExecutionStream getStream();

	protected abstract void drainChannel(RecordChannel channel);

	/** Objects added to the context properties of the components this task runs. */
	protected Map<String, Object> getCustomContextInfo() {
		return Collections.emptyMap();
	}

	/** Host only: runs the task over its input, then calls onComplete(). */
	public abstract void run(RecordChannel input);

	/** Host only: an executor of the stream in this task's context; `input` feeds its "application" connections that have no data of their own. */
	protected StreamExecutor newExecutor(ExecutionStream stream, RecordChannel input) {
		final ContextProperties properties = new ContextProperties();
		properties.put(FileSystemProvider.class.getName(), fs);
		for (Map.Entry<String, Object> e : getCustomContextInfo().entrySet())
			properties.put(e.getKey(), e.getValue());
		properties.put("mr.task.id", Integer.valueOf(taskId));
		final String contextPath = jobProperties.get(JobHelpers.CONTEXT_PATH);
		ExecutionContext ctx = new ExecutionContext() {
			public int getContextSeed() {
				return Integer.parseInt(jobProperties.get(JobHelpers.CONTEXT_SEED, "0"));
			}

			public String getExecutionId() {
				return jobProperties.get(JobHelpers.EXECUTION_ID);
			}

			public String resolvePath(String path) {
				return contextPath == null ? path : new Path(contextPath).concat(new Path(path)).asString();
			}

			public ContextProperties getProperties() {
				return properties;
			}
		};
		return new StreamExecutor(stream, ctx, null, input == null ? null : AFUtils.toTraversableBuilder(input));
	}
}
