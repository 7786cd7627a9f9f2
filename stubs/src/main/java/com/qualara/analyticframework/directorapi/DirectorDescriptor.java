// Stand-in for the Analytic Framework's description of a director; the host finds a director by (module id, director id).
package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.parameters.Parameters;

public interface DirectorDescriptor {

	String getDescription();

	String getVendor();

	String getCopyright();

	String getVersion();

	Parameters getSupportedParameters();

	String getDirectorId();

	String getModuleId();
}
