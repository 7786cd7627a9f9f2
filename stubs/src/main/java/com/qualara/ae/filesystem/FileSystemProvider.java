// Stand-in for the host's file system API (HDFS in the real server); see LocalFileSystemProvider.
package com.qualara.ae.filesystem;

import java.io.InputStream;
import java.util.List;

import com.qualara.ae.security.User;

import com.qualara.utilities.path.Path;

public interface FileSystemProvider {

	boolean exists(Path path);

	FsInputStream readFile(Path path);

	/** Creates the parent folders as needed. */
	FsOutputStream createFile(Path path, boolean overwrite);

	/** Writes the stream to the file, then closes the stream. */
	void createFile(InputStream in, Path path, boolean overwrite);

	void createFolder(Path path, boolean recursive);

	FileSystemProvider getInstance(User user);

	/** Recursive. */
	void delete(Path path);

	/** The names of the children, sorted; null when the path is not a folder. */
	List<Path> readFolder(Path path);

	FileSystemMeta getMetaData(Path path);
}
