// Stand-in for the Analytic Server project API: projects are folders R/fs/projects/<project>, locks in-memory flags.
package com.qualara.ae.client;

import com.qualara.ae.taclient.local.LocalServer;
import com.qualara.utilities.path.Path;

public class ProjectApi {

	/** The project's folder; ApiException when there is no such project. */
	public Path getProject(String name) {
		return LocalServer.getProject(name);
	}

	/** Creates the project's folder; the description is not kept. */
	public Path createProject(String name, String description) {
		return LocalServer.createProject(name);
	}

	/** Locks the project; ApiException when it is missing or already locked. The owner is not kept. */
	public void lockProject(String name, String owner) {
		LocalServer.lockProject(name);
	}

	public void discardProjectLock(String name) {
		LocalServer.discardProjectLock(name);
	}
}
