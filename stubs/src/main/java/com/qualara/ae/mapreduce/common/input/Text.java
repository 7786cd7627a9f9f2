// Stand-in for the host's text key type (a type only: the jobs name it as their reducer output key class).
package com.qualara.ae.mapreduce.common.input;

import com.qualara.mapreduce.Binary;

public class Text implements Binary {

	private final String value;

	public Text(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
