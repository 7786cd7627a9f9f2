// Stand-in for the ASL compiler's scope of the current parameters: per thread; the host sets them around a call.
package com.qualara.ae.asl.compiler;

public class AslParamsScope {

	private static final AslParamsScope INSTANCE = new AslParamsScope();
	private final ThreadLocal<AslParams> current = new ThreadLocal<AslParams>();

	public static AslParamsScope get() {
		return INSTANCE;
	}

	public AslParams getValue() {
		return current.get();
	}

	/** Host only: the parameters of this thread (null removes them). */
	public void setValue(AslParams params) {
		if (params == null)
			current.remove();
		else
			current.set(params);
	}
}
