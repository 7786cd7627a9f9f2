// Stand-in for the Analytic Framework's connection list: target id reads the output of source id ("application" = the stream's input).
package com.qualara.analyticframework.api.stream;

import java.util.LinkedHashMap;
import java.util.Map;

public class Connections {

	final Map<String, String> sources = new LinkedHashMap<String, String>();

	public Connections connect(String target, String source) {
		sources.put(target, source);
		return this;
	}
}
