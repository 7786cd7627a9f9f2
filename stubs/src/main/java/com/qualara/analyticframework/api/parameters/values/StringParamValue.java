// Stand-in for the Analytic Framework's string parameter value.
package com.qualara.analyticframework.api.parameters.values;

public class StringParamValue implements ParamValue {

	private final String value;

	public StringParamValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
