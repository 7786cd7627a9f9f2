// Stand-in for the ASL type of lists of one element type.
package com.qualara.ae.asl.compiler.types;

public class ListType implements Type {

	private final Type element;

	public ListType(Type element) {
		this.element = element;
	}

	public Type getElementType() {
		return element;
	}

	@Override
	public String toString() {
		return "List[" + element + "]";
	}
}
