// Stand-in for the host's context of a shell run: the code being run, the run's info, the ASL runtime, the seed
// and the data model of the input records.
package com.qualara.ae.executionshelldef;

import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.aslcodegen.ExecutionCode;
import com.qualara.datamodel.DataModel;

public interface ShellContext {

	/** Generic so that callers can take it as the ExecutionCode subclass they expect (DirectorCode). */
	<T extends ExecutionCode> T getExecution();

	ExecutionInfo getExecutionInfo();

	AslRuntime getAslRuntime();

	int getContextSeed();

	DataModel getInputDataModel();
}
