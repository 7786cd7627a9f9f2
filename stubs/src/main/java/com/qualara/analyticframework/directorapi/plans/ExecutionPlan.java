// Stand-in for the Analytic Framework's execution plan (what a director asks the host to run next).
package com.qualara.analyticframework.directorapi.plans;

public interface ExecutionPlan {
}
