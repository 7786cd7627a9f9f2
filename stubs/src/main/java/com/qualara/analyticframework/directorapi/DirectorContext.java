// Stand-in for the Analytic Framework's services given to a director at init.
package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ContainerService;

public interface DirectorContext {

	StreamExecutorService getStreamExecutorService();

	ContainerService getContainerService();
}
