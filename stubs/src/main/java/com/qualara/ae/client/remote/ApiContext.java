// Stand-in for the Analytic Server client's connection settings; the in-process server ignores them.
package com.qualara.ae.client.remote;

import java.util.Locale;
import java.util.Properties;

public class ApiContext {

	private final Properties properties;
	private final Locale locale;

	public ApiContext(Properties properties, Locale locale) {
		this.properties = properties;
		this.locale = locale;
	}
}
