// Stand-in for the text engine's SPSSML-converter error.
package com.ibm.spss.textanalytics.spsstoaqlconverter;

public class ConverterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConverterException() {
		super();
	}

	public ConverterException(String message) {
		super(message);
	}

	public ConverterException(Throwable cause) {
		super(cause);
	}

	public ConverterException(String message, Throwable cause) {
		super(message, cause);
	}
}
