// Stand-in for ASL generated code: an ordered list of code members (the chain a script builds).
package com.qualara.ae.asl.compiler.terms.codegen;

import java.util.ArrayList;
import java.util.List;

public class Code {

	private final List<Code> members = new ArrayList<Code>();

	/** Appends a member; returns this code. */
	public Code add(Code code) {
		members.add(code);
		return this;
	}

	/** The members, in order (the list itself: changes go through). */
	public List<Code> getMembers() {
		return members;
	}
}
