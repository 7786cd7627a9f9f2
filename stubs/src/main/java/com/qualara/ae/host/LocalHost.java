// Stand-in host: boots the in-process server over a local root folder R (the system property `ta.host.root`,
// else ./target/host): registers the core services, then boots every module named in META-INF/services.
package com.qualara.ae.host;

import java.io.File;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.localfilesystem.impl.LocalFileSystemProvider;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.pathservice.PathService;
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
		return root;
	}
}
