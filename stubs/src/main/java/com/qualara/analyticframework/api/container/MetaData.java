// Stand-in for the Analytic Framework's container metadata: name/value pairs.
package com.qualara.analyticframework.api.container;

import java.util.LinkedHashMap;
import java.util.Map;

import com.qualara.utilities.functional.Tuple2;

public class MetaData {

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	@SafeVarargs
	public MetaData(Tuple2<String, String>... pairs) {
		for (Tuple2<String, String> p : pairs)
			values.put(p._1(), p._2());
	}

	public String get(String key) {
		return values.get(key);
	}

	public Map<String, String> asMap() {
		return values;
	}
}
