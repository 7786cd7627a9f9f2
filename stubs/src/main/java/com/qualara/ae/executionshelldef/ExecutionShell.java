// Stand-in for the host's execution shell API.
package com.qualara.ae.executionshelldef;

import com.qualara.ae.asl.compiler.FunctionDef;

public interface ExecutionShell {

	ShellSpecs getSpecs();

	/** A new runner for each execution. */
	ShellRunner getRunner();

	/** The ASL functions the shell adds, or null. */
	FunctionDef[] getAslFunctions();
}
