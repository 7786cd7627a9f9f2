// Stand-in for the Analytic Framework's data connections of a stream.
package com.qualara.analyticframework.api.stream;

public class DataConnections {

	private final Connections connections;

	public DataConnections() {
		this(new Connections());
	}

	public DataConnections(Connections connections) {
		this.connections = connections;
	}

	public DataConnections connect(String target, String source) {
		connections.connect(target, source);
		return this;
	}

	/** Host only: the id whose output the target reads, or null. */
	public String getSource(String target) {
		return connections.sources.get(target);
	}
}
