// Stand-in for the text engine's storage error (unchecked).
package com.ibm.spss.textanalytics;

/**
 * Unchecked storage error with optional message and cause.
 */
public class StorageException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StorageException() {
		super();
	}

	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
