// Stand-in for the Analytic Framework's named stream of containers.
package com.qualara.analyticframework.api.pull;

public interface ContainerChannel {

	String getName();

	ContainerIterator getContainerIterator();
}
