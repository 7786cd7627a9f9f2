// Stand-in for the text engine's lead-term mapping types; only the lead-term bean is used.
package com.ibm.spss.textanalytics.extractor.lucene;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnalyzerForLeadTermMapping {

	/** A lead term with the forms grouped under it and the documents it occurs in. */
	public static class LeadTermInfo {

		private String leadform;
		private String leadtype;
		private int leadnboccs;
		private int ownNboccs;
		private final List<String> listFollows = new ArrayList<String>();
		private final List<String> listFollowTypes = new ArrayList<String>();
		private final List<String> listFollowNboccs = new ArrayList<String>();
		private final Set<String> docids = new HashSet<String>();
		private int nbDocs;

		public String getLeadform() {
			return leadform;
		}

		public void setLeadform(String leadform) {
			this.leadform = leadform;
		}

		public String getLeadtype() {
			return leadtype;
		}

		public void setLeadtype(String leadtype) {
			this.leadtype = leadtype;
		}

		public int getLeadnboccs() {
			return leadnboccs;
		}

		public void setLeadnboccs(int leadnboccs) {
			this.leadnboccs = leadnboccs;
		}

		public int getOwnNboccs() {
			return ownNboccs;
		}

		public void setOwnNboccs(int ownNboccs) {
			this.ownNboccs = ownNboccs;
		}

		public List<String> getListFollows() {
			return listFollows;
		}

		public List<String> getListFollowTypes() {
			return listFollowTypes;
		}

		/** Occurrences of each follow, as strings, in the order of {@link #getListFollows()}. */
		public List<String> getListFollowNboccs() {
			return listFollowNboccs;
		}

		/** Appends a form grouped under the lead, unless it is the lead or already a follow. */
		public void addFollow(String form, String type) {
			addFollow(form, type, 0);
		}

		/** Appends a form grouped under the lead, with its occurrences, unless it is the lead or already a follow. */
		public void addFollow(String form, String type, int nbOccs) {
			if (form.equals(leadform) || listFollows.contains(form))
				return;
			listFollows.add(form);
			listFollowTypes.add(type);
			listFollowNboccs.add(Integer.toString(nbOccs));
		}

		public Set<String> getDocids() {
			return docids;
		}

		public void addDocids(Set<String> ids) {
			docids.addAll(ids);
		}

		/** The numeric document ids (others skipped). */
		public Set<Long> getDocidsAsLong() {
			Set<Long> ids = new HashSet<Long>();
			for (String id : docids) {
				try {
					ids.add(Long.valueOf(id.trim()));
				} catch (NumberFormatException e) {
					// not a document id (e.g. the empty string of an empty list)
				}
			}
			return ids;
		}

		public void addDocidsAsLong(Set<Long> ids) {
			for (Long id : ids)
				docids.add(id.toString());
		}

		public void clearDocids() {
			docids.clear();
		}

		public int getNbDocs() {
			return nbDocs;
		}

		public void setNbDocs(int nbDocs) {
			this.nbDocs = nbDocs;
		}
	}
}
