// Stand-in for ASL generated code that runs a director: the director, its parameters and containers, and what
// the host adds before the run (input locations and data model, pre- and post-execution, the current plan).
package com.qualara.ae.aslcodegen;

import java.util.ArrayList;
import java.util.List;

import com.qualara.ae.aslcodegen.struct.ContainerData;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

public class DirectorCode<T extends Parameters> extends ExecutionCode {

	private final ExecutionDirector director;
	protected T parameters;
	protected List<ContainerData> inputContainers = new ArrayList<ContainerData>();
	protected List<ContainerData> outputContainers = new ArrayList<ContainerData>();

	private ExecutionPlan executionPlan;
	private List<LocInfo> inputLocations = new ArrayList<LocInfo>();
	private DataModel inputDataModel;
	private DataModel outputDataModel;
	private LocalExecution preExecution = new LocalExecution();
	private LocalExecution postExecution = new LocalExecution();

	public DirectorCode(ExecutionDirector director) {
		this.director = director;
	}

	public T getParameters() {
		return parameters;
	}

	public ExecutionPlan getExecutionPlan() {
		return executionPlan;
	}

	public List<LocInfo> getInputLocations() {
		return inputLocations;
	}

	public LocalExecution getPreExecution() {
		return preExecution;
	}

	public LocalExecution getPostExecution() {
		return postExecution;
	}

	public List<ContainerData> getOutputContainers() {
		return outputContainers;
	}

	/** The name of the folder the plans' shared data go to, below the execution's temp location. */
	public String getTempLocationName() {
		return "shared";
	}

	public DataModel getOutputDataModel() {
		return outputDataModel;
	}

	public void setOutputDataModel(DataModel outputDataModel) {
		this.outputDataModel = outputDataModel;
	}

	/** Host only. */
	public ExecutionDirector getDirector() {
		return director;
	}

	/** Host only. */
	public List<ContainerData> getInputContainers() {
		return inputContainers;
	}

	/** Host only. */
	public void setExecutionPlan(ExecutionPlan executionPlan) {
		this.executionPlan = executionPlan;
	}

	/** Host only. */
	public void setInputLocations(List<LocInfo> inputLocations) {
		this.inputLocations = inputLocations;
	}

	/** Host only. */
	public DataModel getInputDataModel() {
		return inputDataModel;
	}

	/** Host only. */
	public void setInputDataModel(DataModel inputDataModel) {
		this.inputDataModel = inputDataModel;
	}

	/** Host only. */
	public void setPreExecution(LocalExecution preExecution) {
		this.preExecution = preExecution;
	}

	/** Host only. */
	public void setPostExecution(LocalExecution postExecution) {
		this.postExecution = postExecution;
	}
}
