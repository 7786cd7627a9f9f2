// Stand-in for the ASL type of JSON values.
package com.qualara.ae.asl.compiler.types;

public class JsonType implements Type {

	private static final JsonType INSTANCE = new JsonType();

	public static JsonType get() {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return "Json";
	}
}
