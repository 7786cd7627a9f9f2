// Stand-in for the host's file system error.
package com.qualara.ae.filesystem.exception;

import java.io.IOException;

public class FileSystemException extends IOException {

	private static final long serialVersionUID = 1L;

	public FileSystemException(String message) {
		super(message);
	}
}
