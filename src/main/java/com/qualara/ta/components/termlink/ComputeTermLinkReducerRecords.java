/*
 * Turns grouped reducer output into link records: co-occurrence similarity scores, inclusion pairs
 * between terms, and generalize records that wrap a top term with LEFT, RIGHT or BOTH stars. The
 * single record channel's iterator reads input records whose field 0 names a kind and whose field
 * 1 is a grouping key, and treats consecutive records with equal keys as one group. Each CoocPair
 * group yields at most one scored record, and each Inclusion group yields a queue of pairs plus a
 * queue of generalize records built from a tree of generic-to-specific links. Pending inclusion
 * records are emitted first, then generalize records, and only then is more input read. init and
 * setInputData must run before any iterator is requested.
 */
package com.qualara.ta.components.termlink;

import com.ibm.spss.textanalytics.AStar;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.FormAndType;
import com.qualara.ta.common.TATermLinkDataModel;
import com.qualara.ta.components.TermWithComps;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uses the output of MR Reducer to compute final version of Similarity Values and Inclusion and Generalize records
 */
public class ComputeTermLinkReducerRecords implements AnalyticComponent, RecordProducer {

	private Dictionary myDictionary = null;
	/**
	 * Set in init and handed to every TermWithComps built from an inclusion group.
	 */
	private TermNormalizer myTermNormalizer = null;

	/**
	 * Summed pair documents must reach this count for a co-occurrence record to be emitted; a
	 * value of exactly 2 also turns off the similarity cutoff in createCoocResult.
	 */
	private long myMinNbDocs = 0; // from parameters. Value = minNbDocs

	/**
	 * Generic-to-specific links for one inclusion group: term2specifics is the adjacency map, and
	 * specifics holds every term that appears as the target of some link.
	 */
	private class Trees {
		Map<TermWithComps, List<TermWithComps>> term2specifics = new HashMap<TermWithComps, List<TermWithComps>>();
		Set<TermWithComps> specifics = new HashSet<TermWithComps>();

		/**
		 * Appends without checking for duplicates, so the same link added twice appears twice in
		 * the generic's list.
		 */
		void addLink(TermWithComps generic, TermWithComps specific) {
			List<TermWithComps> specifics = term2specifics.get(generic);
			if (specifics == null) {
				specifics = new ArrayList<TermWithComps>();
				term2specifics.put(generic, specifics);
			}
			specifics.add(specific);

			this.specifics.add(specific);
		}

		List<TermWithComps> getSpecifics(TermWithComps currTerm) {
			List<TermWithComps> specifics = term2specifics.get(currTerm);
			return (specifics == null ? Collections.<TermWithComps> emptyList() : specifics);
		}

		/**
		 * A top is a generic that is never anyone's specific, i.e. a root of one of the trees.
		 */
		Set<TermWithComps> getTops() {
			Set<TermWithComps> tops = new HashSet<TermWithComps>();

			for (TermWithComps generic : term2specifics.keySet()) {
				if (!specifics.contains(generic)) {
					tops.add(generic);
				}
			}

			return tops;
		}

		/**
		 * Collects the specifics below generic at all depths by recursing through getSpecifics; a
		 * leaf yields an empty set.
		 */
		public Set<TermWithComps> getSpecificsR(TermWithComps generic) {
			Set<TermWithComps> specificsR = new HashSet<TermWithComps>();
			for (TermWithComps specific : getSpecifics(generic)) {
				specificsR.add(specific);
				specificsR.addAll(getSpecificsR(specific));
			}
			return specificsR;
		}
	}

	/**
	 * Output record in the layout returned by getField: kind, form_term1, type_term1, similarity,
	 * nbdocs_term1_2, form_term2, type_term2, type_a_term1, with unset fields left as empty
	 * strings or 0.
	 */
	public class LinkReducerRecord implements Record {
		String kind = "";
		String form_term1 = "";
		String type_term1 = "";
		String type_a_term1 = "";
		long similarity = 0;
		long nbdocs_term1_2 = 0;
		String form_term2 = "";
		String type_term2 = "";

		public LinkReducerRecord(String kind, String form_term1, String type_term1, long similarity, long nbdocs_term1_2, String form_term2, String type_term2) {
			this.kind = kind;
			this.form_term1 = form_term1;
			this.type_term1 = type_term1;
			this.similarity = similarity;
			this.nbdocs_term1_2 = nbdocs_term1_2;
			this.form_term2 = form_term2;
			this.type_term2 = type_term2;
		}

		/**
		 * Generalize layout: type_term1 carries the word-star value, type_a_term1 the char-star
		 * value, form_term2 the toString of the matching-term set (for example "[banking, bank
		 * account]", in the set's iteration order), and type_term2 the top term's type; similarity
		 * and nbdocs stay 0.
		 */
		public LinkReducerRecord(String generalTermForm, WStar generalTermStar, AStar charTermStar, Set<String> generalTermMatches, String type) {
			super();
			kind = "Generalize";

			this.form_term1 = generalTermForm;
			this.type_term1 = generalTermStar.toString();
			this.type_a_term1 = charTermStar.toString();;
			this.form_term2 = generalTermMatches.toString();
			this.type_term2 = type;
		}

		@Override
		public DataVal getField(int ifield) {
			// Index 3 and 4 are the numeric fields; any index outside 0..7 returns null.
			if (ifield == 0)
				return new StringVal(kind);
			else if (ifield == 1)
				return new StringVal(form_term1);
			else if (ifield == 2)
				return new StringVal(type_term1);
			else if (ifield == 3)
				return new IntVal(similarity);
			else if (ifield == 4)
				return new IntVal(nbdocs_term1_2);
			else if (ifield == 5)
				return new StringVal(form_term2);
			else if (ifield == 6)
				return new StringVal(type_term2);
			else if (ifield == 7)
				return new StringVal(type_a_term1);
			else
				return null;
		}

		@Override
		public int getNumFields() {
			return 8;
		}

		@Override
		public String toString() {
			// Generalize records print their star fields and omit the numeric fields, which they
			// never set.
			if (kind.equals("Generalize")) {
				return "LinkReducerRecord [generalTermForm=" + form_term1 + ", WordStar=" + type_term1 + ", AStar=" + type_a_term1 + ", generalTermMatches=" + form_term2 + ", type="
						+ type_term2 + "]";
			} else {
				return "LinkReducerRecord [form_term1=" + form_term1 + ", type_term1=" + type_term1 + ", similarity=" + similarity + ", nbdocs_term1_2=" + nbdocs_term1_2 + ", form_term2="
						+ form_term2 + ", type_term2=" + type_term2 + "]";
			}
		}
	}

	/**
	 * Carries the two results of generalizeAStarAndWStar back to the caller.
	 */
	private static class StarPair {
		AStar aStar;
		WStar wStar;

		StarPair(AStar aStar, WStar wStar) {
			this.aStar = aStar;
			this.wStar = wStar;
		}
	}

	private static final Logger log = LogManager.getLogger(ComputeTermLinkReducerRecords.class);

	public ComputeTermLinkReducerRecords() {
	}

	@Override
	public void cancel() {
	}

	private RecordChannel input;

	/**
	 * The traversable hands out exactly one channel: hasNext is true until the first next call.
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {
			boolean next = true;

			@Override
			public boolean hasNext() {
				return next;
			}

			@Override
			public RecordChannel next() {
				next = false;
				return new RecordChannel() {

					@Override
					public String getName() {
						return "CoocSimilarityRecord";
					}

					@Override
					public RecordIterator getRecordIterator() {
						return new RecordIterator() {

							// Opened when the iterator is created, so input must already have been
							// set by setInputData.
							RecordIterator it = input.getRecordIterator();

							Record actualRecord = null;
							// One-record pushback: the look-ahead record that starts the next
							// group is parked here so the next pass of hasNext reads it again
							// instead of losing it.
							Queue<Record> queue = new LinkedList<Record>();

							// Prepared by hasNext and returned by next when both result queues are
							// empty.
							Record CoocSimilarityResult = null;

							// Replaced each time an Inclusion group is processed, not appended to.
							Queue<Tuple2<FormAndType,FormAndType>> queueInclusionResults = new LinkedList<Tuple2<FormAndType,FormAndType>>(); 
							Queue<LinkReducerRecord> queueGeneralizeResults = new LinkedList<LinkReducerRecord>();

							private int nbtotalCoocPair = 0;
							private int nbtotalInclusion = 0;
							private int nbtotalGeneralize = 0;

							private long totalTimePureGeneralize = 0;

							// Drains pending inclusion pairs first, then generalize records, and
							// only then advances through the input; this order is the order of the
							// output stream.
							@Override
							public boolean hasNext() {
								if (hasNextInclusion()) {
									return true;
								}

								if (hasNextGeneralize()) {
									return true;
								}

								// Loops until some group yields output; records whose kind is
								// neither CoocPair nor Inclusion are read and dropped.
								while (true) {
								if (!queue.isEmpty()) {
									actualRecord = queue.poll();
								} else {
									if (it.hasNext()) {
										actualRecord = it.next();
									} else {
										// Logging the totals happens once, on the call that finds
										// input exhausted.
										showSummary();
										return false;
									}
								}

								String kind = ((StringVal) actualRecord.getField(0)).getVal();

								// Kinds are compared ignoring case; when a CoocPair run ends on an
								// Inclusion record without emitting, that look-ahead record is
								// still in actualRecord and is handled straight away.
								if (kind.equalsIgnoreCase("CoocPair")) {
									// Cooc Pair

									if (createCoocResult()) {
										return true;
									}

									if (createInclusionResult()) {
										return true;
									}
								} else if (kind.equalsIgnoreCase("Inclusion")) {
									// Inclusion Pair

									if (createInclusionResult()) {
										return true;
									}

									// A non-empty queue means a pushed-back record is waiting, so
									// the loop goes round to poll it; an empty queue here means
									// input ended, and createCoocResult then sees an empty kind
									// and returns false.
									if (queue.isEmpty() && createCoocResult()) {
										return true;
									}
								}

								}

							}

							// Consumes Inclusion groups until one produces at least one pair,
							// collecting each group's forms and types; an empty kind after the
							// loop's end leaves nothing to push back.
							private boolean createInclusionResult() {
								String key = "";
								String kind = ((StringVal) actualRecord.getField(0)).getVal();

								while (kind.equalsIgnoreCase("Inclusion")) {

									String oldKey = ((StringVal) actualRecord.getField(1)).getVal();
									key = oldKey;

									List<FormAndType> values = new ArrayList<FormAndType>();

									// Gathers every consecutive record with the same key; for keys
									// A, A, B the loop reads two values and stops with the B
									// record in actualRecord.
									while (oldKey.equals(key)) {
										String term = ((StringVal) actualRecord.getField(2)).getVal();
										String type = ((StringVal) actualRecord.getField(3)).getVal();
										values.add(new FormAndType(term,type));

										if (it.hasNext()) {
											actualRecord = it.next();
											kind = ((StringVal) actualRecord.getField(0)).getVal();
											oldKey = key;
											key = ((StringVal) actualRecord.getField(1)).getVal();
										} else {
											// Empty kind and key mark end of input, ending both
											// loops and suppressing the pushback.
											kind = "";
											key = "";
										}
									}

									// Also refreshes queueGeneralizeResults as a side effect, so
									// both queues describe the same group.
									queueInclusionResults = prepareOutputInclusionRecord(oldKey, values);

									if (!queueInclusionResults.isEmpty()) {
										// The record that ended this group starts the next one, so
										// it is pushed back before returning.
										if (!key.equals("")) {
											queue.add(actualRecord);
										}
										return true;
									}
								}

								if (!key.equals("")) {
									queue.add(actualRecord);
								}

								return false;

							} // createInclusionResult

							// Consumes CoocPair groups until one passes both thresholds, storing
							// it in CoocSimilarityResult; groups that fail are skipped silently.
							private boolean createCoocResult() {

								String key = "";
								String kind = ((StringVal) actualRecord.getField(0)).getVal();

								while (kind.equalsIgnoreCase("CoocPair")) {
									String oldKey = ((StringVal) actualRecord.getField(1)).getVal();
									key = oldKey;

									long nbdocs_term1_2 = 0;

									String form_term1 = ((StringVal) actualRecord.getField(2)).getVal();
									String form_term2 = ((StringVal) actualRecord.getField(3)).getVal();
									String type_term1 = ((StringVal) actualRecord.getField(4)).getVal();
									String type_term2 = ((StringVal) actualRecord.getField(5)).getVal();

									// The single-term document counts are read from the group's
									// first record only; later records of the group contribute
									// just their pair count.
									long nbdocs_term1 = ((IntVal) actualRecord.getField(7)).getVal();
									long nbdocs_term2 = ((IntVal) actualRecord.getField(8)).getVal();

									if (log.isEnabled(Level.DEBUG))
										log.debug("createCoocResult key=" + key + " term1=" + form_term1 + " term2=" + form_term2);

									// Retrieve value for specific key
									while (oldKey.equals(key)) {

										// Sums the pair count over every record of the group, e.g.
										// counts 2 and 1 give nbdocs_term1_2 = 3.
										nbdocs_term1_2 += ((IntVal) actualRecord.getField(6)).getVal();

										if (it.hasNext()) {
											actualRecord = it.next();
											kind = ((StringVal) actualRecord.getField(0)).getVal();
											oldKey = key;
											key = ((StringVal) actualRecord.getField(1)).getVal();
										} else {
											kind = "";
											key = "";
										}
									}

									// process actual key
									if (nbdocs_term1_2 >= myMinNbDocs) {
										// Similarity is pair squared over the product of the
										// single counts, scaled to a percentage: with 3, 5 and 6
										// it is 9/30 = 0.3, rounded to 30.
										float fsimilarity = ((float) nbdocs_term1_2 * nbdocs_term1_2) / (nbdocs_term1 * nbdocs_term2);
										int isimilarity = Math.round(fsimilarity * 100);

										// A similarity of 1 (e.g. 1*1/(10*10) = 0.01) is dropped
										// unless myMinNbDocs is exactly 2.
										if (myMinNbDocs == 2 || isimilarity >= 2) {
											CoocSimilarityResult = new LinkReducerRecord("Coocurrence", form_term1, type_term1, isimilarity, nbdocs_term1_2, form_term2, type_term2);
											nbtotalCoocPair++;

											if (!key.equals("")) {
												queue.add(actualRecord);
											}

											return true;
										} else {
											if (log.isEnabled(Level.DEBUG))
												log.debug("Cooc Link skipped by COOC_SIMILARITY_THRESHOLD " + form_term1 + "/" + form_term2 + " similarity=" + "((float)" + nbdocs_term1_2 + "*"
														+ nbdocs_term1_2 + ") / (" + nbdocs_term1 + "*" + nbdocs_term2 + ")=" + isimilarity);
										}
									}
								} // while
								return false;

							} // createCoocResult

							private void showSummary() {
								if (log.isEnabled(Level.INFO))
									log.info("Total Cooc Pair records generated by Reducer: " + nbtotalCoocPair);

								if (log.isEnabled(Level.INFO))
									log.info("Total Inclusion records generated by Reducer: " + nbtotalInclusion);

								if (log.isEnabled(Level.INFO))
									log.info("Total Generalize records generated by Reducer: " + nbtotalGeneralize);

								if (log.isEnabled(Level.INFO))
									log.info("Total time to compute Generalize records: " + TimeUtil.getElapsedTime(totalTimePureGeneralize));
							} // showSummary

							// Returns whatever the last hasNext call prepared, so each call must
							// follow a hasNext that returned true.
							@Override
							public Record next() {
								if (hasNextInclusion()) {
									return getNextInclusion();
								}

								if (hasNextGeneralize()) {
									return getNextGeneralize();
								}

								return CoocSimilarityResult;
							}

							private boolean hasNextInclusion() {
								return !queueInclusionResults.isEmpty();
							}

							// The first tuple element becomes term1 (the generic) and the second
							// term2 (the specific), both with zero numeric fields.
							private Record getNextInclusion() {

								Tuple2<FormAndType,FormAndType> inclusion = queueInclusionResults.poll();

								nbtotalInclusion++;

								return new LinkReducerRecord("Inclusion",inclusion._1().getForm(), inclusion._1().getType(), 0, 0, inclusion._2().getForm(), inclusion._2().getType());
							}

							/**
							 * Prepare Inclusion and Generalize Records
							 * 
							 * @param oldKey
							 * @param values
							 */
							private Queue<Tuple2<FormAndType,FormAndType>> prepareOutputInclusionRecord(String oldKey, List<FormAndType> values) {

								// Always true, so terms are split by type and only terms of the
								// same type are ever linked; the allTerms path is not taken.
								boolean enforceTypeIdentity = true;

								Queue<Tuple2<FormAndType,FormAndType>> results = new LinkedList<Tuple2<FormAndType,FormAndType>>();

								List<TermWithComps> allTerms = new ArrayList<TermWithComps>(values.size());
								Map<String, List<TermWithComps>> type2terms = new HashMap<String, List<TermWithComps>>();

								for (FormAndType formAndType : values) {

									String termForm = formAndType.getForm();

									String typeName = formAndType.getType();
									// Null or empty types share the bucket "Unknown".
									if (typeName == null || typeName.isEmpty()) {
										typeName = "Unknown";
									}

									TermWithComps term = new TermWithComps(termForm, typeName, myTermNormalizer);

									if (enforceTypeIdentity) {
										List<TermWithComps> termList = type2terms.get(typeName);
										if (termList == null) {
											termList = new ArrayList<TermWithComps>();
											type2terms.put(typeName, termList);
										}
										termList.add(term);
									} else {
										allTerms.add(term);
									}
								}

								Trees genSpecTrees = new Trees();

								if (enforceTypeIdentity) {
									for (String type : type2terms.keySet()) {
										linkTerms(type2terms.get(type), genSpecTrees, results);
									}
								} else {
									linkTerms(allTerms, genSpecTrees, results);
								}

								// Treat Result for Generalize

								queueGeneralizeResults = prepareOutputGeneralizeRecord_v2(genSpecTrees);

								// Generalize records were stored in queueGeneralizeResults above;
								// only inclusion pairs are returned.
								return results;
							} // prepareOutputInclusionRecord	

							// Links each specific term to the nearest earlier terms it includes,
							// adding a pair to results and an edge to the trees each time; the
							// list passed in is sorted and shrunk in place.
							private void linkTerms(List<TermWithComps> terms, Trees genSpecTrees, Queue<Tuple2<FormAndType,FormAndType>> results) {
								// Generics are searched only among terms before position i, so the
								// sort fixes which terms can be generic to which.
								Collections.sort(terms, TermWithComps.BY_ASCENDING_NB_COMPS);

								for (int i = 1; i < terms.size(); i++) {
									TermWithComps specTerm = terms.get(i);
									int speNbComps = specTerm.getNbComps();
									Set<TermWithComps> includers = new HashSet<TermWithComps>();
									boolean removeSpec = false;

									// Scanning back from i-1 meets the nearest candidates first,
									// so they are recorded in includers before farther ones are
									// tested.
									for (int j = i - 1; j >= 0; j--) {
										TermWithComps genTerm = terms.get(j);
										int genNbComps = genTerm.getNbComps();

										if (specTerm.includes(genTerm)) {
											FormAndType gen = new FormAndType(genTerm.getForm(), genTerm.getType());
											FormAndType spec = new FormAndType(specTerm.getForm(), specTerm.getType());
											// Equal component counts link the pair and mark the
											// specific term for removal, so it never serves as a
											// generic for later terms.
											if (genNbComps == speNbComps) {
												results.add(new Tuple2<FormAndType,FormAndType>(gen, spec));
												genSpecTrees.addLink(genTerm, specTerm);
												includers.add(genTerm);
												removeSpec = true;
											} else if (genNbComps < speNbComps) {
												// A shorter generic that an already-linked includer
												// includes is skipped, so only the nearest level is
												// linked and no transitive pair is emitted.
												boolean included = false;
												for (TermWithComps includer : includers) {
													if (includer.includes(genTerm)) {
														included = true;
														break;
													}
												}
												if (!included) {
													results.add(new Tuple2<FormAndType,FormAndType>(gen, spec));
													genSpecTrees.addLink(genTerm, specTerm);
													includers.add(genTerm);
												}
											} else if (genNbComps < speNbComps) {
												FormAndType genT = new FormAndType(genTerm.getForm(), genTerm.getType());
												FormAndType specT = new FormAndType(specTerm.getForm(), specTerm.getType());
												results.add(new Tuple2<FormAndType,FormAndType>(genT, specT));
												boolean included = false;
												for (TermWithComps includer : includers) {
													if (includer.includes(genTerm)) {
														included = true;
														break;
													}
												}
												if (!included) {
													genSpecTrees.addLink(genTerm, specTerm);
													includers.add(genTerm);
												}
											}
										}
									}
									// Removing shifts later terms down one place, so i is stepped
									// back to avoid skipping the next term.
									if (removeSpec) {
										terms.remove(i);
										i--;
									}
								}
							} // linkTerms
							

							private boolean hasNextGeneralize() {
								return !queueGeneralizeResults.isEmpty();
							}

							private Record getNextGeneralize() {

								LinkReducerRecord rec = queueGeneralizeResults.poll();

								nbtotalGeneralize++;

								return rec;
							} // getNextGeneralize

							/**
							 * Create records for Generalize value (from Trees)
							 * 
							 * @param trees
							 * @return Queue<LinkReducerRecord> of Generalize records
							 */
							private Queue<LinkReducerRecord> prepareOutputGeneralizeRecord_v2(Trees trees) {

								// One generalize record at most per tree root.
								Queue<LinkReducerRecord> lrecords = new LinkedList<LinkReducerRecord>();

								for (TermWithComps topTerm : trees.getTops()) {

									Set<String> notGeneralizable = new HashSet<String>();
									// The root's whole subtree, which generalizeAStarAndWStar
									// compares against the root's form.
									Set<TermWithComps> specificsR = trees.getSpecificsR(topTerm);

									StarPair pair = generalizeAStarAndWStar(specificsR, topTerm.getForm(), notGeneralizable);
									AStar aStar = pair.aStar;
									WStar wStar = pair.wStar;
									// Roots where no specific adds text on either side produce no
									// record.
									if (wStar == WStar.NEITHER && aStar == AStar.NEITHER) {
										continue;
									} else {

										Set<String> matchingTerms = new HashSet<String>();

										for (TermWithComps specificR : specificsR) {
											matchingTerms.add(specificR.getForm());
										}

										matchingTerms.add(topTerm.getForm());

										// The matching set holds the root plus its specifics,
										// minus forms that the star computation could not
										// generalize.
										matchingTerms.removeAll(notGeneralizable);

										// The wrapped form is only used in the debug log below;
										// the record stores the stars and the unwrapped root form.
										String aStarredTerm = AStar.wrap(aStar, topTerm.getForm());
										String generalizedTerm = WStar.wrap(wStar, aStarredTerm);

										if (log.isEnabled(Level.DEBUG))
											log.debug(topTerm + " -GENERALIZES_TO-> " + generalizedTerm);
										
										lrecords.add(new LinkReducerRecord(topTerm.getForm(), wStar, aStar, matchingTerms, topTerm.getType()));

									}
								}

								return lrecords;
							} // prepareOutputGeneralizeRecord_v2

							/**
							 * Main Process to compute A* and W*
							 * 
							 * @param specificsR
							 * @param topTerm
							 * @param notGeneralized (Set<String>)
							 * @return a StarPair with AStar and WStar info
							 */
							StarPair generalizeAStarAndWStar(Set<TermWithComps> specificsR, String topTerm, Set<String> notGeneralized) {
								// Folds each specific's star kinds into a running value that only
								// grows toward BOTH, adding forms that contribute nothing to
								// notGeneralized.
								AStar currAStar = AStar.NEITHER;
								WStar currWStar = WStar.NEITHER;
								for (TermWithComps specTerm : specificsR) {
									String specTermForm = specTerm.getForm();
									AStar newAStar = AStar.NEITHER;
									WStar newWStar = WStar.NEITHER;
									if (specTerm.equals(topTerm)) {
										notGeneralized.add(specTermForm);
										continue;
									} else {
										// Locates the top form inside the specific's form by its
										// first occurrence; a form that does not contain it is not
										// generalizable.
										int idx = specTermForm.indexOf(topTerm);
										if (idx == -1) {
											notGeneralized.add(specTermForm);
											continue;
										} else {
											String suffix = specTermForm.substring(idx + topTerm.length());
											String prefix = specTermForm.substring(0, idx);
											// A prefix ending in a space means whole words were
											// added (word star); otherwise characters were glued
											// on (char star). For top "bank", "central bank" gives
											// word LEFT and "databank" gives char LEFT.
											if (!prefix.isEmpty()) {
												if (prefix.endsWith(" ")) {
													newWStar = WStar.LEFT;
												} else {
													newAStar = AStar.LEFT;
												}
											}

											// Suffixes follow the same rule and combine with the
											// prefix: "central bank account" gives word BOTH,
											// "investmentbank account" gives char LEFT plus word
											// RIGHT.
											if (!suffix.isEmpty()) {
												if (suffix.startsWith(" ")) {
													newWStar = (newWStar == WStar.LEFT ? WStar.BOTH : WStar.RIGHT);
												} else {
													newAStar = (newAStar == AStar.LEFT ? AStar.BOTH : AStar.RIGHT);
												}
											}
										}
									}
									// Merging: NEITHER takes the new value, LEFT with RIGHT
									// becomes BOTH, and BOTH is never lowered; in every other case
									// the new value replaces the running one.
									if (newAStar != AStar.NEITHER && currAStar != AStar.BOTH) {
										if (currAStar == AStar.NEITHER) {
											currAStar = newAStar;
										} else if (currAStar == AStar.LEFT && newAStar == AStar.RIGHT) {
											currAStar = AStar.BOTH;
										} else if (currAStar == AStar.RIGHT && newAStar == AStar.LEFT) {
											currAStar = AStar.BOTH;
										} else {
											currAStar = newAStar;
										}
									}

									if (newWStar != WStar.NEITHER && currWStar != WStar.BOTH) {
										if (currWStar == WStar.NEITHER) {
											currWStar = newWStar;
										} else if (currWStar == WStar.LEFT && newWStar == WStar.RIGHT) {
											currWStar = WStar.BOTH;
										} else if (currWStar == WStar.RIGHT && newWStar == WStar.LEFT) {
											currWStar = WStar.BOTH;
										} else {
											currWStar = newWStar;
										}
									}
									// Reached only when prefix and suffix are both empty, i.e. the
									// specific form is exactly the top form.
									if (newAStar == AStar.NEITHER && newWStar == WStar.NEITHER) {
										notGeneralized.add(specTermForm);
									}
								}

								return new StarPair(currAStar, currWStar);
							}

							@Override
							public float getProgress() {
								return it.getProgress();
							}
						};
					}

					@Override
					public DataModel getDataModel() {
						return TATermLinkDataModel.getDataModel();
					}
				};
			}
		};
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {
			@Override
			public String getDescription() {
				return "Compute Link pairs (for TA Link MR job)";
			}

			@Override
			public String getVendor() {
				return "IBM";
			}

			@Override
			public String getCopyright() {
				return "Copyright IBM Corp. 2014";
			}

			@Override
			public String getVersion() {
				return "0.1";
			}

			@Override
			public Parameters getSupportedParameters() {
				// No parameter list is declared, though init still reads minNbDocs when it is
				// supplied.
				return null;
			}

			@Override
			public String getComponentId() {
				return "computeTermLinkReducerRecords";
			}

			@Override
			public String getModuleId() {
				return "tadirector";
			}
		};
	}

	/**
	 * Reads the normalizer, dictionary and threshold that the iterators use; must run before
	 * iteration.
	 */
	@Override
	public void init(ComponentContext context, Parameters parameters) {

		if (log.isEnabled(Level.DEBUG))
			log.debug("* ComputeCoocSimilarity initialisation");

		if (log.isEnabled(Level.DEBUG))
			log.debug(parameters.toString());

		myDictionary = context.getProperties().getAs("spssTextDictionary", Dictionary.class);
		myTermNormalizer = context.getProperties().getAs("spssTextTermNormalizer", TermNormalizer.class);

		myMinNbDocs = getMinNbDocs(parameters);

		if (log.isEnabled(Level.INFO))
			log.info("Compute TermLink Reducer: MinNbDocs for Cooc = " + myMinNbDocs);

	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	/**
	 * Keeps the first channel left after custom channels are filtered out and ignores any others;
	 * input stays unset if none remain.
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);

		if (it.hasNext()) {
			input = it.next();
		}
	}

	/**
	 * Read minNbDocs param; 0 when the parameter is absent
	 * 
	 * @param parameters
	 */
	private long getMinNbDocs(Parameters parameters) {
		long minNbDocs;
		Parameter pminbdocs = parameters.getParameter("minNbDocs");
		// When the parameter is absent the threshold is 0, so every group passes the pair-count
		// test.
		if (pminbdocs != null) {
			minNbDocs = ((IntParamValue) pminbdocs.getValueAs(IntParamValue.class)).getValue();
		} else {
			minNbDocs = 0;
		}
		return minNbDocs;
	}
} // end class
