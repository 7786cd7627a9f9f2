// Stand-in host: a component that consumes its input when the stream runs (the host's `datawrite`).
package com.qualara.analyticframework.impl;

import com.qualara.analyticframework.api.ExecutionContext;

public interface Sink {

	void run(ExecutionContext context);
}
