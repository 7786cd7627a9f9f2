/*
 * Turns per-document concept lists into keyed co-occurrence records, and concept-component rows
 * into keyed inclusion records. The single channel's iterator pulls input records one at a time.
 * For each ConceptsAndNbDocsListPerDocRecord row it walks every unordered pair of positions and
 * tallies each sorted concept pair in an LRU cache. A pair is emitted only when the cache evicts
 * it, or when input ends and the cache is drained. hasNext does the lookahead and leaves the
 * pending item in iterator or channel fields, so next must follow a true hasNext. init must run
 * first so the document threshold is set.
 */
package com.qualara.ta.components.termlink;

import com.ibm.spss.textanalytics.utils.LRUCache;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process to write the mapper records for the term links MR job
 */

public class ComputeTermLinkMapperRecords implements AnalyticComponent, RecordProducer {
	private static final Logger log = LogManager.getLogger(ComputeTermLinkMapperRecords.class.getName());
	/**
	 * Source channel, set by setInputData to the first non-custom channel and read by every record
	 * iterator.
	 */
	private RecordChannel input = null;
	/**
	 * Threshold set in init: a pair is tallied only if the smaller of its two per-concept document
	 * counts is at least this value.
	 */
	private long myMinNbDocs = 0 ;
	/**
	 * Set in init and read by release to log the total run time.
	 */
	private Date date=null;
	
	/**
	 * Running tally for one sorted concept pair. nbDocCooc counts the rows in which the pair was
	 * seen since it entered the cache. The two per-term counts and types come from the row that
	 * created the entry and are never updated afterwards.
	 */
	private static class CoocInfo {
		int nbDocCooc;
		int nbDocTerm1;
		int nbDocTerm2;
		String concept1, typeName1;
		String concept2, typeName2;
		CoocInfo(int nbDocCooc, String concept1, String typeName1, String concept2, String typeName2, int nbDocTerm1, int nbDocTerm2) {
			this.nbDocCooc = nbDocCooc;
			this.concept1 = concept1;
			this.typeName1 = typeName1;
			this.concept2 = concept2;
			this.typeName2 = typeName2;
			this.nbDocTerm1 = nbDocTerm1;
			this.nbDocTerm2 = nbDocTerm2;
		}
	}

	private Set<String> excludedTypePairs = new HashSet<String>();
	
	private int MAX_POSES_BETWEEN_COOCS = 100;
	/**
	 * Capacity of each iterator's pair cache. Once it is exceeded the eldest pair is emitted
	 * early, so a pair seen again afterwards starts a fresh tally and can appear in several output
	 * records with partial counts.
	 */
	private static int MAX_CACHE_SIZE = 300000;
	
	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {

		// Yields exactly one channel; the flag drops on the first call to next.
		return new Traversable<RecordChannel>() {
			boolean next = true;

			public boolean hasNext() {
				return next;
			}

			public RecordChannel next() {
				next = false;
				return new RecordChannel() {
					// Counters and row and inclusion cursors live in the channel, so they are
					// shared by every iterator it hands out; the counters feed only the
					// end-of-input log.
					long nbtotalCoocPair = 0;
					long nbtotalInclusion = 0;
					long nbtotalGeneralize = 0;
					long nbTotalCoocWithDocHigherThanOne = 0;
					
					String[] coocTabConcepts = null;
					String[] coocTabTypes = null;
					Integer[] coocTabNbDocs = null;
					// coocPos1 and coocPos2 index the last pair visited in the current row; -1
					// means no document row has been read yet.
					int coocPos1 = -1;
					int coocPos2 = -1;
				
					String[] inclusionComps = null;
					String inclusionTerm = null;
					String inclusionType = null;
					// Index of the last component emitted for the current inclusion row; -1 before
					// the first one.
					int inclusionPos = -1;
					
					
					
					public String getName() {
						return "CoocPairRecord";
					}

					public RecordIterator getRecordIterator() {
						return new RecordIterator() {
							RecordIterator it = input.getRecordIterator();
							Record actualRecord = null;
							
							// Maps each sorted pair key to its tally. cacheCoocEntry holds the
							// single entry waiting to be returned by next, and cacheIterator walks
							// the remaining entries once input is exhausted.
							private LRUCache<String, CoocInfo> coocPairCache = new LRUCache<String, CoocInfo>(MAX_CACHE_SIZE);
							Map.Entry<String, CoocInfo> cacheCoocEntry = null;
							Iterator<Map.Entry<String, CoocInfo>> cacheIterator = null;
							
							// Ensures the final drain of the cache is started only once.
							boolean bcacheFlushed = false;
							boolean firstTime = true;
							
							int cumulCoocReadInput = 0;
							int cumulCoocCompute = 0;
							int cumulCoocOutputRecord = 0;
							
							public boolean hasNext() {
								// An empty input returns false at once, skipping both the drain
								// and the summary log.
								if (firstTime && !it.hasNext()) {
									return false;
								}
								firstTime = false;
								Date date = new Date();
								// Resume the current row first, since an earlier call may have
								// stopped mid-row after an eviction.
								boolean ret = hasNextCoocPairInCurrentDoc();
								cumulCoocCompute += TimeUtil.getElapsedDuration(date);
								if (ret) {
									return true;
								}
								
								// Look for inclusions
								if (hasNextInclusion()) {
									return true;
								}
								
								// look in the next records
								while(it.hasNext()) {
									actualRecord = (Record) it.next();
									String kind = ((StringVal) actualRecord.getField(0)).getVal();

									// Any other kind is handed to next unchanged through
									// actualRecord. next turns inclusion rows into records and
									// returns null for anything else.
									if (!(kind.equalsIgnoreCase("ConceptsAndNbDocsListPerDocRecord"))) {
										return true;
									}
									date = new Date();

									((StringVal) actualRecord.getField(1)).getVal();
									((IntVal) actualRecord.getField(2)).getVal();

									// extract the concepts from the row (stored in one cell)
									String sConcepts = ((StringVal) actualRecord.getField(3)).getVal();
									// Concepts, types and counts are parallel tab-separated lists,
									// so index i in each refers to the same concept.
									coocTabConcepts = sConcepts.split("\t");

									// extract the types from the row (stored in one cell)
									String sTypes = ((StringVal) actualRecord.getField(4)).getVal();
									coocTabTypes = sTypes.split("\t");

									// extract the NbDocs from the row (stored in one cell)
									String sNbDocs = ((StringVal) actualRecord.getField(5)).getVal();
									String[] coocTabNbDocsString = sNbDocs.split("\t");
									coocTabNbDocs = new Integer[coocTabNbDocsString.length];
									for (int i = 0; i < coocTabNbDocsString.length; i++) {
										// A non-numeric count throws NumberFormatException here.
										coocTabNbDocs[i] = Integer.parseInt(coocTabNbDocsString[i]);
									}

									// Setting both positions to 0 makes the first advance produce
									// pair (0,1).
									coocPos1 = 0;
									coocPos2 = coocPos1;

									cumulCoocReadInput += TimeUtil.getElapsedDuration(date);
									date = new Date();
									ret = hasNextCoocPairInCurrentDoc();
									cumulCoocCompute += TimeUtil.getElapsedDuration(date);
									if (ret) {
										return true;
									}
								}	// end While
							
								// Could not find new pair; it may be due because we already have items in the cache
								// then we return true, because it is likely that getNextCoocPair will go in the while
								// just to get the ones in the cache, even if the call to hasNextCoocPairInCurrentDoc
								// will return false !!!
								if (cacheIterator != null && cacheIterator.hasNext()) {
									cacheCoocEntry = cacheIterator.next();
									return true;
								}
								// When input first runs dry, start draining every entry still in
								// the cache, one per later call to next.
								if (!bcacheFlushed) {
									cacheIterator = coocPairCache.entrySet().iterator();
									bcacheFlushed = true;
									if (cacheIterator.hasNext()) {
										cacheCoocEntry = cacheIterator.next();
										return true;
									}
								}
								// Reached only after all input and all cache entries are consumed.
								if (log.isEnabled(Level.INFO)) {
									log.info("Total Cooc Pair records generated by Mapper: " + nbtotalCoocPair);
								}
								if (log.isEnabled(Level.INFO)) {
									log.info("Total Inclusion records generated by Mapper: " + nbtotalInclusion);
								}
								if (log.isEnabled(Level.INFO)) {
									log.info("Total Generalize records generated by Mapper: " + nbtotalGeneralize);
								}
								if (log.isEnabled(Level.INFO)) {
									log.info("Total Cooc records generated by Mapper with DocHigherThanOne: " + nbTotalCoocWithDocHigherThanOne);
								}
								if (log.isEnabled(Level.INFO)) {
									log.info("perf : cumulCoocReadInput=" + TimeUtil.getElapsedTime(cumulCoocReadInput));
								}
								if (log.isEnabled(Level.INFO)) {
									log.info("perf : cumulCoocCompute=" + TimeUtil.getElapsedTime(cumulCoocCompute));
								}
								if (log.isEnabled(Level.INFO)) {
									log.info("perf : cumulCoocOutputRecord=" + TimeUtil.getElapsedTime(cumulCoocOutputRecord));
								}
								return false;
							}

							public KeyedRecord next() {
								// Priority order: a pending cache entry first, then the remaining
								// components of the current inclusion row, then the row hasNext
								// left in actualRecord.
								if (cacheCoocEntry != null) {
									Date date = new Date();
									KeyedRecord rec = getNextCoocPair();
									cumulCoocOutputRecord += TimeUtil.getElapsedDuration(date);
									return rec;
								}

								if (hasNextInclusion()) {
									return getNextInclusion();
								}

								String kind = ((StringVal) actualRecord.getField(0)).getVal();
								
								if (kind.equalsIgnoreCase("ConceptsAndNormalizedComponentsRecord")) {
									inclusionTerm = ((StringVal) actualRecord.getField(1)).getVal();
									long nbcomps = ((IntVal) actualRecord.getField(2)).getVal();
									String lcomps = ((StringVal) actualRecord.getField(3)).getVal();
									inclusionType = ((StringVal) actualRecord.getField(4)).getVal();
									inclusionComps = new String[(int)nbcomps];
									// The tab split, not the count in field 2, decides how many
									// components are emitted. Resetting to -1 lets
									// getNextInclusion start at index 0.
									inclusionComps = lcomps.split("\t");
									inclusionPos = -1;
									return getNextInclusion();
								}
								
								// Any other kind yields a null record.
								return null;
							}

							@Override
							public float getProgress() {
								return it.getProgress();
							}

							private boolean hasNextCoocPairInCurrentDoc() {
								if (cacheCoocEntry != null) {
									return true; // we return true to reach the next() which will give this record (we cannot leave cacheCoocEntry not null when calling getNextCoocPair since
															// this record has already been counted in hasNextCoocPairInCurrentDoc)
								}
								// not on a line
								if (coocPos1 == -1) {
									return false;
								}
								String p1,p2,pType1,pType2;
								int pNbDocs1,pNbDocs2;
								// Advances pos2 along the row, then moves pos1 forward and
								// restarts pos2 just after it, so each unordered pair is visited
								// once. For three concepts the order is (0,1), (0,2), (1,2), and a
								// row with fewer than two concepts yields nothing. The loop stops
								// as soon as an eviction is pending and keeps its positions, so
								// the next call resumes there.
								while (cacheCoocEntry == null && ((coocPos2 + 1) < coocTabConcepts.length || (coocPos1 + 2) < coocTabConcepts.length)) {
									if ((coocPos2 + 1) < coocTabConcepts.length) {
										coocPos2++;
									}
									else if ((coocPos1 + 2) < coocTabConcepts.length) {
										coocPos1++;
										coocPos2 = coocPos1 + 1;
									}

									String form1 = coocTabConcepts[coocPos1];
									String form2 = coocTabConcepts[coocPos2];
									String typeName1 = coocTabTypes[coocPos1];
									String typeName2 = coocTabTypes[coocPos2];

									int nbDocs1 = coocTabNbDocs[coocPos1];
									int nbDocs2 = coocTabNbDocs[coocPos2];
									int minNbDocForPair = Math.min(nbDocs1, nbDocs2);
									// Skips pairs where either concept occurs in fewer than
									// myMinNbDocs documents.
									if (minNbDocForPair<myMinNbDocs) {
										continue;
									}
									
									// create the cooc key
									// - concept acts as key and is to be split into key1 and key2
									if (form1.compareTo(form2) < 0) {
										p1 = form1;
										p2 = form2;
										pType1 = typeName1;
										pType2 = typeName2;
										pNbDocs1 = nbDocs1;
										pNbDocs2 = nbDocs2;
									} else {
										p1 = form2;
										p2 = form1;
										pType1 = typeName2;
										pType2 = typeName1;
										pNbDocs1 = nbDocs2;
										pNbDocs2 = nbDocs1;
									}

									String pair = p1 + "_" + p2;
									//read entry from cache, if it exists add one if not it add to cache
									CoocInfo coocInfo = coocPairCache.get(pair);
									if (coocInfo == null) {
										coocInfo = new CoocInfo(1, p1, pType1, p2, pType2, pNbDocs1, pNbDocs2);
										coocPairCache.put(pair, coocInfo);
										// A new pair may push out the eldest entry. A non-null
										// result here is taken as that evicted entry, which ends
										// the loop so it can be emitted.
										cacheCoocEntry = coocPairCache.getRemovedEldestEntry();
									} else {
										coocInfo.nbDocCooc += 1;
										coocPairCache.put(pair, coocInfo);
									}
								} // end  while {
							
								return cacheCoocEntry != null;
							}

							// Builds the output from the pending entry and then clears it, so the
							// next hasNext can resume the row or continue the drain.
							private KeyedRecord getNextCoocPair() {
								nbtotalCoocPair++;

								String pair = cacheCoocEntry.getKey();
								CoocInfo entry = cacheCoocEntry.getValue();
								String fpair = pair;
								int fnbDocCooc = entry.nbDocCooc;
								String fconcept1 = entry.concept1;
								String ftypeName1 = entry.typeName1;
								String fconcept2 = entry.concept2;
								String ftypeName2 = entry.typeName2;
								long fnbDocTerm1 = entry.nbDocTerm1;
								long fnbDocTerm2 = entry.nbDocTerm2;
								// Counts entries whose tally exceeds two; used only in the summary
								// log.
								if (fnbDocCooc>2) {
									nbTotalCoocWithDocHigherThanOne++;
								}
								// Keyed by the sorted pair string, so every record for the same
								// pair shares one key.
								KeyedRecord krec = new KeyedRecord(fpair, new TermLinkMapperRecordCooc(fnbDocCooc, fconcept1, fconcept2, ftypeName1, ftypeName2, fnbDocTerm1, fnbDocTerm2));
								cacheCoocEntry=null;
								return krec;
							}
						
							private boolean hasNextInclusion() {
								// True only while a row is in progress and components remain after
								// inclusionPos.
								if (inclusionPos>=0 && (inclusionPos+1)<inclusionComps.length) {
									return true;
								}
								return false;
							}
							
							private KeyedRecord getNextInclusion() {
								nbtotalInclusion++;
								inclusionPos++;

								// The key is the component prefixed with INCLUSION_, so every term
								// sharing a component shares a key.
								String skey="INCLUSION_"+inclusionComps[inclusionPos];
								return new KeyedRecord(skey, new TermLinkMapperRecordInclusion(inclusionComps[inclusionPos], inclusionTerm, inclusionType));
							}

						};
					}

					// Declares nine output columns: the kind, the pair key, both concepts, both
					// types, an integer occurrence count and the two document counts.
					public DataModel getDataModel() {
						return new DataModel() {
							{
								fields = new Fields() {
									{
										addField(new Field() {
											{
												name = "kind";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});
										addField(new Field() {
											{
												name = "concept_pair";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});
										addField(new Field() {
											{
												name = "concept_1";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});
										addField(new Field() {
											{
												name = "concept_2";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});
										addField(new Field() {
											{
												name = "type_1";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});
										addField(new Field() {
											{
												name = "type_2";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});
										addField(new Field() {
											{
												name = "NbOcc";
												storage = Storage.INT;
												measure = Measure.DISCRETE;
											}
										});
										addField(new Field() {
											{
												name = "NbDocs_1";
												storage = Storage.INT;
												measure = Measure.DISCRETE;
											}
										});
										addField(new Field() {
											{
												name = "NbDocs_2";
												storage = Storage.INT;
												measure = Measure.DISCRETE;
											}
										});
									}
								};
							}
						};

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
				return null;
			}

			@Override
			public String getComponentId() {
				return "computeTermLinkMapperRecords";
			}

			@Override
			public String getModuleId() {
				return "tadirector";
			}
		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// Start time for the run-time log written by release.
		date=new Date();
		if (log.isEnabled(Level.INFO)) {
			log.info("ComputeTermLinks intialisation");
		}
		if (log.isEnabled(Level.INFO)) {
			log.info(parameters.toString());
		}
		myMinNbDocs = getMinNbDocs(parameters);
		if (log.isEnabled(Level.INFO)) {
			log.info("Compute TermLink Mapper: MinNbDocs for Cooc = " + myMinNbDocs);
		}

	}

	@Override
	public void release() {
		if (log.isEnabled(Level.INFO)) {
			log.info("perf : Term Link mapper completed in " + TimeUtil.getElapsedTime(date));
		}
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Only the first channel left after filtering out custom channels is used; if none remain,
		// input stays null.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if (it.hasNext()) {
			input = it.next();
		}
	}
	
	/**
	 * Reads minNbDocs as a Long. When it is absent the threshold is 0, which filters out no pair
	 * with non-negative counts.
	 */
	private long getMinNbDocs(Parameters parameters) {
		Parameter pminbdocs = parameters.getParameter("minNbDocs");
		if (pminbdocs != null) {
			return (Long) pminbdocs.getValueAs(IntParamValue.class).getValue();
		}
		return 0;
	}

}
