// Stand-in for the Analytic Framework's task-parallel plan: one map task per instruction stream, then the reduce stream.
package com.qualara.analyticframework.directorapi.plans;

import java.io.InputStream;
import java.util.Collection;

import com.qualara.utilities.functional.Tuple2;

public interface TaskParallelPlan extends MapReduceExecutionPlan {

	Tuple2<String, Collection<InputStream>> getMapperInstructions();

	int getNumberOfTargets();
}
