// Stand-in host: a readable container over a zip file or a folder on disk (each file of the folder is an entry,
// named by its path below the folder with "/").
package com.qualara.analyticframework.api.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileContainer implements ReadableContainer {

	private final String name;
	private final File location;
	private ZipFile zip;

	public FileContainer(String name, File location) {
		this.name = name;
		this.location = location;
	}

	@Override
	public String getName() {
		return name;
	}

	public File getLocation() {
		return location;
	}

	@Override
	public void open() throws IOException {
		if (!location.isDirectory() && zip == null)
			zip = new ZipFile(location);
	}

	@Override
	public Set<String> getEntriesSet() throws IOException {
		Set<String> names = new TreeSet<String>();
		if (location.isDirectory())
			list(location, "", names);
		else
			for (Enumeration<? extends ZipEntry> e = zip().entries(); e.hasMoreElements();) {
				ZipEntry z = e.nextElement();
				if (!z.isDirectory())
					names.add(z.getName());
			}
		return names;
	}

	private static void list(File dir, String prefix, Set<String> names) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File f : children)
			if (f.isDirectory())
				list(f, prefix + f.getName() + "/", names);
			else
				names.add(prefix + f.getName());
	}

	@Override
	public ContainerEntry getEntry(final String entryName) throws IOException {
		if (location.isDirectory()) {
			final File f = new File(location, entryName);
			if (!f.isFile())
				return null;
			return new ContainerEntry(entryName) {
				public InputStream getData() throws IOException {
					return new FileInputStream(f);
				}
			};
		}
		final ZipFile z = zip();
		final ZipEntry e = z.getEntry(entryName);
		if (e == null)
			return null;
		return new ContainerEntry(entryName) {
			public InputStream getData() throws IOException {
				return z.getInputStream(e);
			}
		};
	}

	private ZipFile zip() throws IOException {
		if (zip == null)
			throw new IOException("Container " + name + " is not open");
		return zip;
	}

	@Override
	public InputStream asInputStream() throws IOException {
		if (location.isDirectory())
			throw new IOException("Container " + name + " is a folder, not one stream: " + location);
		return new FileInputStream(location);
	}

	@Override
	public void close() throws IOException {
		if (zip != null) {
			zip.close();
			zip = null;
		}
	}
}
