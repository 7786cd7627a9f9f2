// Stand-in for the host's seekable file input stream, over a RandomAccessFile.
package com.qualara.ae.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FsInputStream extends InputStream {

	private final RandomAccessFile file;

	public FsInputStream(File f) throws IOException {
		file = new RandomAccessFile(f, "r");
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	public long getPos() throws IOException {
		return file.getFilePointer();
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
