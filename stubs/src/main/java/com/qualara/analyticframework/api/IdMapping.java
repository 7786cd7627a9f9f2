// Stand-in for the Analytic Framework's map from stream component id to a value.
package com.qualara.analyticframework.api;

import java.util.HashMap;

public class IdMapping<T> {

	private final HashMap<String, T> map = new HashMap<String, T>();

	public void mapId(String id, T value) {
		map.put(id, value);
	}

	/** Host only. */
	public T get(String id) {
		return map.get(id);
	}
}
