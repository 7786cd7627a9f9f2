// Stand-in for ASL generated code's description of a container: where it is, its name, and whether it is exported.
package com.qualara.ae.aslcodegen.struct;

import com.qualara.ae.sharedobjectmodel.locations.ContainerFileLocInfo;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;

public class ContainerData {

	private final LocInfo location;
	private final String name;
	private final boolean export;

	public ContainerData(LocInfo location, String name, boolean export) {
		this.location = location;
		this.name = name;
		this.export = export;
	}

	public LocInfo getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public boolean isExport() {
		return export;
	}

	/** The container's path. */
	public String locationAsString() {
		if (location instanceof ContainerFileLocInfo)
			return ((ContainerFileLocInfo) location).getPath().asString();
		return String.valueOf(location);
	}
}
