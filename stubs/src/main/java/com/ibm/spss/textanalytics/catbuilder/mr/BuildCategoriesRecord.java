// Stand-in for the text engine's category-build MR record: a top term, its category tree (indented lines) and its size.
package com.ibm.spss.textanalytics.catbuilder.mr;

public class BuildCategoriesRecord {

	private String term;
	private String type;
	private int nbDescR;
	private String categoryTree;
	private String key;

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getNbDescR() {
		return nbDescR;
	}

	public void setNbDescR(int nbDescR) {
		this.nbDescR = nbDescR;
	}

	public String getCategoryTree() {
		return categoryTree;
	}

	public void setCategoryTree(String categoryTree) {
		this.categoryTree = categoryTree;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
