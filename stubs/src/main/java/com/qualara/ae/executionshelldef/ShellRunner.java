// Stand-in for the host's runner of one shell execution.
package com.qualara.ae.executionshelldef;

public interface ShellRunner {

	void init(ShellContext context);

	void run(ExecutionTracker tracker);

	void cancel();
}
