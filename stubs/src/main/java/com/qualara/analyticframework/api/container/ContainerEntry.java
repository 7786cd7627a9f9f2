// Stand-in for the Analytic Framework's container entry: a name, and the entry's data when read from a container.
package com.qualara.analyticframework.api.container;

import java.io.IOException;
import java.io.InputStream;

public class ContainerEntry {

	private final String name;

	public ContainerEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The data of an entry read from a container; null for an entry made to be written. */
	public InputStream getData() throws IOException {
		return null;
	}
}
