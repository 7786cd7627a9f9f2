/*
 * Carries the data and data-model paths that a category builder job writes to, as returned by
 * CategoryBuilderJobBuilder.build.
 */
package com.qualara.ta;

import com.qualara.utilities.path.Path;

public class CategoryBuilderOutput{

	private Path categoryBuilderPath ;
	private Path categoryBuilderDMPath;

	public CategoryBuilderOutput(Path dataPath, Path dataModelPath) {

		this.categoryBuilderPath = dataPath;
		this.categoryBuilderDMPath = dataModelPath;
	}

	
	
	public Path getDataPath() {
		return categoryBuilderPath;
	}

	public void setDataPath(Path dataPath) {
		this.categoryBuilderPath = dataPath;
	}

	public Path getDataModelPath() {
		return categoryBuilderDMPath;
	}

	/**
	 * Changes the value getDataModelPath returns.
	 */
	public void setDMPath(Path dataModelPath) {
		this.categoryBuilderDMPath = dataModelPath;
	}

	
	@Override
	public String toString() {
		return "CategoryBuilderOutput [textLinkLinkPath=" + categoryBuilderPath
				+ ", textLinkLinkDMPath=" + categoryBuilderDMPath + "]";
	}



	
}
