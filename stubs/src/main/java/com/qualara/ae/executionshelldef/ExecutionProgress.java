// Stand-in for the host's progress report of a running execution.
package com.qualara.ae.executionshelldef;

public interface ExecutionProgress {

	float getPercent();
}
