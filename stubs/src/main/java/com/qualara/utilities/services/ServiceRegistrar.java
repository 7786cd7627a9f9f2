// Stand-in for the host's service registry: a map from service type to its instance.
package com.qualara.utilities.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistrar {

	private static final ServiceRegistrar INSTANCE = new ServiceRegistrar();

	private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
	private final Map<Class<?>, List<ServiceListener>> pending = new HashMap<Class<?>, List<ServiceListener>>();

	public interface ServiceListener {
		void available();
	}

	public static ServiceRegistrar get() {
		return INSTANCE;
	}

	public <T> T getService(Class<T> type) {
		return type.cast(services.get(type));
	}

	/** Calls the listener once the service is there: at once if it is already registered. */
	public void onService(Class<?> type, ServiceListener listener) {
		synchronized (pending) {
			if (!services.containsKey(type)) {
				if (!pending.containsKey(type))
					pending.put(type, new ArrayList<ServiceListener>());
				pending.get(type).add(listener);
				return;
			}
		}
		listener.available();
	}

	/** Host only: makes a service available and calls the listeners waiting for it. */
	public <T> void register(Class<T> type, T service) {
		List<ServiceListener> waiting;
		synchronized (pending) {
			services.put(type, service);
			waiting = pending.remove(type);
		}
		if (waiting != null)
			for (ServiceListener l : waiting)
				l.available();
	}
}
