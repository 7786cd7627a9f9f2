// Stand-in for the text engine's mutable concept record, aggregated across documents and carried through grouping.
package com.ibm.spss.textanalytics.extractor;

import java.util.LinkedHashSet;
import java.util.Set;

public class XtrRecord implements XtrRecordApi {

	private String concept;
	private int offsetBegin;
	private int offsetEnd;
	private String lang;
	private int nbOccs;
	private String typeName;
	private String lead = "";
	private boolean fullySubstitued;
	private boolean inflected;
	private final Set<String> docids = new LinkedHashSet<String>();
	private String key;
	private String primaryKey;
	private String secondaryKey;
	private String leadtermKey;

	/** Numbers as strings; fullySubst01 "1" = true; a null lead becomes ""; docids comma-separated. */
	public void init(String concept, String offBegin, String offEnd, String lang, String nbOccs, String type, String lead,
			String fullySubst01, String docids) {
		this.concept = concept;
		this.offsetBegin = Integer.parseInt(offBegin);
		this.offsetEnd = Integer.parseInt(offEnd);
		this.lang = lang;
		this.nbOccs = Integer.parseInt(nbOccs);
		this.typeName = type;
		this.lead = lead == null ? "" : lead;
		this.fullySubstitued = "1".equals(fullySubst01);
		this.docids.clear();
		addDocid(docids);
	}

	@Override
	public String getConcept() {
		return concept;
	}

	@Override
	public int getOffsetBegin() {
		return offsetBegin;
	}

	@Override
	public int getOffsetEnd() {
		return offsetEnd;
	}

	@Override
	public String getLang() {
		return lang;
	}

	@Override
	public int getNbOccs() {
		return nbOccs;
	}

	public void incrementNbOccs() {
		nbOccs++;
	}

	public void incrementNbOccs(int n) {
		nbOccs += n;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	@Override
	public String getLead() {
		return lead;
	}

	public void setLead(String lead) {
		this.lead = lead == null ? "" : lead;
	}

	@Override
	public boolean isFullySubstitued() {
		return fullySubstitued;
	}

	public void setFullySubstitued(boolean fullySubstitued) {
		this.fullySubstitued = fullySubstitued;
	}

	@Override
	public boolean isInflected() {
		return inflected;
	}

	public void setInflected(boolean inflected) {
		this.inflected = inflected;
	}

	@Override
	public String getDocids() {
		StringBuilder b = new StringBuilder();
		for (String d : docids) {
			if (b.length() > 0)
				b.append(',');
			b.append(d);
		}
		return b.toString();
	}

	/** Adds one id or a comma-separated list; ids already present are skipped. */
	public void addDocid(String ids) {
		if (ids == null)
			return;
		for (String d : ids.split(","))
			if (!d.isEmpty())
				docids.add(d);
	}

	/** The map-output key: the key if set, else the primary key. */
	@Override
	public String getKey() {
		return key != null ? key : primaryKey;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getSecondaryKey() {
		return secondaryKey;
	}

	public void setSecondaryKey(String secondaryKey) {
		this.secondaryKey = secondaryKey;
	}

	public String getLeadtermKey() {
		return leadtermKey;
	}

	public void setLeadtermKey(String leadtermKey) {
		this.leadtermKey = leadtermKey;
	}

	@Override
	public String toString() {
		return concept + "/" + typeName + "/" + lead + "/" + nbOccs;
	}
}
