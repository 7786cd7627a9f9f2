// Stand-in for the host's file metadata.
package com.qualara.ae.filesystem;

public class FileSystemMeta {

	private final long size;

	public FileSystemMeta(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}
}
