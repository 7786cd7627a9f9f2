// Stand-in for the text engine's stored link between two terms: iValue is the similarity, nbLinks the shared documents.
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;

public class LinkInfo {

	private final String sourceTerm;
	private final String sourceType;
	private final LinkType linkType;
	private final int iValue;
	private final int nbLinks;
	private final String targetTerm;
	private final String targetType;

	public LinkInfo(String sourceTerm, LinkType linkType, String targetTerm) {
		this(sourceTerm, "", linkType, 0, 0, targetTerm, "");
	}

	public LinkInfo(String sourceTerm, String sourceType, LinkType linkType, int iValue, int nbLinks, String targetTerm, String targetType) {
		this.sourceTerm = sourceTerm;
		this.sourceType = sourceType;
		this.linkType = linkType;
		this.iValue = iValue;
		this.nbLinks = nbLinks;
		this.targetTerm = targetTerm;
		this.targetType = targetType;
	}

	public String getSourceTerm() {
		return sourceTerm;
	}

	public String getSourceType() {
		return sourceType;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	public int getiValue() {
		return iValue;
	}

	public int getNbLinks() {
		return nbLinks;
	}

	public String getTargetTerm() {
		return targetTerm;
	}

	public String getTargetType() {
		return targetType;
	}

	@Override
	public String toString() {
		return sourceTerm + " -" + linkType + "-> " + targetTerm;
	}
}
