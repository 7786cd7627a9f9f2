// Stand-in host's execution tracker: logs the progress reports.
package com.qualara.ae.executionshelldef.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.qualara.ae.executionshelldef.ExecutionProgress;
import com.qualara.ae.executionshelldef.ExecutionTracker;

public class LocalExecutionTracker implements ExecutionTracker {

	private static final Logger log = LogManager.getLogger(LocalExecutionTracker.class);

	@Override
	public void notifyProgress(ExecutionProgress progress) {
		log.info("Progress: " + progress.getPercent());
	}
}
