// Stand-in for the host's data model: the ordered fields of a record stream.
package com.qualara.datamodel;

import java.io.Serializable;

public class DataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Fields fields = new Fields();

	public Fields getFields() {
		return fields;
	}

	public static class Builder {

		private Fields fields = new Fields();

		public Builder setFields(Fields fields) {
			this.fields = fields;
			return this;
		}

		public DataModel build() {
			DataModel m = new DataModel();
			m.fields = fields;
			return m;
		}
	}
}
