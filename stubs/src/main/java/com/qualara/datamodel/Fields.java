// Stand-in for the host's ordered field list of a data model.
package com.qualara.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Fields implements Iterable<Field>, Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Field> list = new ArrayList<Field>();

	public void addField(Field field) {
		list.add(field);
	}

	/** The position of the named field, or null. */
	public Integer getFieldPos(String name) {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getName().equals(name))
				return i;
		return null;
	}

	/** The named field, or null. */
	public Field getField(String name) {
		Integer pos = getFieldPos(name);
		return pos == null ? null : list.get(pos);
	}

	@Override
	public Iterator<Field> iterator() {
		return list.iterator();
	}

	public static class Builder {

		private final Fields fields = new Fields();

		public Builder addField(Field field) {
			fields.addField(field);
			return this;
		}

		public Fields build() {
			return fields;
		}
	}
}
