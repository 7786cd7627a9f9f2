/*
 * Carries the two paths a finished text-link links job returns: the asbf data file and its data
 * model file.
 */
package com.qualara.ta;

import com.qualara.utilities.path.Path;

public class TLLinksOutput {
    /**
     * In TLLinksJobBuilder.build these are the tllink/data.asbf and tllink/data.xml paths under
     * the execution's temp location.
     */
    private Path textLinkLinkPath;
    private Path textLinkLinkDMPath;
    public TLLinksOutput(Path textLinkLinkPath
                        ,Path textLinkLinkDMPath) {
        this.textLinkLinkPath = textLinkLinkPath;
        this.textLinkLinkDMPath = textLinkLinkDMPath;
        
    }

    public Path getDataPath() {
        return textLinkLinkPath;
    }

    public void setTLLinkPath(Path textLinkLinkPath) {
        this.textLinkLinkPath = textLinkLinkPath;
    }
    
    public Path getDataModelPath() {
        return this.textLinkLinkDMPath;
    }

    public void setTLLinkDMPath(Path textLinkLinkDMPath) {
        this.textLinkLinkDMPath = textLinkLinkDMPath;
    }

    
    @Override
    public String toString() {
        return "TLLiknOutput [textLinkLinkPath=" + textLinkLinkPath + ", textLinkLinkDMPath=" + textLinkLinkDMPath + "]";
    }
}
