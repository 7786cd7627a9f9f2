// Stand-in for the Analytic Framework's readable container: named entries, from a zip file or a folder on disk
// (see FileContainer). open() before reading the entries, close() after.
package com.qualara.analyticframework.api.container;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public interface ReadableContainer extends Closeable {

	String getName();

	void open() throws IOException;

	Set<String> getEntriesSet() throws IOException;

	ContainerEntry getEntry(String name) throws IOException;

	/** The whole container as one stream (the zip file's bytes). */
	InputStream asInputStream() throws IOException;
}
