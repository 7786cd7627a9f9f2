// Stand-in for the Analytic Framework's plan made of a map stream and a reduce stream.
package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.api.stream.ExecutionStream;

public interface MapReduceExecutionPlan extends ExecutionPlan {

	ExecutionStream getMapStream();

	ExecutionStream getReduceStream();
}
