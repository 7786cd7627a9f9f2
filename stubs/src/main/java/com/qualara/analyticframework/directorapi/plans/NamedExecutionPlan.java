// Stand-in for the Analytic Framework's plan run by the execution shell registered under its name.
package com.qualara.analyticframework.directorapi.plans;

public interface NamedExecutionPlan extends ExecutionPlan {

	String getName();
}
