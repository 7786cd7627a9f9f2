// Stand-in for the host's file or folder location, with the properties that say how to read it
// ("parser" -> Properties{"class" -> parser class name}).
package com.qualara.ae.sharedobjectmodel.locations;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.qualara.ae.filesystem.FileSystemMeta;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.security.User;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class FileLocInfo implements LocInfo {

	private final Path path;
	private final User user;
	private final Properties properties;

	public FileLocInfo(Path path, User user, Properties properties) {
		this.path = path;
		this.user = user;
		this.properties = properties;
	}

	public FileLocInfo withUser(User user) {
		return new FileLocInfo(path, user, properties);
	}

	/** This location as its files: a file gives itself, a folder the files below it, sorted by path. */
	public List<LocInfo> flatten() {
		List<LocInfo> files = new ArrayList<LocInfo>();
		flatten(fs(), path, files);
		return files;
	}

	private void flatten(FileSystemProvider fs, Path p, List<LocInfo> files) {
		List<Path> children = fs.readFolder(p);
		if (children == null) {
			files.add(new FileLocInfo(p, user, properties));
			return;
		}
		for (Path child : children)
			flatten(fs, p.appendPart(child.asString()), files);
	}

	@Override
	public long getSize() {
		FileSystemMeta meta = fs().getMetaData(path);
		return meta.isDir() ? meta.getFolderSize() : meta.getSize();
	}

	/** Host only. */
	public Path getPath() {
		return path;
	}

	/** Host only. */
	public User getUser() {
		return user;
	}

	/** Host only. */
	public Properties getProperties() {
		return properties;
	}

	private static FileSystemProvider fs() {
		return ServiceRegistrar.get().getService(FileSystemProvider.class);
	}

	@Override
	public String toString() {
		return path.asString();
	}
}
