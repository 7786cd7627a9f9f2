// Stand-in for the host's description of a data location.
package com.qualara.ae.sharedobjectmodel.locations;

public interface LocInfo {

	/** The size in bytes of the data there. */
	long getSize();
}
