// Stand-in for the text engine's JVM-wide lead -> type table, read by the indexing-pass extractor.
package com.ibm.spss.textanalytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StaticLeadTypeManagerForAQL {

	private static volatile Map<String, String> leadToType = Collections.emptyMap();

	/** Empties the table (one engine per JVM here, so always). */
	public static void clearIfSingle() {
		leadToType = Collections.emptyMap();
	}

	/** Replaces the table. */
	public static void init(Map<String, String> map) {
		leadToType = Collections.unmodifiableMap(new HashMap<String, String>(map));
	}

	public static Map<String, String> getMap() {
		return leadToType;
	}
}
