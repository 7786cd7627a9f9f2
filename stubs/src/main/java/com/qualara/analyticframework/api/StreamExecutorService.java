// Stand-in for the Analytic Framework's executor service given to a director: builds stream executors over the
// director run's execution context.
package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.stream.ExecutionStream;

public class StreamExecutorService {

	private final ExecutionContext context;

	public StreamExecutorService(ExecutionContext context) {
		this.context = context;
	}

	public StreamExecutor build(ExecutionStream stream) {
		return new StreamExecutor(stream, context, null, null);
	}
}
