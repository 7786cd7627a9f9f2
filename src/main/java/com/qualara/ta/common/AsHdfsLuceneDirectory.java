/*
 * Lets Lucene read and write index files through a FileSystemProvider instead of the local disk.
 * Every file name Lucene passes in is resolved under one root path with appendPart. Reads go
 * through an input that supports seeking and cloning; writes go through an output that only
 * streams bytes forward. Locking is switched off through NoLockFactory, and sync and close are
 * empty.
 */
package com.qualara.ta.common;

import com.qualara.ae.filesystem.FileSystemMeta;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsInputStream;
import com.qualara.ae.filesystem.FsOutputStream;
import com.qualara.utilities.path.Path;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.NoLockFactory;

public class AsHdfsLuceneDirectory extends BaseDirectory {
	/**
	 * Forwards bytes straight to the provider's stream; getFilePointer, length and seek throw
	 * UnsupportedOperationException, so it only serves writers that never ask for a position or
	 * size.
	 */
	public class AsHdfsIndexOutput extends IndexOutput {
		private FsOutputStream outputStream = null;

		public AsHdfsIndexOutput(FsOutputStream outputStream) {
			this.outputStream = outputStream;
		}

		@Override
		public void close() throws IOException {
			outputStream.close();
		}

		@Override
		public void flush() throws IOException {
			outputStream.flush();
		}

		@Override
		public long getFilePointer() {
			throw new UnsupportedOperationException();
		}

		@Override
		public long length() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void seek(long pos) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void writeByte(byte b) throws IOException {
			outputStream.write(b);
		}

		@Override
		public void writeBytes(byte[] b, int offset, int len) throws IOException {
			outputStream.write(b, offset, len);
		}

	}

	private class AsHdfsIndexInput extends IndexInput {
		private Path path;
		private FsInputStream in;

		// This is set to true if this instance of AsHdfsIndexInput was created
		// as a clone. When the input is a clone, calling close() does not close
		// the base.
		private boolean clone = false;

		private long length = -1;

		/**
		 * resourceDescription doubles as the full file path. The existence check comes first so
		 * that a missing file surfaces as FileNotFoundException; the length is read from metadata
		 * once here and never refreshed.
		 */
		protected AsHdfsIndexInput(String resourceDescription)
				throws IOException {
			super(resourceDescription);

			path = new Path(resourceDescription);
			if (!fs.exists(path))
				throw new FileNotFoundException(path.asString());
			in = fs.readFile(path);
			FileSystemMeta meta = fs.getMetaData(path);
			length = meta.getSize();
		}

		@Override
		public void close() throws IOException {
			if (clone)
				return;
			in.close();
		}

		@Override
		public long getFilePointer() {
			// Lucene's signature allows no checked exception here, so an IOException from the
			// stream is rethrown wrapped in a RuntimeException.
			try {
				return in.getPos();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public long length() {
			return length;
		}

		@Override
		public byte readByte() throws IOException {
			return (byte) in.read();
		}

		@Override
		public void readBytes(byte[] b, int offset, int len) throws IOException {
			// A single read may return fewer bytes than asked for, so it loops: asking for 100
			// bytes and getting 60 moves offset by 60 and asks again for the remaining 40. A
			// negative count means end of stream and raises EOFException.
			while (len > 0) {
				int n = in.read(b, offset, len);
				if (n < 0)
					throw new EOFException("read past EOF: " + this);
				offset += n;
				len -= n;
			}
		}

		@Override
		public void seek(long pos) throws IOException {
			in.seek(pos);
		}

		@Override
		public IndexInput clone() {
			// super.clone() copies the fields, so the clone would otherwise share the original's
			// stream and move its position; opening a fresh stream on the same path and seeking it
			// to the original's current position lets both advance independently.
			AsHdfsIndexInput clone = (AsHdfsIndexInput) super.clone();
			clone.clone = true;
			try {
				clone.in = fs.readFile(path);
				clone.in.seek(in.getPos());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return clone;
		}
	}

	/**
	 * Package-private and read by both inner classes, which reach them through the enclosing
	 * instance.
	 */
	FileSystemProvider fs = null;
	Path dir = null;

	/**
	 * The root must already exist; otherwise a RuntimeException with no message is thrown, because
	 * nothing is created here.
	 */
	public AsHdfsLuceneDirectory(String path, FileSystemProvider fs) {
		this.fs = fs;
		dir = new Path(path);

		if (!fs.exists(dir)) {
			throw new RuntimeException();
		}

		try {
			setLockFactory(NoLockFactory.getNoLockFactory());
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}

	@Override
	public void close() throws IOException {

	}

	@Override
	public boolean fileExists(String path) throws IOException {
		return fs.exists(dir.appendPart(path));
	}

	@Override
	public long fileLength(String name) throws IOException {
		FileSystemMeta metaData = fs.getMetaData(dir.appendPart(name));
		return metaData.getSize();
	}

	@Override
	public String[] listAll() throws IOException {
		// A null listing is handled in two ways: an existing directory yields an empty array, and
		// a missing one raises IllegalArgumentException. Otherwise each entry's asString form is
		// returned in the order the provider gives.
		List<Path> folders = fs.readFolder(dir);
		if (null == folders) {
			if (fs.exists(dir)) {
				return new String[0];
			} else {
				throw new IllegalArgumentException("Directory: " + dir + " does not exist!");
			}
		}

		String[] files = new String[folders.size()];
		int i = 0;
		for (Path folder : folders) {
			files[i] = folder.asString();
			i++;
		}
		return files;
	}

	@Override
	public IndexInput openInput(String name, IOContext ctx) throws IOException {

		return new AsHdfsIndexInput(dir.appendPart(name).asString());
	}

	@Override
	public void sync(Collection<String> names) throws IOException {

	}

	@Override
	public void deleteFile(String name) throws IOException {
		fs.delete(dir.appendPart(name));
	}

	@Override
	public IndexOutput createOutput(String name, IOContext ctx) throws IOException {
		// Existing files are never overwritten: a name that is already present raises IOException
		// before the provider is asked to create it.
		if (fs.exists(dir.appendPart(name))) {
			throw new IOException("File [" + name + "] already exists.");
		}
		FsOutputStream outputStream = fs.createFile(dir.appendPart(name), true);
		return new AsHdfsIndexOutput(outputStream);

	}

}
