// Stand-in for the host's configuration: system properties over the defaults.
package com.qualara.utilities.config;

public class Config {

	public static int getInt(String key, int def) {
		return Integer.getInteger(key, def);
	}
}
