// Stand-in for the host's module descriptor.
package com.qualara.ae.module;

public interface ModuleDescriptor {

	String getModuleName();

	String getVendor();

	String getVersion();

	String getBuild();

	String getCopyright();
}
