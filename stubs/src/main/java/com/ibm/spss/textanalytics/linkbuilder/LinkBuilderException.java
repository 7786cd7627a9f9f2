// Stand-in for the text engine's link builder exception (unchecked, as every engine exception here).
package com.ibm.spss.textanalytics.linkbuilder;

public class LinkBuilderException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LinkBuilderException() {
		super();
	}

	public LinkBuilderException(String message) {
		super(message);
	}

	public LinkBuilderException(Throwable cause) {
		super(cause);
	}

	public LinkBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
