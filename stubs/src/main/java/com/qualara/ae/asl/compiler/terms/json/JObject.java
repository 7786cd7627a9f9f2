// Stand-in for an ASL JSON object: entries in insertion order.
package com.qualara.ae.asl.compiler.terms.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class JObject {

	private final Map<String, JValue> entries = new LinkedHashMap<String, JValue>();

	/** The entry's value as a string; null when the entry is absent, null or an object. */
	public String getString(String key) {
		JValue v = entries.get(key);
		if (v == null || v.getValue() == null || v.getValue() instanceof JObject)
			return null;
		return v.getValue().toString();
	}

	/** Adds the entry, or replaces its value. */
	public void addEntry(String key, JValue value) {
		entries.put(key, value);
	}

	public JValue get(String key) {
		return entries.get(key);
	}

	public Map<String, JValue> getEntries() {
		return entries;
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
