// Stand-in for the Analytic Framework's director that reads input containers (given before init).
package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.pull.ContainerChannel;

public interface ContainerConsumerDirector extends ExecutionDirector {

	void setContainers(ContainerChannel containers);
}
