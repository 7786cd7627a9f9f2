package com.qualara.ta;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;

public class TADescriptor implements DirectorDescriptor {
	public String getDescription() {
		return "TA Director";
	}

	public String getVendor() {
		return "IBM";
	}

	public String getCopyright() {
		return "(c) Copyright IBM Corp. 2012";
	}

	public String getVersion() {
		return "1.0.0.0";
	}

	public Parameters getSupportedParameters() {
		// Declares no supported parameters, returning null rather than an empty set.
		return null;
	}

	public String getDirectorId() {
		return "ta";
	}

	public String getModuleId() {
		return "tadirector";
	}
}
