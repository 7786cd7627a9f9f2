// Stand-in for the Analytic Framework's component context.
package com.qualara.analyticframework.componentapi;

import com.qualara.analyticframework.api.ContextProperties;

public interface ComponentContext {

	ContextProperties getProperties();
}
