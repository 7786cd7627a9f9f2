// Stand-in for the Analytic Framework's plan mixin that ships named data to the reducers.
package com.qualara.analyticframework.directorapi.plans.mixins;

import java.io.InputStream;

import com.qualara.utilities.functional.Tuple2;

public interface ReducerSharedData {

	Tuple2<String, InputStream> getReducerSharedData();
}
