/*
 * Holds a data path and a data-model path, as given to the constructor or setters.
 */
package com.qualara.ta;

import com.qualara.utilities.path.Path;

public class SortLinkMRInput
{
  private Path dataPath;
  private Path dataModelPath;

  

  /**
   * Both paths are stored as passed, with no null check.
   */
  public SortLinkMRInput(Path outputPath, Path outputDMPath)
  {
    dataPath = outputPath;
    dataModelPath = outputDMPath;
  }

  public Path getDataPath()
  {
    return dataPath;
  }

  public void setDataPath(Path dataPath)
  {
    this.dataPath = dataPath;
  }

  public Path getDataModelPath()
  {
    return dataModelPath;
  }

  public void setDataModelPath(Path dataModelPath)
  {
    this.dataModelPath = dataModelPath;
  }

  @Override
  public String toString()
  {
    return "CategoryBuilderMRInput [dataPath=" + dataPath
           + ", dataModelPath=" + dataModelPath + "]";
  }

}
