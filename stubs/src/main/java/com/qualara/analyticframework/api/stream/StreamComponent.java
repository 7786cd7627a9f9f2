// Stand-in for the Analytic Framework's stream member: a component id, its module and its parameters.
package com.qualara.analyticframework.api.stream;

import com.qualara.analyticframework.api.parameters.Parameters;

public class StreamComponent {

	protected String componentId;
	protected String moduleId;
	protected String id;
	protected Parameters parameters = new Parameters();

	public StreamComponent() {
	}

	public StreamComponent(StreamComponent other) {
		componentId = other.componentId;
		moduleId = other.moduleId;
		id = other.id;
		parameters = other.parameters;
	}

	public String getComponentId() {
		return componentId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getId() {
		return id;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public static class Builder {

		private final StreamComponent c = new StreamComponent();

		public Builder setComponentId(String componentId) {
			c.componentId = componentId;
			return this;
		}

		public Builder setModuleId(String moduleId) {
			c.moduleId = moduleId;
			return this;
		}

		public Builder setId(String id) {
			c.id = id;
			return this;
		}

		public Builder setParameters(Parameters parameters) {
			c.parameters = parameters;
			return this;
		}

		public StreamComponent build() {
			return new StreamComponent(c);
		}
	}
}
