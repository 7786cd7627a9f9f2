// Stand-in for the text engine's grouping error.
package com.ibm.spss.textanalytics.grouping;

public class GrouperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GrouperException() {
	}

	public GrouperException(String message) {
		super(message);
	}

	public GrouperException(Throwable cause) {
		super(cause);
	}

	public GrouperException(String message, Throwable cause) {
		super(message, cause);
	}
}
