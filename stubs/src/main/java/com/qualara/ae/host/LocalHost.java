// Stand-in host: boots the in-process server over a local root folder R (the system property `ta.host.root`,
// else ./target/host): registers the core services, then boots every module named in META-INF/services.
package com.qualara.ae.host;

import java.io.File;
import java.util.ServiceLoader;

import com.qualara.ae.executionshelldef.ExecutionShellRegistrar;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.localfilesystem.impl.LocalFileSystemProvider;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.module.Module;
import com.qualara.ae.orchestrator.engine.AnalyticEngine;
import com.qualara.ae.pathservice.PathService;
import com.qualara.mapreduce.MapReduceSelector;
import com.qualara.utilities.services.ServiceRegistrar;

public class LocalHost {

	private static File root;

	/** Boots the host once per JVM; later calls return the root it was booted on. */
	public static synchronized File boot() {
		if (root != null)
			return root;
		root = new File(System.getProperty("ta.host.root", "target/host")).getAbsoluteFile();
		ServiceRegistrar services = ServiceRegistrar.get();
		services.register(FileSystemProvider.class, new LocalFileSystemProvider());
		services.register(PathService.class, new PathService(root));
		services.register(IODataService.class, new IODataService());
		services.register(MapReduceSelector.class, new MapReduceSelector());
		services.register(AnalyticEngine.class, new AnalyticEngine());
		services.register(ExecutionShellRegistrar.class, new ExecutionShellRegistrar());
		for (Module module : ServiceLoader.load(Module.class))
			module.boot();
		return root;
	}
}
