// Stand-in for the Analytic Framework's boolean parameter value.
package com.qualara.analyticframework.api.parameters.values;

public class BoolParamValue implements ParamValue {

	private final Boolean value;

	public BoolParamValue(Boolean value) {
		this.value = value;
	}

	@Override
	public Boolean getValue() {
		return value;
	}
}
