/*
 * Bundles a data path, a data model path and a stream component into one value whose fields are
 * set once by the constructor and only read afterward.
 */
package com.qualara.ta;

import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.utilities.path.Path;

public class GroupingOutput {
	private Path dataPath;
	private Path dataModelPath;
	private StreamComponent writeComponent;
	
	/**
	 * Stores the references as given, with no null checks or copying.
	 */
	public GroupingOutput(Path dataPath, Path dataModelPath, StreamComponent writeComponent) {
		this.dataPath = dataPath;
		this.dataModelPath = dataModelPath;
		this.writeComponent = writeComponent;
	}
	
	public Path getDataPath() {
		return dataPath;
	}
	
	public Path getDataModelPath() {
		return dataModelPath;
	}
	
	public StreamComponent getWriteComponent() {
		return writeComponent;
	}

	@Override
	public String toString() {
		// Leaves out the write component, so only the two paths appear in the text.
		return "GroupingOutput [dataPath=" + dataPath + ", dataModelPath="
				+ dataModelPath + "]";
	}
	
}
