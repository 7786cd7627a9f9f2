// Stand-in for the host's analytic engine: only its environment's director provider is used.
package com.qualara.ae.orchestrator.engine;

public class AnalyticEngine {

	private final Environment environment;

	public AnalyticEngine() {
		this(AnalyticEngine.class.getClassLoader());
	}

	public AnalyticEngine(ClassLoader loader) {
		environment = new Environment(new DirectorProvider(loader));
	}

	public Environment getEnvironment() {
		return environment;
	}

	public static class Environment {

		private final DirectorProvider directorProvider;

		public Environment(DirectorProvider directorProvider) {
			this.directorProvider = directorProvider;
		}

		public DirectorProvider getDirectorProvider() {
			return directorProvider;
		}
	}
}
