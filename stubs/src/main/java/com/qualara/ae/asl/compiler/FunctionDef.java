// Stand-in for an ASL function: a name, a type, and apply (curried: each apply takes one argument).
package com.qualara.ae.asl.compiler;

import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.exception.EvaluationException;

public abstract class FunctionDef {

	/** The name the function is called by in a script; null for the functions an apply returns. */
	public String getName() {
		return null;
	}

	public abstract FunctionType getType();

	public abstract Object apply(Object value) throws EvaluationException;
}
