// Stand-in for the host's module API: the host boots each module named in META-INF/services.
package com.qualara.ae.module;

public interface Module {

	void boot();

	ModuleDescriptor getModuleDescriptor();
}
