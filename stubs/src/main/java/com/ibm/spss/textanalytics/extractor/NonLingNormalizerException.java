// Stand-in for the text engine's non-linguistic entity normalizer error (unchecked).
package com.ibm.spss.textanalytics.extractor;

public class NonLingNormalizerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NonLingNormalizerException() {
		super();
	}

	public NonLingNormalizerException(String message) {
		super(message);
	}

	public NonLingNormalizerException(Throwable cause) {
		super(cause);
	}

	public NonLingNormalizerException(String message, Throwable cause) {
		super(message, cause);
	}
}
