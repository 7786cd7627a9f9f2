// Stand-in for the text engine's term-graph node: a lead term with its type and its specific terms.
package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.spss.textanalytics.LinkType;

public class LeadTerm {

	private final String form;
	private String type;
	/** specific term -> kinds of the links to it */
	final Map<LeadTerm, EnumSet<LinkType>> specifics = new LinkedHashMap<LeadTerm, EnumSet<LinkType>>();

	LeadTerm(String form, String type) {
		this.form = form;
		this.type = type;
	}

	public String getForm() {
		return form;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return form + "/" + type;
	}
}
