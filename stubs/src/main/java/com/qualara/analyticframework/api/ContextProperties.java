// Stand-in for the Analytic Framework's context properties: named objects handed to the components.
package com.qualara.analyticframework.api;

import java.util.HashMap;

public class ContextProperties {

	private final HashMap<String, Object> map = new HashMap<String, Object>();

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public <T> T getAs(String key, Class<T> type) {
		return type.cast(map.get(key));
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	/** Host only: adds every entry of another set. */
	public void putAll(ContextProperties other) {
		map.putAll(other.map);
	}
}
