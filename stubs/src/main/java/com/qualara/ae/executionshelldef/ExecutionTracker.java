// Stand-in for the host's receiver of an execution's progress reports.
package com.qualara.ae.executionshelldef;

public interface ExecutionTracker {

	void notifyProgress(ExecutionProgress progress);
}
