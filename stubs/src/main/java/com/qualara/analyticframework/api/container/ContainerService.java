// Stand-in for the Analytic Framework's container service: makes new containers for a director.
package com.qualara.analyticframework.api.container;

public interface ContainerService {

	WritableContainer buildContainer(String name, MetaData metaData);
}
