// Stand-in for the host's field measures.
package com.qualara.datamodel;

public enum Measure {
	DISCRETE, CONTINUOUS
}
