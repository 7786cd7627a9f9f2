// Stand-in for the host's location of a container on the file system (a zip file or a folder).
package com.qualara.ae.sharedobjectmodel.locations;

import com.qualara.ae.filesystem.FileSystemMeta;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class ContainerFileLocInfo implements LocInfo {

	private final Path path;

	public ContainerFileLocInfo(Path path) {
		this.path = path;
	}

	public Path getPath() {
		return path;
	}

	/** The size in bytes of the file, or of all files of the folder. */
	@Override
	public long getSize() {
		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		if (!fs.exists(path))
			return 0;
		FileSystemMeta meta = fs.getMetaData(path);
		return meta.isDir() ? meta.getFolderSize() : meta.getSize();
	}

	@Override
	public String toString() {
		return path.asString();
	}
}
