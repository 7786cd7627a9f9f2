// Stand-in for ASL generated code that reads input data (a data location); not part of a stream.
package com.qualara.ae.aslcodegen;

import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;

public class InputDataComponent extends Code {

	private final LocInfo location;

	/** Host only. */
	public InputDataComponent(LocInfo location) {
		this.location = location;
	}

	/** Host only. */
	public LocInfo getLocation() {
		return location;
	}
}
