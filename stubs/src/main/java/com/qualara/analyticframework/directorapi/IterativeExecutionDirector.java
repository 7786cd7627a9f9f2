// Stand-in for the Analytic Framework's iterative director: the host asks it for plans until it is finished,
// and hands the results of each plan to postAnalyze.
package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

public interface IterativeExecutionDirector extends ExecutionDirector {

	void init(Parameters parameters, DirectorContext context);

	ExecutionPlan getExecutionPlan();

	boolean finished();

	DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults);

	int getNumIterationsHint();
}
