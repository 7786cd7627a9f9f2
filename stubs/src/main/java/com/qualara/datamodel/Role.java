// Stand-in for the host's field roles.
package com.qualara.datamodel;

public enum Role {
	INPUT, TARGET, NONE
}
