// Stand-in for the host's field storage types.
package com.qualara.datamodel;

public enum Storage {
	STRING, INT, REAL, UNKNOWN
}
