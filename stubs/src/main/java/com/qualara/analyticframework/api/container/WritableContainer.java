// Stand-in for the Analytic Framework's writable container: open(), one stream per created entry, close();
// then asReadableContainer() reads it back.
package com.qualara.analyticframework.api.container;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public interface WritableContainer extends Closeable {

	String getName();

	void open() throws IOException;

	OutputStream createEntry(ContainerEntry entry) throws IOException;

	ReadableContainer asReadableContainer();
}
