// Stand-in for the ASL type of generated code.
package com.qualara.ae.asl.compiler.types;

public class CodeType implements Type {

	private static final CodeType INSTANCE = new CodeType();

	public static CodeType get() {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return "Code";
	}
}
