// Stand-in for the host's file metadata.
package com.qualara.ae.filesystem;

import java.io.File;

public class FileSystemMeta {

	private final File file;

	public FileSystemMeta(File file) {
		this.file = file;
	}

	public long getSize() {
		return file.length();
	}

	public boolean isDir() {
		return file.isDirectory();
	}

	/** The size of all the files below, recursively. */
	public long getFolderSize() {
		return size(file);
	}

	private static long size(File f) {
		File[] children = f.listFiles();
		if (children == null)
			return f.length();
		long n = 0;
		for (File c : children)
			n += size(c);
		return n;
	}
}
