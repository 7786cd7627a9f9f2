// Stand-in for the ASL compiler's parameters of a script run: objects looked up by type (AslHooks, User).
package com.qualara.ae.asl.compiler;

import java.util.HashMap;
import java.util.Map;

public class AslParams {

	private final Map<Class<?>, Object> refs = new HashMap<Class<?>, Object>();

	public <T> T getRef(Class<T> type) {
		return type.cast(refs.get(type));
	}

	/** Host only. */
	public <T> AslParams putRef(Class<T> type, T value) {
		refs.put(type, value);
		return this;
	}
}
