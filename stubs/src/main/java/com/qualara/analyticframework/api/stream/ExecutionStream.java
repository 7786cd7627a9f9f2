// Stand-in for the Analytic Framework's execution stream: components, their connections, and per-component application input.
package com.qualara.analyticframework.api.stream;

import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.RecordChannel;

public class ExecutionStream {

	private Components components;
	private DataConnections dataConnections;
	private String name;
	protected IdMapping<TraversableBuilder<RecordChannel>> applicationInputData;

	public ExecutionStream(Components components, DataConnections dataConnections,
			IdMapping<TraversableBuilder<RecordChannel>> applicationInputData) {
		this.components = components;
		this.dataConnections = dataConnections;
		this.applicationInputData = applicationInputData;
	}

	public Components getComponents() {
		return components;
	}

	/** Host only. */
	public DataConnections getDataConnections() {
		return dataConnections;
	}

	/** Host only. */
	public IdMapping<TraversableBuilder<RecordChannel>> getApplicationInputData() {
		return applicationInputData;
	}

	public String getName() {
		return name;
	}

	public String toXmlString() {
		StringBuilder sb = new StringBuilder("<stream name=\"" + name + "\">\n");
		for (StreamComponent c : components)
			sb.append("  <component id=\"").append(c.getId()).append("\" componentId=\"").append(c.getComponentId())
					.append("\" source=\"").append(dataConnections.getSource(c.getId())).append("\">")
					.append(c.getParameters()).append("</component>\n");
		return sb.append("</stream>\n").toString();
	}

	public static class Builder {

		private final ExecutionStream s = new ExecutionStream(new Components(), new DataConnections(), null);

		public Builder setApplicationInputData(IdMapping<TraversableBuilder<RecordChannel>> data) {
			s.applicationInputData = data;
			return this;
		}

		public Builder setComponents(Components components) {
			s.components = components;
			return this;
		}

		public Builder setDataConnections(DataConnections dataConnections) {
			s.dataConnections = dataConnections;
			return this;
		}

		public Builder setName(String name) {
			s.name = name;
			return this;
		}

		public ExecutionStream build() {
			return s;
		}
	}
}
