// Stand-in host: a writable container on disk, as a zip file or as a folder of files (one per entry).
// open() starts an empty container at the location, replacing what was there.
package com.qualara.analyticframework.api.container;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class FileContainerWriter implements WritableContainer {

	private final String name;
	private final File location;
	private final boolean folder;
	private ZipOutputStream zip;

	public FileContainerWriter(String name, File location, boolean folder) {
		this.name = name;
		this.location = location;
		this.folder = folder;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void open() throws IOException {
		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		Path path = new Path(location.getAbsolutePath());
		if (fs.exists(path))
			fs.delete(path);
		if (folder)
			fs.createFolder(path, true);
		else
			zip = new ZipOutputStream(fs.createFile(path, true));
	}

	/** The entry's stream; closing it ends the entry (not the container). */
	@Override
	public OutputStream createEntry(ContainerEntry entry) throws IOException {
		if (folder) {
			File f = new File(location, entry.getName());
			f.getParentFile().mkdirs();
			return new FileOutputStream(f);
		}
		if (zip == null)
			throw new IOException("Container " + name + " is not open");
		zip.putNextEntry(new ZipEntry(entry.getName()));
		return new FilterOutputStream(zip) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				zip.closeEntry();
			}
		};
	}

	@Override
	public void close() throws IOException {
		if (zip != null) {
			zip.close();
			zip = null;
		}
	}

	@Override
	public ReadableContainer asReadableContainer() {
		return new FileContainer(name, location);
	}
}
