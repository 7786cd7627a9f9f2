// Stand-in for an ASL JSON value: a string, boolean, integer (long), real (double), object, or null.
package com.qualara.ae.asl.compiler.terms.json;

public class JValue {

	private final Object value;

	/** JSON null. */
	public JValue() {
		this.value = null;
	}

	public JValue(String value) {
		this.value = value;
	}

	public JValue(JObject value) {
		this.value = value;
	}

	public JValue(boolean value) {
		this.value = value;
	}

	public JValue(long value) {
		this.value = value;
	}

	public JValue(double value) {
		this.value = value;
	}

	/** The value: String, Boolean, Long, Double, JObject, or null. */
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
