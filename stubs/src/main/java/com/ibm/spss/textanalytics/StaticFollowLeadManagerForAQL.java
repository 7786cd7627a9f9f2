// Stand-in for the text engine's JVM-wide follow -> lead table, read by the indexing-pass extractor.
package com.ibm.spss.textanalytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StaticFollowLeadManagerForAQL {

	private static volatile Map<String, String> followToLead = Collections.emptyMap();

	/** Empties the table (one engine per JVM here, so always). */
	public static void clearIfSingle() {
		followToLead = Collections.emptyMap();
	}

	/** Replaces the table. */
	public static void init(Map<String, String> map) {
		followToLead = Collections.unmodifiableMap(new HashMap<String, String>(map));
	}

	public static Map<String, String> getMap() {
		return followToLead;
	}
}
