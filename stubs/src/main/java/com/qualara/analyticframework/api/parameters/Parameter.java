// Stand-in for the Analytic Framework's named parameter.
package com.qualara.analyticframework.api.parameters;

import java.util.Properties;

import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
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

	public static Parameter makeBoolParam(String name, boolean value) {
		return new Parameter(name, new BoolParamValue(value));
	}

	public static Parameter makeIntParam(String name, long value) {
		return new Parameter(name, new IntParamValue(value));
	}

	public String getName() {
		return name;
	}

	public ParamValue getValue() {
		return value;
	}

	public boolean hasValue() {
		return value != null && value.getValue() != null;
	}

	/** The value as the requested kind, converted from its string form when it is of another kind. */
	public <T extends ParamValue> T getValueAs(Class<T> type) {
		if (value == null || type.isInstance(value))
			return type.cast(value);
		String s = String.valueOf(value.getValue());
		if (type == StringParamValue.class)
			return type.cast(new StringParamValue(s));
		if (type == BoolParamValue.class)
			return type.cast(new BoolParamValue(Boolean.valueOf(s.equals("1") || Boolean.parseBoolean(s))));
		if (type == IntParamValue.class)
			return type.cast(new IntParamValue(Long.valueOf(s.trim())));
		throw new ClassCastException(name + " is not a " + type.getSimpleName());
	}

	/** The name mapped to the value as a string ("" when there is none). */
	public Properties getRawValue() {
		Properties p = new Properties();
		Object v = value == null ? null : value.getValue();
		p.put(name, v == null ? "" : v.toString());
		return p;
	}

	@Override
	public String toString() {
		return name + "=" + (value == null ? null : value.getValue());
	}
}
