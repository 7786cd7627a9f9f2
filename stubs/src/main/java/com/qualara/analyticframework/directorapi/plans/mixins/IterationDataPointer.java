// Stand-in for the Analytic Framework's plan mixin saying which earlier results a plan reads:
// an IterationSource gives the index of an earlier iteration's results.
package com.qualara.analyticframework.directorapi.plans.mixins;

public interface IterationDataPointer {

	Source[] readDataFromInputs();

	interface Source {
	}

	interface IterationSource extends Source {

		int get();
	}
}
