// Stand-in host's director provider: the director classes named in the modules'
// META-INF/services/com.qualara.analyticframework.directorapi.ExecutionDirector files, loaded without being
// initialised; getDirector returns a new instance of the class whose descriptor has that module and director id.
package com.qualara.ae.orchestrator.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.ExecutionDirector;

public class DirectorProvider {

	private static final String SERVICES = "META-INF/services/" + ExecutionDirector.class.getName();

	private final ClassLoader loader;
	private List<Class<? extends ExecutionDirector>> classes;

	public DirectorProvider(ClassLoader loader) {
		this.loader = loader;
	}

	/** A new director instance on every call. */
	public ExecutionDirector getDirector(String moduleId, String directorId) {
		for (Class<? extends ExecutionDirector> c : classes()) {
			ExecutionDirector d;
			try {
				d = c.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create director " + c.getName(), e);
			}
			DirectorDescriptor desc = d.getDescriptor();
			if (moduleId.equals(desc.getModuleId()) && directorId.equals(desc.getDirectorId()))
				return d;
		}
		throw new IllegalArgumentException("No director " + directorId + " in module " + moduleId);
	}

	/** Host only: the registered director classes. */
	public synchronized List<Class<? extends ExecutionDirector>> classes() {
		if (classes == null) {
			List<Class<? extends ExecutionDirector>> found = new ArrayList<Class<? extends ExecutionDirector>>();
			for (String name : names())
				try {
					found.add(Class.forName(name, false, loader).asSubclass(ExecutionDirector.class));
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("Director class not found: " + name, e);
				}
			classes = found;
		}
		return classes;
	}

	private Set<String> names() {
		Set<String> names = new LinkedHashSet<String>();
		try {
			for (Enumeration<URL> urls = loader.getResources(SERVICES); urls.hasMoreElements();) {
				InputStream in = urls.nextElement().openStream();
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
					for (String line; (line = r.readLine()) != null;) {
						int hash = line.indexOf('#');
						String name = (hash >= 0 ? line.substring(0, hash) : line).trim();
						if (!name.isEmpty())
							names.add(name);
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return names;
	}
}
