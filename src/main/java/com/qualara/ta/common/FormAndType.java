package com.qualara.ta.common;

// A term form with its type.
public class FormAndType {

	/**
	 * Immutable pair; both values are set once in the constructor.
	 */
	private final String form;
	private final String type;

	public FormAndType(String form, String type) {
		this.form = form;
		this.type = type;
	}

	public String getForm() {
		return form;
	}

	public String getType() {
		return type;
	}
}
