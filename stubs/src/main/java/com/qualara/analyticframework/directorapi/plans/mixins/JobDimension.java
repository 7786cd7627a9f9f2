// Stand-in for the Analytic Framework's plan mixin that suggests a number of reducers.
package com.qualara.analyticframework.directorapi.plans.mixins;

public interface JobDimension {

	Integer getNumReducersHint();
}
