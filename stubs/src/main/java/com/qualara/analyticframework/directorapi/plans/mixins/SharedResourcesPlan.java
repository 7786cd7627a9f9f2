// Stand-in for the Analytic Framework's plan mixin naming files the tasks need (paths).
package com.qualara.analyticframework.directorapi.plans.mixins;

import java.util.Collection;

public interface SharedResourcesPlan {

	Collection<String> getSharedResources();
}
