// Stand-in for the host's path service, over a local root folder R: the Analytic Framework temp folder is
// R/aftemp, and a path relative to a project ("<project>/p") lies in R/fs/projects.
package com.qualara.ae.pathservice;

import java.io.File;

import com.qualara.ae.security.User;
import com.qualara.utilities.path.Path;

public class PathService {

	private final File root;

	public PathService(File root) {
		this.root = root.getAbsoluteFile();
	}

	public Path getAnalyticFrameworkTempPath() {
		return new Path(new File(root, "aftemp").getPath());
	}

	/** The temp location of that name, relative to a project; the same in every execution. */
	public Path getProjectTempDataLocation(String name) {
		return new Path("temp").appendPart(name);
	}

	public Path resolvePath(Path path, User user, Operation operation) {
		return getProjectsPath().concat(path);
	}

	/** Host only: R/fs/projects. */
	public Path getProjectsPath() {
		return new Path(new File(root, "fs/projects").getPath());
	}
}
