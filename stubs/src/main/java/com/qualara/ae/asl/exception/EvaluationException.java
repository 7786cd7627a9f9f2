// Stand-in for the ASL evaluation error thrown by a function's apply.
package com.qualara.ae.asl.exception;

public class EvaluationException extends Exception {

	private static final long serialVersionUID = 1L;

	public EvaluationException(String message) {
		super(message);
	}

	public EvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
