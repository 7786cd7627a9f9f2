// Stand-in for the Analytic Server client factory: its stubs call the in-process host (no server, port or password).
package com.qualara.ae.client.remote;

import com.qualara.ae.client.ApiStub;
import com.qualara.ae.host.LocalHost;

public class RemoteClientFactory {

	private static final RemoteClientFactory INSTANCE = new RemoteClientFactory();

	/** The factory; boots the in-process host. */
	public static RemoteClientFactory get() {
		LocalHost.boot();
		return INSTANCE;
	}

	public ApiStub getStub(ApiContext context) {
		return new ApiStub();
	}
}
