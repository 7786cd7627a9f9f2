// Stand-in for the text engine's text-link bean: one TLA instance (rule name, slots, offsets) or one distinct pattern.
package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLAInfo {

	/** Separator of the slots in a term or type pattern. */
	public static final String PATTERN_SEPARATOR = "_+_";

	private int docId;
	private String userDocId;
	private int startOffset;
	private int endOffset;
	private List<String> terms = new ArrayList<String>();
	private List<String> types = new ArrayList<String>();
	private String name;
	private String termPattern;
	private String typePattern;
	private long globalFreq;

	public TLAInfo() {
	}

	public static String joinPattern(List<String> slots) {
		StringBuilder sb = new StringBuilder();
		for (String s : slots) {
			if (sb.length() > 0)
				sb.append(PATTERN_SEPARATOR);
			sb.append(s);
		}
		return sb.toString();
	}

	public int getDocId() {
		return docId;
	}

	public void setDocId(int docId) {
		this.docId = docId;
	}

	public String getUserDocId() {
		return userDocId;
	}

	public void setUserDocId(String userDocId) {
		this.userDocId = userDocId;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public List<String> getTerms() {
		return terms;
	}

	public void setTerms(List<String> terms) {
		this.terms = terms;
	}

	public List<String> getTypes() {
		return types;
	}

	public void setTypes(List<String> types) {
		this.types = types;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The slot terms joined with {@code _+_} (the terms of an instance when not set). */
	public String getTermPattern() {
		if (termPattern == null && terms != null && !terms.isEmpty())
			return joinPattern(terms);
		return termPattern;
	}

	public void setTermPattern(String termPattern) {
		this.termPattern = termPattern;
	}

	/** The slot types joined with {@code _+_} (the types of an instance when not set). */
	public String getTypePattern() {
		if (typePattern == null && types != null && !types.isEmpty())
			return joinPattern(types);
		return typePattern;
	}

	public void setTypePattern(String typePattern) {
		this.typePattern = typePattern;
	}

	/** Number of documents holding the pattern. */
	public long getGlobalFreq() {
		return globalFreq;
	}

	public void setGlobalFreq(long globalFreq) {
		this.globalFreq = globalFreq;
	}

	public List<String> getTermsFromTermPattern() {
		String p = getTermPattern();
		return p == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(p.split("_\\+_")));
	}

	public List<String> getTypesFromTypePattern() {
		String p = getTypePattern();
		return p == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(p.split("_\\+_")));
	}

	/** term,type pairs of the slots, then the rule name and the document id, joined by commas. */
	public String toTlaNodeString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < terms.size(); i++) {
			sb.append(terms.get(i)).append(',');
			sb.append(i < types.size() ? types.get(i) : "").append(',');
		}
		sb.append(name).append(',').append(docId);
		return sb.toString();
	}
}
