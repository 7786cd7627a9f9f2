// Stand-in for the Analytic Framework's director: the code that plans the executions of an analysis.
package com.qualara.analyticframework.directorapi;

public interface ExecutionDirector {

	DirectorDescriptor getDescriptor();
}
