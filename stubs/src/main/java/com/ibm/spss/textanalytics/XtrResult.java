// Stand-in for the text engine's extraction result of one document: concept occurrences, text-link instances, tokens.
package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.ibm.spss.textanalytics.extractor.XtrRecordApi;

public class XtrResult {

	/** One text-link instance: a rule name and its slots (term and type each), with offsets in the detagged text. */
	public static class TLARecord {

		private final String name;
		private final List<String> terms;
		private final List<String> types;
		private final int startOffset;
		private final int endOffset;

		public TLARecord(String name, List<String> terms, List<String> types, int startOffset, int endOffset) {
			this.name = name;
			this.terms = terms;
			this.types = types;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
		}

		public String getName() {
			return name;
		}

		public List<String> getTerms() {
			return terms;
		}

		public List<String> getTypes() {
			return types;
		}

		public int getStartOffset() {
			return startOffset;
		}

		/** Exclusive end. */
		public int getEndOffset() {
			return endOffset;
		}

		/** The slot terms joined by "_+_". */
		public String getTermPattern() {
			return join(terms);
		}

		/** The slot types joined by "_+_". */
		public String getTypePattern() {
			return join(types);
		}

		private static String join(List<String> parts) {
			StringBuilder b = new StringBuilder();
			for (String p : parts) {
				if (b.length() > 0)
					b.append("_+_");
				b.append(p);
			}
			return b.toString();
		}
	}

	private final String detaggedText;
	private final List<XtrRecordApi> xtrRecords;
	private final List<TLARecord> tlaRecords;
	private final List<XtrRecordApi> tlaConcepts;
	private final List<String> tokens;

	/** An empty result. */
	public XtrResult() {
		this("", new ArrayList<XtrRecordApi>(), new ArrayList<TLARecord>(), new ArrayList<XtrRecordApi>(),
				new ArrayList<String>());
	}

	public XtrResult(String detaggedText, List<XtrRecordApi> xtrRecords, List<TLARecord> tlaRecords,
			List<XtrRecordApi> tlaConcepts, List<String> tokens) {
		this.detaggedText = detaggedText;
		this.xtrRecords = Collections.unmodifiableList(xtrRecords);
		this.tlaRecords = Collections.unmodifiableList(tlaRecords);
		this.tlaConcepts = Collections.unmodifiableList(tlaConcepts);
		this.tokens = Collections.unmodifiableList(tokens);
	}

	/** One record per concept occurrence, in text order. */
	public Iterator<XtrRecordApi> getXtrRecords() {
		return xtrRecords.iterator();
	}

	/** The text-link instances, in text order. */
	public Iterator<TLARecord> getTLARecords() {
		return tlaRecords.iterator();
	}

	/** The concept occurrences that fill the text-link slots. */
	public Iterator<XtrRecordApi> getTLAConcepts() {
		return tlaConcepts.iterator();
	}

	/** Debug lines, one per token: form, begin, end, type (tab separated). */
	public Iterator<String> getTokenRecords() {
		return tokens.iterator();
	}

	/** The text the offsets refer to. */
	public String getDetaggedText() {
		return detaggedText;
	}
}
