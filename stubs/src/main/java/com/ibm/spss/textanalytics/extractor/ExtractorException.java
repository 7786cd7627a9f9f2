// Stand-in for the text engine's extractor error (unchecked).
package com.ibm.spss.textanalytics.extractor;

public class ExtractorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExtractorException() {
		super();
	}

	public ExtractorException(String message) {
		super(message);
	}

	public ExtractorException(Throwable cause) {
		super(cause);
	}

	public ExtractorException(String message, Throwable cause) {
		super(message, cause);
	}
}
