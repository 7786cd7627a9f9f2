// Stand-in for the text engine's MR record pairing a descriptor found under several top terms with one of those tops.
package com.ibm.spss.textanalytics.catbuilder.mr;

public class AssignMPDescriptorToTopTermRecord {

	private String multiParentTerm;
	private String topTerm;
	private String topTermType;
	private int nbDescR;

	public String getMultiParentTerm() {
		return multiParentTerm;
	}

	public void setMultiParentTerm(String multiParentTerm) {
		this.multiParentTerm = multiParentTerm;
	}

	public String getTopTerm() {
		return topTerm;
	}

	public void setTopTerm(String topTerm) {
		this.topTerm = topTerm;
	}

	public String getTopTermType() {
		return topTermType;
	}

	public void setTopTermType(String topTermType) {
		this.topTermType = topTermType;
	}

	public int getNbDescR() {
		return nbDescR;
	}

	public void setNbDescR(int nbDescR) {
		this.nbDescR = nbDescR;
	}
}
