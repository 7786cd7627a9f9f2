// Stand-in for the host MapReduce layer's job configuration: string properties.
package com.qualara.mapreduce.job;

import java.util.LinkedHashMap;
import java.util.Map;

public class JobProperties {

	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public String get(String key) {
		return map.get(key);
	}

	public String get(String key, String defaultValue) {
		String v = map.get(key);
		return v == null ? defaultValue : v;
	}

	public void put(String key, String value) {
		map.put(key, value);
	}

	/** Stores String.valueOf(value). */
	public void put(String key, Object value) {
		map.put(key, String.valueOf(value));
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
