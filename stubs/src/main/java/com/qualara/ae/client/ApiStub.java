// Stand-in for the Analytic Server client stub: project and container requests answered in-process.
package com.qualara.ae.client;

public class ApiStub {

	private final ProjectApi projectApi = new ProjectApi();
	private final ContainerApi containerApi = new ContainerApi();

	/** Nothing to do in-process. */
	public void login() {
	}

	public ProjectApi getProjectApi() {
		return projectApi;
	}

	public ContainerApi getContainerApi() {
		return containerApi;
	}
}
