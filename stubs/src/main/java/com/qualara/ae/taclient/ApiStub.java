// Stand-in for the TA client stub: TA requests answered in-process.
package com.qualara.ae.taclient;

public class ApiStub {

	private final TaClientApi taClientApi = new TaClientApi();

	/** Nothing to do in-process. */
	public void login() {
	}

	public TaClientApi getTaClientApi() {
		return taClientApi;
	}
}
