// Stand-in for the ASL type of a one-argument function.
package com.qualara.ae.asl.compiler.types;

public class FunctionType implements Type {

	private final Type argument;
	private final Type result;

	public FunctionType(Type argument, Type result) {
		this.argument = argument;
		this.result = result;
	}

	public Type getArgumentType() {
		return argument;
	}

	public Type getResultType() {
		return result;
	}

	@Override
	public String toString() {
		return argument + " -> " + result;
	}
}
