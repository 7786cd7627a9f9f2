// Stand-in for the Analytic Server client's error: a request the in-process server refused or could not do.
package com.qualara.ae.client.exception;

public class ApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ApiException(String message) {
		super(message);
	}

	public ApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
