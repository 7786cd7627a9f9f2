// Stand-in for the Analytic Framework's named parameter.
package com.qualara.analyticframework.api.parameters;

import java.util.Properties;

import com.qualara.analyticframework.api.parameters.values.ParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;

public class Parameter {

	private final String name;
	private final ParamValue value;

	public Parameter(String name, ParamValue value) {
		this.name = name;
		this.value = value;
	}

	public static Parameter makeStringParam(String name, String value) {
		return new Parameter(name, new StringParamValue(value));
	}

	public String getName() {
		return name;
	}

	/** The name mapped to the value as a string ("" when there is none). */
	public Properties getRawValue() {
		Properties p = new Properties();
		Object v = value == null ? null : value.getValue();
		p.put(name, v == null ? "" : v.toString());
		return p;
	}
}
