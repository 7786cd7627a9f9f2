// Stand-in for the host's data model field.
package com.qualara.datamodel;

import java.io.Serializable;

public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected Storage storage;
	protected Measure measure;
	protected Role role = Role.INPUT;

	public String getName() {
		return name;
	}

	public Storage getStorage() {
		return storage;
	}

	public Measure getMeasure() {
		return measure;
	}

	public Role getRole() {
		return role;
	}

	public static class Builder {

		private final Field f = new Field();

		public Builder setName(String name) {
			f.name = name;
			return this;
		}

		public Builder setStorage(Storage storage) {
			f.storage = storage;
			return this;
		}

		public Builder setMeasure(Measure measure) {
			f.measure = measure;
			return this;
		}

		public Builder setRole(Role role) {
			f.role = role;
			return this;
		}

		public Field build() {
			return f;
		}
	}
}
