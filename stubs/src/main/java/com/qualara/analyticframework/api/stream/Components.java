// Stand-in for the Analytic Framework's ordered list of stream members.
package com.qualara.analyticframework.api.stream;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Components implements Iterable<StreamComponent> {

	private final List<StreamComponent> list;

	public Components(StreamComponent... components) {
		list = Arrays.asList(components);
	}

	@Override
	public Iterator<StreamComponent> iterator() {
		return list.iterator();
	}
}
