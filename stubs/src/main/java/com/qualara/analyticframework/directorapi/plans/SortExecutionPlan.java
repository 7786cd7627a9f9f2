// Stand-in for the Analytic Framework's plan that sorts records by named fields.
package com.qualara.analyticframework.directorapi.plans;

import java.util.Set;

import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec.Direction;
import com.qualara.utilities.functional.Tuple2;

public interface SortExecutionPlan extends MapReduceExecutionPlan {

	Set<Tuple2<String, Direction>> getSortingFields();

	Set<Tuple2<String, Direction>> getSecondarySortingFields();
}
