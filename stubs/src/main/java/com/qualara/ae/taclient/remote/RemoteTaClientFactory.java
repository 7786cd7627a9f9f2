// Stand-in for the TA client factory: its stubs call the in-process host (no server, port or password).
package com.qualara.ae.taclient.remote;

import com.qualara.ae.client.remote.ApiContext;
import com.qualara.ae.host.LocalHost;
import com.qualara.ae.taclient.ApiStub;

public class RemoteTaClientFactory {

	private static final RemoteTaClientFactory INSTANCE = new RemoteTaClientFactory();

	/** The factory; boots the in-process host. */
	public static RemoteTaClientFactory get() {
		LocalHost.boot();
		return INSTANCE;
	}

	public ApiStub getStub(ApiContext context) {
		return new ApiStub();
	}
}
