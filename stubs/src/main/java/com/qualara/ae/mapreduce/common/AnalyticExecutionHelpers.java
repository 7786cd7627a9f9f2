// Stand-in for the host's helpers of analytic jobs: the resources to ship to the tasks (none in one JVM).
package com.qualara.ae.mapreduce.common;

import java.util.Collection;
import java.util.Collections;

import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.JobResources;

public class AnalyticExecutionHelpers {

	/** `extra` is unused (callers pass null). */
	public static JobResources loadResources(JobProperties properties, Collection<String> extra) {
		return new JobResources() {
			public Collection<String> getPathFolders() {
				return Collections.emptyList();
			}

			public Collection<String> getClassPathFiles() {
				return Collections.emptyList();
			}

			public Collection<String> getSharedFiles() {
				return Collections.emptyList();
			}
		};
	}
}
