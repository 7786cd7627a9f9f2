// Stand-in for the host's text-engine component framework wrapper: nothing to start; the application folder
// (which holds "tatemplates") is the system property "ta.appFolder", or null.
package com.qualara.ae.componentframework.wrapper.impl;

public class ComponentFrameworkHostingApplication {

	public static void initialize() {
	}

	public static String getAppFolder() {
		return System.getProperty("ta.appFolder");
	}
}
