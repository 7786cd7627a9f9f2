// Stand-in host's component registry: component id -> class, from the modules' META-INF/services
// registrations of AnalyticComponent, plus the host's own `datawrite`.
package com.qualara.analyticframework.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import com.qualara.analyticframework.componentapi.AnalyticComponent;

public class ComponentRegistry {

	private static Map<String, Class<? extends AnalyticComponent>> classes;

	private static synchronized Map<String, Class<? extends AnalyticComponent>> classes() {
		if (classes == null) {
			classes = new HashMap<String, Class<? extends AnalyticComponent>>();
			for (AnalyticComponent c : ServiceLoader.load(AnalyticComponent.class))
				classes.put(c.getDescriptor().getComponentId(), c.getClass());
			classes.put("datawrite", DataWriteComponent.class);
		}
		return classes;
	}

	/** A new instance of the component registered under this id. */
	public static AnalyticComponent create(String componentId) {
		Class<? extends AnalyticComponent> c = classes().get(componentId);
		if (c == null)
			throw new IllegalArgumentException("No component registered with id " + componentId);
		try {
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
