// Stand-in host's shell context: the values it is built with.
package com.qualara.ae.executionshelldef.impl;

import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.aslcodegen.ExecutionCode;
import com.qualara.ae.executionshelldef.ExecutionInfo;
import com.qualara.ae.executionshelldef.ShellContext;
import com.qualara.datamodel.DataModel;

public class LocalShellContext implements ShellContext {

	private final ExecutionCode execution;
	private final ExecutionInfo executionInfo;
	private final AslRuntime aslRuntime;
	private final int contextSeed;
	private final DataModel inputDataModel;

	public LocalShellContext(ExecutionCode execution, ExecutionInfo executionInfo, AslRuntime aslRuntime, int contextSeed,
			DataModel inputDataModel) {
		this.execution = execution;
		this.executionInfo = executionInfo;
		this.aslRuntime = aslRuntime;
		this.contextSeed = contextSeed;
		this.inputDataModel = inputDataModel;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends ExecutionCode> T getExecution() {
		return (T) execution;
	}

	@Override
	public ExecutionInfo getExecutionInfo() {
		return executionInfo;
	}

	@Override
	public AslRuntime getAslRuntime() {
		return aslRuntime;
	}

	@Override
	public int getContextSeed() {
		return contextSeed;
	}

	@Override
	public DataModel getInputDataModel() {
		return inputDataModel;
	}
}
