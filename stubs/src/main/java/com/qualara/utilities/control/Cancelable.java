// Stand-in for the host's cancel handle.
package com.qualara.utilities.control;

public interface Cancelable {

	void cancel();
}
