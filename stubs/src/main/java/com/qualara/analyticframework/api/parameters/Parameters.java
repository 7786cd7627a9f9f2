// Stand-in for the Analytic Framework's parameter list.
package com.qualara.analyticframework.api.parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.qualara.analyticframework.api.parameters.values.ParamValue;

public class Parameters implements Iterable<Parameter> {

	private final List<Parameter> list;

	public Parameters(Parameter... params) {
		this(Arrays.asList(params));
	}

	public Parameters(List<Parameter> params) {
		list = new ArrayList<Parameter>(params);
	}

	/** The named parameter, or null. */
	public Parameter getParameter(String name) {
		for (Parameter p : list)
			if (p.getName().equals(name))
				return p;
		return null;
	}

	public <T extends ParamValue> T getValueOf(String name, Class<T> type) {
		Parameter p = getParameter(name);
		return p == null ? null : p.getValueAs(type);
	}

	@Override
	public Iterator<Parameter> iterator() {
		return list.iterator();
	}

	@Override
	public String toString() {
		return list.toString();
	}
}
