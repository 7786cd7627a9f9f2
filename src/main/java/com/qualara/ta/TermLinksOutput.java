/*
 * Holds the two paths TermLinksJobBuilder.build returns: the data file written by the job and its
 * XML data model. Either path can be replaced after construction; the getters are named
 * getDataPath and getDataModelPath.
 */
package com.qualara.ta;

import com.qualara.utilities.path.Path;

public class TermLinksOutput
{
    private Path termLinksPath;
    private Path termLinksDMPath;

    public TermLinksOutput(Path termLinksPath, Path termLinksDMPath)
    {
        this.termLinksPath = termLinksPath;
        this.termLinksDMPath = termLinksDMPath;
    }

    public Path getDataPath()
    {
        return termLinksPath;
    }

    public void setTermLinksPath(Path termLinksPath)
    {
        this.termLinksPath = termLinksPath;
    }

    public Path getDataModelPath()
    {
        return termLinksDMPath;
    }

    public void setTermLinksDMPath(Path termLinksDMPath)
    {
        this.termLinksDMPath = termLinksDMPath;
    }

    @Override
    public String toString()
    {
        return "TermLinksOutput [termLinksPath=" + termLinksPath + ", termLinksDMPath=" + termLinksDMPath + "]";
    }
}
