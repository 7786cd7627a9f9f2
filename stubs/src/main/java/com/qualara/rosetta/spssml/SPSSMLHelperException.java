// Stand-in for the SPSSML library's error.
package com.qualara.rosetta.spssml;

public class SPSSMLHelperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SPSSMLHelperException(String message, Throwable cause) {
		super(message, cause);
	}
}
