// Stand-in for the host's file output stream, over a local file.
package com.qualara.ae.filesystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FsOutputStream extends BufferedOutputStream {

	public FsOutputStream(File f) throws IOException {
		super(new FileOutputStream(f));
	}
}
