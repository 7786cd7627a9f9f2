// Stand-in for the Analytic Framework's readable container (a zip or a folder of named entries).
package com.qualara.analyticframework.api.container;

public interface ReadableContainer {

	String getName();
}
