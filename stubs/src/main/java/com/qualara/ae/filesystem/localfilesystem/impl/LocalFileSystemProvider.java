// Stand-in for the host's file system: host paths are absolute local paths.
package com.qualara.ae.filesystem.localfilesystem.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.qualara.ae.filesystem.FileSystemMeta;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsInputStream;
import com.qualara.ae.filesystem.FsOutputStream;
import com.qualara.ae.security.User;
import com.qualara.utilities.path.Path;

public class LocalFileSystemProvider implements FileSystemProvider {

	private static File file(Path p) {
		return new File(p.asString());
	}

	@Override
	public boolean exists(Path path) {
		return file(path).exists();
	}

	@Override
	public FsInputStream readFile(Path path) {
		try {
			return new FsInputStream(file(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public FsOutputStream createFile(Path path, boolean overwrite) {
		File f = file(path);
		try {
			if (f.exists() && !overwrite)
				throw new IOException("File exists: " + f);
			File parent = f.getAbsoluteFile().getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs())
				throw new IOException("Cannot create " + parent);
			return new FsOutputStream(f);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void createFile(InputStream in, Path path, boolean overwrite) {
		try {
			OutputStream out = createFile(path, overwrite);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			out.close();
			in.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void createFolder(Path path, boolean recursive) {
		File f = file(path);
		if (!(recursive ? f.mkdirs() : f.mkdir()) && !f.isDirectory())
			throw new UncheckedIOException(new IOException("Cannot create " + f));
	}

	@Override
	public FileSystemProvider getInstance(User user) {
		return this;
	}

	@Override
	public void delete(Path path) {
		deleteRecursively(file(path));
	}

	private static void deleteRecursively(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteRecursively(c);
		f.delete();
	}

	@Override
	public List<Path> readFolder(Path path) {
		String[] names = file(path).list();
		if (names == null)
			return null;
		Arrays.sort(names);
		List<Path> result = new ArrayList<Path>();
		for (String n : names)
			result.add(new Path(n));
		return result;
	}

	@Override
	public FileSystemMeta getMetaData(Path path) {
		return new FileSystemMeta(file(path));
	}
}
