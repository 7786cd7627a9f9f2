// Stand-in for the host's data model field.
package com.qualara.datamodel;

import java.io.Serializable;

public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected Storage storage;
	protected Measure measure;

	public String getName() {
		return name;
	}

	public Storage getStorage() {
		return storage;
	}

	public Measure getMeasure() {
		return measure;
	}
}
