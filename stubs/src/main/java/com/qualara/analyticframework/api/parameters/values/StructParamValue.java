// Stand-in for the Analytic Framework's structured parameter value: named sub-parameters.
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

public class StructParamValue implements ParamValue {

	private final Parameters value;

	public StructParamValue(Parameter... params) {
		value = new Parameters(params);
	}

	@Override
	public Parameters getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
