// Stand-in for the SPSSML library's parameter bean: one <Parameter name=".." value=".."/> of a settings section.
package com.qualara.rosetta.spssml;

public class SPSSMLParametersBean {

	private final String name;
	private final String value;

	public SPSSMLParametersBean(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
