// Stand-in for the text engine's grouping term: a candidate lead of a group of concepts.
package com.ibm.spss.textanalytics.grouping;

import java.util.Comparator;

public class Term {

	/** Best lead first: leads, then more occurrences, then not inflected, then shorter form, then alphabetical. */
	public static final Comparator<Term> BY_BEST_LEADTERM_CANDIDATE = new Comparator<Term>() {
		@Override
		public int compare(Term t1, Term t2) {
			if (t1.isLead() != t2.isLead())
				return t1.isLead() ? -1 : 1;
			if (t1.nbOccs != t2.nbOccs)
				return t1.nbOccs > t2.nbOccs ? -1 : 1;
			if (t1.inflected != t2.inflected)
				return t1.inflected ? 1 : -1;
			if (t1.form.length() != t2.form.length())
				return t1.form.length() - t2.form.length();
			return t1.form.compareTo(t2.form);
		}
	};

	private final String form;
	private final String typeName;
	private int nbOccs;
	private String key;
	private String lang;
	private boolean inflected;
	private boolean fullySubstitued;
	private Term lead;

	public Term(String form, String typeName) {
		this.form = form;
		this.typeName = typeName;
	}

	public String getForm() {
		return form;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getNbOccs() {
		return nbOccs;
	}

	public void setNbOccs(int nbOccs) {
		this.nbOccs = nbOccs;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setInflected(boolean inflected) {
		this.inflected = inflected;
	}

	public void setFullySubstitued(boolean fullySubstitued) {
		this.fullySubstitued = fullySubstitued;
	}

	public Term getLead() {
		return lead;
	}

	public void setLead(Term lead) {
		this.lead = lead;
	}

	/** A lead is its own lead. */
	public boolean isLead() {
		return lead == this;
	}
}
