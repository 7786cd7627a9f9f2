// Stand-in for the text engine's word-level link: the source form normalizes to the target form.
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.LinkType;

public class WordLink {

	private final String sourceForm;
	private final LinkType linkType;
	private final String targetForm;

	public WordLink(String sourceForm, LinkType linkType, String targetForm) {
		this.sourceForm = sourceForm;
		this.linkType = linkType;
		this.targetForm = targetForm;
	}

	public String getSourceForm() {
		return sourceForm;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	public String getTargetForm() {
		return targetForm;
	}
}
