/*
 * Holds the grouping result locations. The record channel name is appended to the data path, so
 * ".../data.asbf" with "LeadTermRecord" becomes ".../data.asbf/LeadTermRecord".
 */
package com.qualara.ta;

import com.qualara.utilities.path.Path;

public class GroupingOutput {
    private Path dataPath;
    private Path dataModelPath;
    public GroupingOutput(Path dataPath, Path dataModelPath, String recordChannelName) {
        super();
        this.dataPath = dataPath.appendPart(recordChannelName);
        this.dataModelPath = dataModelPath;
    }
    public Path getDataPath() {
        return dataPath;
    }
    public Path getDataModelPath() {
        return dataModelPath;
    }
    @Override
    public String toString() {
        return "GroupingOutput [dataPath=" + dataPath + ", dataModelPath=" + dataModelPath + "]";
    }


}
