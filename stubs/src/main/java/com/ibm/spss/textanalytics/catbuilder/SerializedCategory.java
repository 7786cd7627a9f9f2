// Stand-in for the text engine's serialized category: a top term and its category tree as indented lines.
package com.ibm.spss.textanalytics.catbuilder;

public class SerializedCategory {

	private final String term;
	private final String type;
	private final int nbDescriptors;
	private final String serialized;

	public SerializedCategory(String term, String type, int nbDescriptors, String serialized) {
		this.term = term;
		this.type = type;
		this.nbDescriptors = nbDescriptors;
		this.serialized = serialized;
	}

	public String getTerm() {
		return term;
	}

	public String getType() {
		return type;
	}

	public int getNbDescriptors() {
		return nbDescriptors;
	}

	public String getSerialized() {
		return serialized;
	}
}
