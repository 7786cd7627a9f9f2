// Stand-in for the Analytic Framework's parameter list.
package com.qualara.analyticframework.api.parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Parameters implements Iterable<Parameter> {

	private final List<Parameter> list;

	public Parameters(Parameter... params) {
		this(Arrays.asList(params));
	}

	public Parameters(List<Parameter> params) {
		list = new ArrayList<Parameter>(params);
	}

	@Override
	public Iterator<Parameter> iterator() {
		return list.iterator();
	}
}
