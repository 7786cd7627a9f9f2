// Stand-in for the Analytic Framework's integer parameter value (a Long).
package com.qualara.analyticframework.api.parameters.values;

public class IntParamValue implements ParamValue {

	private final Long value;

	public IntParamValue(Long value) {
		this.value = value;
	}

	@Override
	public Long getValue() {
		return value;
	}
}
