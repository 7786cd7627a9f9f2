// Stand-in for ASL generated code that runs one stream component.
package com.qualara.ae.aslcodegen;

import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.analyticframework.api.stream.StreamComponent;

public class ComponentCode extends Code {

	private final StreamComponent component;

	public ComponentCode(StreamComponent component) {
		this.component = component;
	}

	public StreamComponent getComponent() {
		return component;
	}
}
