// Stand-in for the text engine's term bean: one lead term with its type and frequencies, as read from the term index.
package com.ibm.spss.textanalytics;

public class TermInfo {

	private final String form;
	private final String type;
	private final int docFreq;
	private final long termFreq;

	public TermInfo(String form, String type, int docFreq, long termFreq) {
		this.form = form;
		this.type = type;
		this.docFreq = docFreq;
		this.termFreq = termFreq;
	}

	public String getForm() {
		return form;
	}

	public String getType() {
		return type;
	}

	/** Number of documents holding the term. */
	public int getDocFreq() {
		return docFreq;
	}

	/** Number of occurrences of the term over all documents. */
	public long getTermFreq() {
		return termFreq;
	}
}
