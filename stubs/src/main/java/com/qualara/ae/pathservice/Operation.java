// Stand-in for the host's file operations a path is resolved for.
package com.qualara.ae.pathservice;

public enum Operation {
	READ, WRITE
}
