package com.qualara.ta;

import com.qualara.utilities.path.Path;

/**
 * Holds the data path and its data model path, both replaceable through setters.
 */
public class ConceptAndNbDocsListPerDocOutput {

	private Path dataPath;
	private Path dataModelPath;

	public ConceptAndNbDocsListPerDocOutput(Path conceptsAndNbDocsListPerDocPath,
			Path conceptsAndNbDocsListPerDocDMPath) {
		this.dataPath = conceptsAndNbDocsListPerDocPath;
		this.dataModelPath = conceptsAndNbDocsListPerDocDMPath;
	}

	/**
	 * @return the dataPath
	 */
	public Path getDataPath() {
		return dataPath;
	}

	/**
	 * @param dataPath
	 *            the dataPath to set
	 */
	public void setDataPath(Path dataPath) {
		this.dataPath = dataPath;
	}

	/**
	 * @return the dataModelPath
	 */
	public Path getDataModelPath() {
		return dataModelPath;
	}

	/**
	 * @param dataModelPath
	 *            the dataModelPath to set
	 */
	public void setDataModelPath(Path dataModelPath) {
		this.dataModelPath = dataModelPath;
	}

	@Override
	public String toString() {
		return "ConceptAndNbDocsListPerDocOutput [dataPath=" + dataPath
				+ ", dataModelPath=" + dataModelPath + "]";
	}
	/**
	 * get the Part of the file in case multi-reducer is used
	 * @param ipart
	 */
	public Path getDataPathPart(int ipart)
	{
		// Part numbers have no padding, so ipart 3 gives "part-3" and ipart 12 gives "part-12".
		return(getDataPath().appendPart("part-"+Integer.toString(ipart)));
	}
}
