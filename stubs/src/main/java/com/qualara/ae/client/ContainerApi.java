// Stand-in for the Analytic Server container API: containers are zip files or folders under the projects folder.
package com.qualara.ae.client;

import java.io.InputStream;

import com.qualara.ae.taclient.local.LocalServer;
import com.qualara.utilities.path.Path;

public class ContainerApi {

	public enum ContainerType {
		zip, folder
	}

	/** Creates an empty container; a relative path ("<project>/name") lies in the projects folder. */
	public void createContainer(Path path, ContainerType type) {
		LocalServer.createContainer(path, type == ContainerType.zip);
	}

	/** Adds the item to the container, or replaces it; reads the content to its end and closes it. */
	public void putContainerItemContent(Path path, String item, String mimeType, InputStream content) {
		LocalServer.putContainerItemContent(path, item, content);
	}
}
