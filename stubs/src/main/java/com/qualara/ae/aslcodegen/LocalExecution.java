// Stand-in for ASL generated code run as one local stream: its members in order, and its input locations.
// toExecutionStream() chains the component members: the first reads "application", each next one the one before.
package com.qualara.ae.aslcodegen;

import java.util.ArrayList;
import java.util.List;

import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;

public class LocalExecution extends ExecutionCode {

	protected List<LocInfo> inputLocations = new ArrayList<LocInfo>();
	private String name;
	private IdMapping<TraversableBuilder<RecordChannel>> applicationInputData;

	public LocalExecution() {
	}

	public LocalExecution(ComponentCode[] members) {
		for (ComponentCode c : members)
			add(c);
	}

	/** The stream's components become members (its connections are not kept: members run as a chain). */
	public LocalExecution(ExecutionStream stream) {
		if (stream == null)
			return;
		for (StreamComponent c : stream.getComponents())
			add(new ComponentCode(c));
		name = stream.getName();
		applicationInputData = stream.getApplicationInputData();
	}

	public LocalExecution(LocalExecution other) {
		getMembers().addAll(other.getMembers());
		inputLocations = new ArrayList<LocInfo>(other.inputLocations);
		name = other.name;
		applicationInputData = other.applicationInputData;
	}

	/** Host only. */
	public List<LocInfo> getInputLocations() {
		return inputLocations;
	}

	public ExecutionStream toExecutionStream() {
		List<StreamComponent> components = new ArrayList<StreamComponent>();
		for (Code c : getMembers())
			if (c instanceof ComponentCode)
				components.add(((ComponentCode) c).getComponent());
			else if (c instanceof OutputDataComponent)
				components.add(((OutputDataComponent) c).getComponent());
		DataConnections connections = new DataConnections();
		String previous = "application";
		for (StreamComponent c : components) {
			connections.connect(c.getId(), previous);
			previous = c.getId();
		}
		return new ExecutionStream.Builder().setName(name).setApplicationInputData(applicationInputData)
				.setComponents(new Components(components.toArray(new StreamComponent[0])))
				.setDataConnections(connections).build();
	}
}
