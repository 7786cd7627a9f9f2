/*
 * Holds the data path and data model path of the text-link input, which TLLinksJobBuilder resolves
 * against the project path.
 */
package com.qualara.ta;

import com.qualara.utilities.path.Path;

public class TLLinksMRInput
{
	/**
	 * TLLinksJobBuilder reads this as its single asbf input location; dataModelPath becomes the
	 * input.data.model job property.
	 */
	private Path dataPath;
        private Path dataModelPath;

    public TLLinksMRInput(Path preTextLinksLinksOutputPath, Path preTextLinksLinksOutputDMPath) {
        this.dataPath = preTextLinksLinksOutputPath;
        this.dataModelPath = preTextLinksLinksOutputDMPath;
    }

    public Path getDataPath() {
		return dataPath;
	}

	public void setDataPath(Path dataPath) {
		this.dataPath = dataPath;
	}
	public Path getDataModelPath() {
		return dataModelPath;
	}

	public void setDataModelPath(Path dataModelPath) {
		this.dataModelPath = dataModelPath;
	}
	
	@Override
	public String toString()
	{
		return "PreTextLinksLinksOutput [dataPath=" + dataPath
				+ ", dataModelPath=" + dataModelPath
				+ "]";
	}

}
