// Stand-in for the Analytic Framework's component descriptor.
package com.qualara.analyticframework.componentapi;

import com.qualara.analyticframework.api.parameters.Parameters;

public interface ComponentDescriptor {

	String getDescription();

	String getVendor();

	String getCopyright();

	String getVersion();

	Parameters getSupportedParameters();

	String getComponentId();

	String getModuleId();
}
