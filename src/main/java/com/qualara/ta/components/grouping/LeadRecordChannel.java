/*
 * Turns an input stream of term records, grouped by the string in field 8, into lead-term mapping
 * records. The iterator's hasNext reads every consecutive record sharing that key and merges them
 * per concept into XtrRecords. It can regroup them through TermGroupingHelper.reProcessKeys, then
 * splits them by lead and by type or secondary key. For each resulting group it picks a lead term
 * and queues one or two KeyedLeadTermInfo entries, which next wraps as LeadTermMappingMRRecord
 * instances. Because grouping only looks at neighbouring records, the input must already be
 * clustered by field 8.
 */
package com.qualara.ta.components.grouping;

import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.Term;
import com.ibm.spss.textanalytics.grouping.mr.TermGroupingHelper;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.LeadTermMappingMRRecord;
import com.qualara.ta.common.TAProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LeadRecordChannel implements RecordChannel {

	/**
	 * Lead term info that also carries the grouping key written into the output record, plus a
	 * flag asking for an extra typed copy of the lead.
	 */
	public class KeyedLeadTermInfo extends LeadTermInfo {

		private String key;
		/**
		 * Set by convertXtrRecordsToTermInfo when the lead's own record has a type other than
		 * "Unknown"; computeLeadAndIndex then queues a second entry.
		 */
		private boolean forcedLeadWithType = false;

		public KeyedLeadTermInfo() {
			super();
		}

		/**
		 * Builds the reduced copy queued for a forced lead: only key, lead form and lead type are
		 * filled, so it has no follows, counts or document ids.
		 */
		public KeyedLeadTermInfo(String key, String leadform, String leadtype) {
			super();
			this.key = key;
			super.setLeadform(leadform);
			super.setLeadtype(leadtype);
		}

		public boolean isForcedLeadWithType() {
			return forcedLeadWithType;
		}

		public void setForcedLeadWithType(boolean forcedLeadWithType) {
			this.forcedLeadWithType = forcedLeadWithType;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		@Override
		public String toString() {
			return "KeyedLeadTermInfo [key=" + key + ", forcedLeadWithType=" + forcedLeadWithType + ", toString()="
					+ super.toString() + "]";
		}

	}

	private static final Logger log = Logger.getLogger(LeadRecordChannel.class);

	private RecordChannel input;
	/**
	 * Used only when full partial grouping is on, as the dictionary passed to
	 * TermGroupingHelper.reProcessKeys.
	 */
	private Dictionary myDictionary = null;
	/**
	 * Chooses between regrouping each key's records with reProcessKeys first or computing leads on
	 * them directly.
	 */
	private boolean bDoFullPartialGroupingOnPerson = false;

	public LeadRecordChannel(RecordChannel input, Dictionary dictionary, boolean bDoFullPartialGrouping) {
		this.input = input;
		this.myDictionary = dictionary;
		this.bDoFullPartialGroupingOnPerson = bDoFullPartialGrouping;
	}

	/**
	 * Matches the LeadTermMappingMRRecord instances that the iterator's next returns.
	 */
	@Override
	public DataModel getDataModel() {
		return LeadTermMappingMRRecord.getDataModel();
	}

	public String getName() {
		return "LeadTermRecord";
	}

	@Override
	public RecordIterator getRecordIterator() {
		return new RecordIterator() {

			RecordIterator it = input.getRecordIterator();
			// Look-ahead buffer; it holds at most the one record read past the end of the previous
			// key group.
			Queue<Record> queue = new LinkedList<>();
			// Lead infos computed for the current key group; next drains this queue one entry per
			// call.
			Queue<KeyedLeadTermInfo> queueLeadTermInfo = new LinkedList<>();

			// Only produces output when the pending queue is empty; otherwise it reports true
			// without reading input, so the work happens here rather than in next.
			@Override
			public boolean hasNext() {
				if (!queueLeadTermInfo.isEmpty())
					return true;
				if (queue.isEmpty() && !it.hasNext())
					return false;
				// The buffered record, when present, starts the new group, so no input record is
				// skipped between groups.
				Record r = queue.isEmpty() ? (Record) it.next() : queue.poll();
				String oldKey = ((StringVal) r.getField(8)).getVal();
				boolean hasNext = it.hasNext();
				Map<String, XtrRecord> mapRecords = new HashMap<>();
				String key = null;
				// Reads ahead until the key changes; for input keys a,a,b the group gets both a
				// records and the b record stays in the look-ahead buffer.
				do {
					addXtrRecord(mapRecords, oldKey, r);
					if (hasNext) {
						r = (Record) it.next();
						key = ((StringVal) r.getField(8)).getVal();
						hasNext = it.hasNext();
					} else {
						key = null;
					}
				} while (oldKey.equals(key));
				// A null key means the input ran out inside this group, so there is nothing to
				// buffer.
				if (key != null && !oldKey.equals(key))
					queue.add(r);

				List<XtrRecord> lrecords = new ArrayList<>(mapRecords.values());
				if (bDoFullPartialGroupingOnPerson) {
					List<List<XtrRecord>> refinedListOfLists = TermGroupingHelper.reProcessKeys(lrecords, myDictionary);
					if (refinedListOfLists != null && refinedListOfLists.size() > 0) {
						for (List<XtrRecord> lRefinedRecords : refinedListOfLists) {
							computeLeadAndIndex(lRefinedRecords);
						}
					}
				} else {
					computeLeadAndIndex(lrecords);
				}

				// If this group queued nothing, for example when reProcessKeys returns no lists,
				// it moves on to the following group by calling hasNext again.
				return !queueLeadTermInfo.isEmpty() || hasNext();
			}

			// Only polls the queue filled by hasNext; with an empty queue leadtermInfo is null, so
			// hasNext must have returned true first.
			@Override
			public Record next() {
				KeyedLeadTermInfo leadtermInfo = queueLeadTermInfo.poll();
				return new LeadTermMappingMRRecord(leadtermInfo.getKey(), leadtermInfo);
			}

			// Each final group yields one info, or two when the lead is forced with a type, in the
			// order the splits produce them.
			private void computeLeadAndIndex(List<XtrRecord> lrecords) {

				List<List<XtrRecord>> llrecordsByFullySubstitued = splitRecordsByFullySubstitued(lrecords);
				for (List<XtrRecord> lsplitRecordsByFullySubsitued : llrecordsByFullySubstitued) {
					List<List<XtrRecord>> llrecordsByTypenameAndKey = splitRecordsByTypenameAndKey(
							lsplitRecordsByFullySubsitued);
					for (List<XtrRecord> lrecordsByTypenameAndKey : llrecordsByTypenameAndKey) {
						String leadtype = computeLead(lrecordsByTypenameAndKey);
						KeyedLeadTermInfo leadtermInfo = convertXtrRecordsToTermInfo(lrecordsByTypenameAndKey,
								leadtype);
						queueLeadTermInfo.add(leadtermInfo);
						// Add another leadterm if lead has a valid type.
						if (leadtermInfo.isForcedLeadWithType()) {
							// The copy keeps the same key so both output records stay under one
							// grouping key.
							KeyedLeadTermInfo forcedleadtermInfo = new KeyedLeadTermInfo(leadtermInfo.getKey(),
									leadtermInfo.getLeadform(), leadtermInfo.getLeadtype());
							queueLeadTermInfo.add(forcedleadtermInfo);
						}
					}
				}
			}

			// Orders records with a known type (not null and not "Unknown") first, sorted by type
			// name, and untyped ones after, sorted by secondary key.
			private final Comparator<XtrRecord> BY_TYPENAME_GROUPINGKEY = new Comparator<XtrRecord>() {
				@Override
				public int compare(XtrRecord t1, XtrRecord t2) {
					if (t1.getTypeName() == null || t1.getTypeName().equals("Unknown") || t2.getTypeName() == null
							|| t2.getTypeName().equals("Unknown")) {
						if (t1.getTypeName() != null && !t1.getTypeName().equals("Unknown"))
							return -1;
						else if (t2.getTypeName() != null && !t2.getTypeName().equals("Unknown"))
							return 1;
						return t1.getSecondaryKey().compareTo(t2.getSecondaryKey());
					}
					return t1.getTypeName().compareTo(t2.getTypeName());
				}
			};

			// Sorts the list in place and reads its first element, so it needs a non-empty list;
			// consecutive records join the group of its first record until one fails the test
			// below.
			private List<List<XtrRecord>> splitRecordsByTypenameAndKey(List<XtrRecord> linputRecords) {
				List<List<XtrRecord>> result = new ArrayList<>();
				Collections.sort(linputRecords, BY_TYPENAME_GROUPINGKEY);
				XtrRecord refRecord = linputRecords.get(0);
				List<XtrRecord> lrecords = new ArrayList<>();
				lrecords.add(refRecord);
				result.add(lrecords);
				for (int i = 1; i < linputRecords.size(); i++) {
					XtrRecord currentRecord = linputRecords.get(i);
					// Since && binds tighter than ||, a record joins when it shares the secondary
					// key and the two types are not both in setTypeNamesNonLingAll, or either type
					// is "Unknown", or both types are equal; two records with the same key whose
					// differing types are both in that set start separate groups.
					if ((refRecord.getSecondaryKey().equals(currentRecord.getSecondaryKey()))
							&& (!TAProperties.setTypeNamesNonLingAll.contains(refRecord.getTypeName())
									|| !TAProperties.setTypeNamesNonLingAll.contains(currentRecord.getTypeName()))
							|| refRecord.getTypeName().equals("Unknown")
							|| currentRecord.getTypeName().equals("Unknown")
							|| refRecord.getTypeName().equals(currentRecord.getTypeName())) {
						lrecords.add(currentRecord);
					} else {
						refRecord = currentRecord;
						lrecords = new ArrayList<>();
						lrecords.add(refRecord);
						result.add(lrecords);
					}
				}

				return result;
			}

			// Buckets records that are fully substituted or carry a lead by their lead form; for
			// X(lead a), Y(lead b), Z(no lead, secondary key s) it returns buckets a, b and s.
			private List<List<XtrRecord>> splitRecordsByFullySubstitued(List<XtrRecord> lrecords) {
				Map<String, List<XtrRecord>> llsplitrecords = new HashMap<>();

				for (XtrRecord record : lrecords) {
					if (record.isFullySubstitued() || !record.getLead().isEmpty()) {
						String key = record.getLead();
						if (llsplitrecords.containsKey(key)) {
							// When the lead already names a bucket, it looks up a bucket whose
							// first record has this lead, taking the lead itself or that record's
							// secondary key as the target.
							key = getKeyFromSplitRecordHavingLead(llsplitrecords, record.getLead());
							if (key == null)
								key = record.getLead();
						}
						if (!llsplitrecords.containsKey(key)) {
							ArrayList<XtrRecord> lsubrecords = new ArrayList<XtrRecord>();
							llsplitrecords.put(key, lsubrecords);
						}
						List<XtrRecord> lsubrecords = llsplitrecords.get(key);
						lsubrecords.add(record);
					}
				}
				// With zero or one lead bucket nothing is split: in the example, X and Z alone
				// come back together as one list.
				if (llsplitrecords.isEmpty() || llsplitrecords.size() == 1) {
					List<List<XtrRecord>> result = new ArrayList<>();
					result.add(lrecords);
					return result;
				}
				// Non fully substituted records without a lead are grouped by their secondary key.
				for (XtrRecord record : lrecords) {
					if (!record.isFullySubstitued() && record.getLead().isEmpty()) {
						// A record's secondary key can match a lead bucket's key, in which case it
						// joins that lead's bucket.
						if (llsplitrecords.containsKey(record.getSecondaryKey())) {
							List<XtrRecord> l = llsplitrecords.get(record.getSecondaryKey());
							l.add(record);
						} else {
							ArrayList<XtrRecord> lsubrecords = new ArrayList<XtrRecord>();
							lsubrecords.add(record);
							llsplitrecords.put(record.getSecondaryKey(), lsubrecords);
						}
					}
				}
				// HashMap iteration order decides the order of the groups, and thus of the queued
				// infos.
				List<List<XtrRecord>> result = new ArrayList<>(llsplitrecords.values());
				return result;
			}

			// Returns the first bucket whose first record has the given lead, or null when none
			// does; every bucket has at least one record because each is filled right after it is
			// created.
			private String getKeyFromSplitRecordHavingLead(Map<String, List<XtrRecord>> llsplitrecords, String lead) {
				for (List<XtrRecord> records : llsplitrecords.values()) {
					String lead_split = records.get(0).getLead();
					if (lead_split.equals(lead)) {
						if (llsplitrecords.containsKey(records.get(0).getLead()))
							return records.get(0).getLead();
						else
							return records.get(0).getSecondaryKey();
					}
				}
				return null;
			}

			// Relies on computeLead having set every record's lead to the chosen form, so the
			// record whose concept equals its lead is the lead itself.
			private KeyedLeadTermInfo convertXtrRecordsToTermInfo(List<XtrRecord> lrecords, String leadtype) {
				KeyedLeadTermInfo leadTermInfo = new KeyedLeadTermInfo();

				for (XtrRecord xtrRec : lrecords) {
					// The lead record's own values win over those set from earlier records, and
					// its occurrences count both toward the lead total and as its own count.
					if (xtrRec.getConcept().equals(xtrRec.getLead())) {
						leadTermInfo.setKey(xtrRec.getKey());
						leadTermInfo.setLeadform(xtrRec.getConcept());
						leadTermInfo.setLeadtype(xtrRec.getTypeName());
						leadTermInfo.setLeadnboccs(leadTermInfo.getLeadnboccs() + xtrRec.getNbOccs());
						leadTermInfo.setOwnNboccs(xtrRec.getNbOccs());
						leadTermInfo.addDocids(new HashSet<>(Arrays.asList(xtrRec.getDocids().split(","))));
						if (!leadTermInfo.getLeadtype().equals("Unknown"))
							leadTermInfo.setForcedLeadWithType(true);
						continue;
					}

					leadTermInfo.addFollow(xtrRec.getConcept(), xtrRec.getTypeName());
					leadTermInfo.addDocids(new HashSet<>(Arrays.asList(xtrRec.getDocids().split(","))));
					leadTermInfo.setLeadnboccs(leadTermInfo.getLeadnboccs() + xtrRec.getNbOccs());

					// Until the lead record is seen, the first follower supplies the key and form,
					// and the type comes from computeLead's result when it gave one.
					if (leadTermInfo.getLeadform() == null) {
						leadTermInfo.setKey(xtrRec.getKey());
						leadTermInfo.setLeadform(xtrRec.getLead());
						leadTermInfo.setLeadtype(leadtype != null ? leadtype : xtrRec.getTypeName());
					}
				}

				return leadTermInfo;
			}

			// Builds Term objects for every concept and every named lead, picks the best lead with
			// Term.BY_BEST_LEADTERM_CANDIDATE, and writes that choice back into each record's lead
			// and key.
			private String computeLead(List<XtrRecord> lrecords) {
				Map<String, Term> terms = new HashMap<>();
				class TermAndLeadForm {
					public Term term;
					public String leadForm;
				}
				;
				List<TermAndLeadForm> lTermAndLeadform = new ArrayList<>();

				for (XtrRecord myXtrRecord : lrecords) {
					Term t = new Term(myXtrRecord.getConcept(), myXtrRecord.getTypeName());
					t.setNbOccs(myXtrRecord.getNbOccs());
					t.setKey(myXtrRecord.getKey());
					t.setLang(myXtrRecord.getLang());
					t.setInflected(myXtrRecord.isInflected());
					t.setFullySubstitued(myXtrRecord.isFullySubstitued());
					// A concept seen again replaces the earlier Term, including a lead Term
					// created under the same form.
					terms.put(myXtrRecord.getConcept(), t);

					if (myXtrRecord.getLead() == null || myXtrRecord.getLead().isEmpty())
						continue;
					// Occurrences are summed per lead form: two records naming lead L with 3 and 4
					// occurrences give L 7 when L is not yet a concept; if it is, the concept Term
					// gets the added count.
					if (!terms.containsKey(myXtrRecord.getLead())) {
						Term lead = new Term(myXtrRecord.getLead(), myXtrRecord.getTypeName());
						lead.setNbOccs(myXtrRecord.getNbOccs());
						lead.setKey(myXtrRecord.getLeadtermKey());
						lead.setLang(myXtrRecord.getLang());
						lead.setInflected(myXtrRecord.isInflected());
						lead.setFullySubstitued(myXtrRecord.isFullySubstitued());
						lead.setLead(lead);
						terms.put(myXtrRecord.getLead(), lead);
					} else {
						Term lead = terms.get(myXtrRecord.getLead());
						lead.setNbOccs(myXtrRecord.getNbOccs() + lead.getNbOccs());
					}
					TermAndLeadForm newTermAndLeadForm = new TermAndLeadForm();
					newTermAndLeadForm.term = t;
					newTermAndLeadForm.leadForm = myXtrRecord.getLead();
					lTermAndLeadform.add(newTermAndLeadForm);
				}

				// Leads are linked after the loop so each term points at the final Term kept in
				// the map for its lead form.
				for (TermAndLeadForm termAndLeadForm : lTermAndLeadform) {
					Term lead = terms.get(termAndLeadForm.leadForm);
					termAndLeadForm.term.setLead(lead);
				}
				List<Term> lSortedTerms = new ArrayList<>(terms.values());
				Collections.sort(lSortedTerms, Term.BY_BEST_LEADTERM_CANDIDATE);
				Term leadterm = lSortedTerms.get(0);
				// When the best candidate is a follower, its lead is used instead.
				if (!leadterm.isLead() && leadterm.getLead() != null)
					leadterm = leadterm.getLead();
				String type = null;
				XtrRecord leadrecord = null;
				// The type kept is the last known type among records with occurrences; the lead
				// record is the one whose concept equals the chosen form.
				for (XtrRecord record : lrecords) {
					record.setLead(leadterm.getForm());
					record.setKey(leadterm.getKey());
					if (record.getTypeName() == null || record.getTypeName().isEmpty())
						record.setTypeName(leadterm.getTypeName());
					if (!"Unknown".equals(record.getTypeName()) && record.getNbOccs() > 0)
						type = record.getTypeName();
					if (record.getConcept().equals(leadterm.getForm()))
						leadrecord = record;
				}
				// The type is returned only when no record holds the lead form; otherwise it is
				// written onto that record if it is untyped, and null is returned.
				if (type != null) {
					if (leadrecord == null)
						return type;
					if (leadrecord.getTypeName() == null || leadrecord.getTypeName().equalsIgnoreCase("Unknown"))
						leadrecord.setTypeName(type);
				}

				return null;
			}

			// Reads fields 0 and 3 to 12 of the input record by position, field 8 coming in as
			// key, and merges records by concept.
			private void addXtrRecord(Map<String, XtrRecord> mapRecords, String key, Record r) {
				String concept = ((StringVal) r.getField(0)).getVal();
				String lang = ((StringVal) r.getField(3)).getVal();
				long nbOccs = ((IntVal) r.getField(4)).getVal();
				String type = ((StringVal) r.getField(5)).getVal();
				String lead = ((StringVal) r.getField(6)).getVal();
				String isFullySubstitued = ((StringVal) r.getField(7)).getVal();
				String secondaryKey = ((StringVal) r.getField(9)).getVal();
				String leadtermKey = ((StringVal) r.getField(10)).getVal();
				String isInflected = ((StringVal) r.getField(11)).getVal();
				String docids = ((StringVal) r.getField(12)).getVal();

				// A repeated concept takes the latest type, flags and keys, adds to its occurrence
				// count and appends document ids.
				if (mapRecords.containsKey(concept)) {
					XtrRecord xtrrecord = mapRecords.get(concept);
					xtrrecord.setTypeName(type);
					xtrrecord.setFullySubstitued(isFullySubstitued.equals("1"));
					xtrrecord.setInflected(isInflected.equals("1"));
					xtrrecord.setPrimaryKey(key);
					xtrrecord.setSecondaryKey(secondaryKey);
					xtrrecord.incrementNbOccs((int) nbOccs);
					xtrrecord.addDocid(docids);
					// An empty incoming lead leaves the stored lead in place; a different
					// non-"Unknown" lead is logged and then replaced.
					if (!lead.isEmpty()) {
						if (!xtrrecord.getLead().isEmpty() && !xtrrecord.getLead().equals("Unknown")
								&& !xtrrecord.getLead().equals(lead) && log.isEnabledFor(Level.WARN))
							log.warn("addXtrRecord: concept" + concept + " received with different lead :"
									+ xtrrecord.getLead() + "/" + lead);
						xtrrecord.setLead(lead);
						xtrrecord.setLeadtermKey(leadtermKey);
					}
				} else {
					XtrRecord xtrrecord = new XtrRecord();
					xtrrecord.init(concept, "-1", "-1", lang, new Long(nbOccs).toString(), type, lead, isFullySubstitued,
							docids);

					xtrrecord.setInflected(isInflected.equals("1"));
					xtrrecord.setPrimaryKey(key);
					xtrrecord.setSecondaryKey(secondaryKey);
					xtrrecord.setLeadtermKey(leadtermKey);
					mapRecords.put(concept, xtrrecord);
				}
			}

			// Progress is that of the wrapped input iterator.
			@Override
			public float getProgress() {
				return it.getProgress();
			}
		};
	}

}
