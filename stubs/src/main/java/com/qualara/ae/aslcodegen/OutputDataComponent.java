// Stand-in for ASL generated code that writes data out (a `datawrite` stream component).
package com.qualara.ae.aslcodegen;

import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.analyticframework.api.stream.StreamComponent;

public class OutputDataComponent extends Code {

	private final StreamComponent component;

	public OutputDataComponent(StreamComponent component) {
		this.component = component;
	}

	public StreamComponent getComponent() {
		return component;
	}
}
