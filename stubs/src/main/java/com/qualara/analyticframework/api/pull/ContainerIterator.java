// Stand-in for the Analytic Framework's pull iterator over containers.
package com.qualara.analyticframework.api.pull;

import com.qualara.analyticframework.api.container.ReadableContainer;

public interface ContainerIterator {

	boolean hasNext();

	ReadableContainer next();

	float getProgress();
}
