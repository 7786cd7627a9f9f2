// Stand-in for the host's job helpers: the standard job properties ("ae.*") every task reads.
package com.qualara.ae.mapreduce.common;

import java.util.Locale;

import com.qualara.ae.executionshelldef.ExecutionInfo;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.executionshelldef.ShellContext;
import com.qualara.mapreduce.job.JobProperties;

public class JobHelpers {

	/** Host-only keys, read by MapReduceTask. */
	public static final String EXECUTION_ID = "ae.execution.id";
	public static final String CONTEXT_PATH = "ae.context.path";
	public static final String CONTEXT_SEED = "ae.context.seed";

	public static void setMapReduceProperties(JobProperties properties, ShellContext context, String executionId) {
		String lang = Locale.getDefault().getLanguage();
		properties.put("ae.locale", lang.isEmpty() ? "en" : lang);
		ExecutionInfo info = context.getExecutionInfo();
		properties.put("ae.user.name", info.getUser() == null ? "user" : info.getUser().getName());
		properties.put("ae.consumer", "mapreduceta");
		properties.put(EXECUTION_ID, executionId);
		properties.put(CONTEXT_PATH, info.getContextPath().asString());
		properties.put(CONTEXT_SEED, context.getContextSeed());
	}

	/** The local runner keeps no job messages. */
	public static void notifyJobMessages(String outputPath, ExecutionTracker tracker) {
	}
}
