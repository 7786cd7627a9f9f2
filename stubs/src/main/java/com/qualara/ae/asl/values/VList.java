// Stand-in for an ASL list value; getMember("head") is its first element (null when empty).
package com.qualara.ae.asl.values;

import java.util.ArrayList;
import java.util.List;

public class VList {

	private final List<Object> members;

	public VList(List<?> members) {
		this.members = new ArrayList<Object>(members);
	}

	public Object getMember(String name) {
		if ("head".equals(name))
			return members.isEmpty() ? null : members.get(0);
		throw new IllegalArgumentException("No member " + name + " in a list");
	}

	public List<Object> getMembers() {
		return members;
	}
}
