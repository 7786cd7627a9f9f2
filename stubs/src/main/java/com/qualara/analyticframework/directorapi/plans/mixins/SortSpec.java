// Stand-in for the Analytic Framework's sort specification.
package com.qualara.analyticframework.directorapi.plans.mixins;

public interface SortSpec {

	enum Direction { ASC, DESC }
}
