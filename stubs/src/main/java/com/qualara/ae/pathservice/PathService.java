// Stand-in for the host's path service, over a local root folder R: the Analytic Framework temp folder is R/aftemp.
package com.qualara.ae.pathservice;

import java.io.File;

import com.qualara.utilities.path.Path;

public class PathService {

	private final File root;

	public PathService(File root) {
		this.root = root.getAbsoluteFile();
	}

	public Path getAnalyticFrameworkTempPath() {
		return new Path(new File(root, "aftemp").getPath());
	}
}
