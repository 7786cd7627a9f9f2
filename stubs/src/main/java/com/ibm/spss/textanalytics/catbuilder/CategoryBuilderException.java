// Stand-in for the text engine's category builder exception (unchecked, as every engine exception here).
package com.ibm.spss.textanalytics.catbuilder;

public class CategoryBuilderException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CategoryBuilderException() {
		super();
	}

	public CategoryBuilderException(String message) {
		super(message);
	}

	public CategoryBuilderException(Throwable cause) {
		super(cause);
	}

	public CategoryBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
