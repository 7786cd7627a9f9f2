// Stand-in for the host MapReduce layer's job resources (files shipped to the tasks; nothing to ship in one JVM).
package com.qualara.mapreduce.job;

import java.util.Collection;

public interface JobResources {

	Collection<String> getPathFolders();

	Collection<String> getClassPathFiles();

	Collection<String> getSharedFiles();
}
