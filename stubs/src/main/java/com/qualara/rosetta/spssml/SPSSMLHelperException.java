// Stand-in for the SPSSML library's error.
package com.qualara.rosetta.spssml;

public class SPSSMLHelperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SPSSMLHelperException() {
		super();
	}

	public SPSSMLHelperException(String message) {
		super(message);
	}

	public SPSSMLHelperException(Throwable cause) {
		super(cause);
	}

	public SPSSMLHelperException(String message, Throwable cause) {
		super(message, cause);
	}
}
