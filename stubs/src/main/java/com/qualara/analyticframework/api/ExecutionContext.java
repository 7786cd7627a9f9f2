// Stand-in for the Analytic Framework's execution context, given to a stream executor.
package com.qualara.analyticframework.api;

public interface ExecutionContext {

	int getContextSeed();

	String getExecutionId();

	String resolvePath(String path);

	ContextProperties getProperties();
}
