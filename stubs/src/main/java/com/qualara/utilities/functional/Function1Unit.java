// Stand-in for the host's one-argument procedure.
package com.qualara.utilities.functional;

public interface Function1Unit<T> {

	void apply(T t);
}
