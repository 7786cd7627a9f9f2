/*
 * Holds the data and data-model paths of a component link result; both are set only through the
 * constructor, since the class has no setters.
 */
package com.qualara.ta;

import com.qualara.utilities.path.Path;

public class ComponentLinkOutput{

	private Path componentLinkPath ;
	private Path componentLinkDMPath;

	public ComponentLinkOutput(Path dataPath, Path dataModelPath) {

		this.componentLinkPath = dataPath;
		this.componentLinkDMPath = dataModelPath;
	}

	
	
	public Path getDataPath() {
		return componentLinkPath;
	}


	public Path getDataModelPath() {
		return componentLinkDMPath;
	}

	

	
	@Override
	public String toString() {
		return "componentLinkOutput [componentLinkPath=" + componentLinkPath
				+ ", componentLinkDMPath=" + componentLinkDMPath + "]";
	}



	
}
