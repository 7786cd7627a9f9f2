// Stand-in for the host's registry of execution shells, by name, and of the ASL functions they bring.
package com.qualara.ae.executionshelldef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.qualara.ae.asl.compiler.FunctionDef;

public class ExecutionShellRegistrar {

	private final Map<String, ExecutionShell> shells = new ConcurrentHashMap<String, ExecutionShell>();
	private final Map<String, FunctionDef> functions = new ConcurrentHashMap<String, FunctionDef>();

	public void registerShell(ExecutionShell shell) {
		shells.put(shell.getSpecs().getName(), shell);
		if (shell.getAslFunctions() != null)
			for (FunctionDef f : shell.getAslFunctions())
				functions.put(f.getName(), f);
	}

	/** Host only: the shell of that name, or null. */
	public ExecutionShell getShell(String name) {
		return shells.get(name);
	}

	/** Host only: the ASL function of that name, or null. */
	public FunctionDef getAslFunction(String name) {
		return functions.get(name);
	}
}
