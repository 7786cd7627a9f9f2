// Stand-in for the host's service registry: a map from service type to its instance.
package com.qualara.utilities.services;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistrar {

	private static final ServiceRegistrar INSTANCE = new ServiceRegistrar();

	private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

	public static ServiceRegistrar get() {
		return INSTANCE;
	}

	public <T> T getService(Class<T> type) {
		return type.cast(services.get(type));
	}

	/** Host only: makes a service available. */
	public <T> void register(Class<T> type, T service) {
		services.put(type, service);
	}
}
