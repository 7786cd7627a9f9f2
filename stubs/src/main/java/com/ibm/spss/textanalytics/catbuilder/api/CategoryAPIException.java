// Stand-in for the text engine's category API exception (unchecked, as every engine exception here).
package com.ibm.spss.textanalytics.catbuilder.api;

public class CategoryAPIException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CategoryAPIException() {
		super();
	}

	public CategoryAPIException(String message) {
		super(message);
	}

	public CategoryAPIException(Throwable cause) {
		super(cause);
	}

	public CategoryAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
