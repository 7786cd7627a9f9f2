/*
 * Collapses a stream of extraction records into one record per run of consecutive records that
 * share the same kind and concept, summing their occurrence counts, and then appends extra
 * normalization records gathered along the way. init must run first to fetch a non-linguistic
 * normalizer and a concept typing applier from the context properties, and setInputData to pick
 * the input channel, before the single output channel is iterated. Its iterator reads one record
 * ahead and parks that lookahead in a queue, so it only groups runs that arrive adjacent in the
 * input. Once the input and the queue are empty, it emits the NONLINGNORMALIZED records collected
 * in a map keyed by concept.
 */
package com.qualara.ta.components.extraction;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.extractor.NonLingNormalizer;
import com.ibm.spss.textanalytics.extractor.NonLingNormalizerException;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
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
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TAProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reduce function in a Map Reduce job.
 * <p>
 * Sums the occurrences of consecutive extracted records sharing the same kind and concept.
 */
public class ComputeSum implements AnalyticComponent, RecordProducer {
	private static final Logger log = Logger.getLogger(ComputeSum.class);
	/**
	 * The one channel picked in setInputData; if none was found it stays null.
	 */
	private RecordChannel input;
	private NonLingNormalizer myNonLingNormalizer = null;
	private ConceptTypingApplier myConceptTypingApplier = null;

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {

		// Yields exactly one channel: the flag is cleared on the first next call, so hasNext is
		// true only once.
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
					public String getName() {
						return "XtrRecord";
					}

					@Override
					public RecordIterator getRecordIterator() {
						return new RecordIterator() {
							RecordIterator it = input.getRecordIterator();
							// Holds at most one record: the lookahead read past the end of a run,
							// which begins the next run.
							Queue<Record> queue = new LinkedList<Record>();
							String lang = null;
							String type = null;
							String lead = null;
							String substitued = null;
							String inflected = null;
							Record r = null;
							String kind = null;
							String concept = null;
							// Keyed by concept, so each concept gets at most one normalization
							// record however many runs it has; HashMap makes their output order
							// unspecified.
							Map<String, Record> mapNonLingNormalized = new HashMap<String, Record>();
							Iterator<Record> nonLingNormalizedIterator = null;
							private long cumulTyping=0;
							
							@Override
							public boolean hasNext() {
								// An empty queue with an exhausted input means every grouped
								// record has been returned, so the iterator switches to the
								// normalization map, creating its iterator on the first call.
								if (queue.isEmpty() && !it.hasNext()) {
									if (nonLingNormalizedIterator != null
											&& nonLingNormalizedIterator
													.hasNext()) {
										return true;
									} else if (nonLingNormalizedIterator == null
											&& !mapNonLingNormalized.isEmpty()) {
										nonLingNormalizedIterator = mapNonLingNormalized
												.values().iterator();
										return true;
									} else {
										if (log.isEnabledFor(Level.INFO)) {
											log.info("total time for typing="
													+ TimeUtil.getElapsedTime(cumulTyping));
										}
										return false;
									}

								} else {
									return true;
								}
							}

							@Override
							public Record next() {
								// Once the map iterator exists, every later call drains it and the
								// grouping code below is skipped.
								if (nonLingNormalizedIterator != null) {
									return nonLingNormalizedIterator.next();
								}

								// Takes the lookahead left by the previous call if there is one;
								// otherwise reads a new record from the input.
								if (queue.isEmpty()) {
									r = it.next();
								} else {
									r = queue.poll();
								}

								kind = (((StringVal) r.getField(0))
										.getVal());
								concept = (((StringVal) r.getField(1))
										.getVal());

								// non-CONCEPT records keep the language and forms of the previous record
								if (kind.equals("CONCEPT")) {
									lang = ((StringVal) r.getField(4)).getVal();
									type = ((StringVal) r.getField(6)).getVal();
									lead = ((StringVal) r.getField(7)).getVal();
									substitued = ((StringVal) r.getField(8))
											.getVal();
									inflected = ((StringVal) r.getField(9))
											.getVal();
								} else {
									type = "";
								}

								String newKind = "";
								String newConcept = "";
								boolean isConcept = false;
								long sumNbOccs = 0;
								String docids = "";
								// Example: CONCEPT "a" with count 2 and docid d1, CONCEPT "a" with
								// count 3 and docid d2, then WORD "a". The loop sums 2+3=5, builds
								// docids "d1,d2", stops when it reads the WORD record, and queues
								// that record for the next call.
								do {
									if (kind.equals("CONCEPT")) {
										sumNbOccs += ((IntVal) r.getField(5))
												.getVal();
										if (!docids.isEmpty()) {
											docids += ",";
										}
										docids += ((StringVal) r.getField(10))
												.getVal();
									} else if (kind.equals("WORD")) {
										//need to return if this word corresponds to a concept or not
										sumNbOccs += ((IntVal) r.getField(2))
												.getVal();
										// ORed across the run, so the output flag is 1 if any WORD
										// record in the run has field 3 equal to 1.
										isConcept =  isConcept || (((IntVal) r.getField(3))
												.getVal() == 1);
									}

									if (it.hasNext()) {
										r = it.next();
										newKind = ((StringVal) r.getField(0))
												.getVal();
										newConcept = ((StringVal) r.getField(1))
												.getVal();

										// The type comes from the first record of the run, then
										// from each later record whose type is not "Unknown", so
										// the last such type in the run wins.
										if (kind.equals("CONCEPT") && newKind.equals("CONCEPT")) {
											if (newConcept.equals(concept)) {
												String newType = ((StringVal) r
														.getField(6)).getVal();
												// We avoid to override type
												// name when it is declared Unknown
												if (!"Unknown".equals(newType)) {
													type = newType;
												}
											}

										}
									} else {
										// With the input exhausted, the empty kind ends the loop,
										// and nothing is queued below.
										newKind = "";
										newConcept = "";
									}

								} while (kind.equals(newKind)
										&& concept.equals(newConcept));

								//we need to add the last we read, because if we are in a new record, we don't
								//want to loose it.
								if (!newKind.isEmpty()) {
									// The record read last differs from the current run, so it is
									// kept as the start of the next run instead of being lost.
									queue.add(r);
								}

								// This check runs before typing below, so it sees the type from
								// the input (or the empty type of non-CONCEPT records), not a type
								// assigned by typeConcept.
								if (TAProperties.setTypeNamesNonLingToNormalize
										.contains(type)
										&& !mapNonLingNormalized
												.containsKey(concept)) {
									Record recordNonLingNormalized = createRecordNonLingNormalized(
											concept, type, lang);
									if (recordNonLingNormalized != null) {
										mapNonLingNormalized.put(concept,
												recordNonLingNormalized);
									}
								}

								// Concepts arriving as "NotTyped" are typed here; the time spent
								// is added to cumulTyping, which hasNext logs when the stream
								// ends.
								if (kind.startsWith("CONCEPT")
										&& type.equals("NotTyped")) {
									Date date = new Date();
									type = myConceptTypingApplier
											.typeConcept(concept);
									cumulTyping += TimeUtil
											.getElapsedDuration(date);
								}

								//some statements (fxxx ...) for the inner class after use.
								final String fkind = kind;
								final String fconcept = concept;
								final String flang = lang;
								final long fsumNbOccs = sumNbOccs;
								final String ftype = type;
								final String flead = lead;
								final String fsubstitued = substitued;
								final String finflected = inflected;
								final String fdocids = docids;
								final boolean fisConcept = isConcept;
								//return the record we just formatted
								if (kind.startsWith("CONCEPT")) {
									// CONCEPT output keeps the 11-field input layout, with -1 at
									// positions 2 and 3, the summed count at 5 and the
									// comma-joined document ids at 10; values are built fresh on
									// each getField call.
									return new Record() {
										@Override
										public DataVal getField(int pos) {
											if (pos == 0) {
												return new StringVal(fkind);
											} else if (pos == 1) {
												return new StringVal(fconcept);
											} else if (pos == 2) {
												return new IntVal(-1);
											} else if (pos == 3) {
												return new IntVal(-1);
											} else if (pos == 4) {
												return new StringVal(flang);
											} else if (pos == 5) {
												return new IntVal(fsumNbOccs); // return concept nb occurrences
											} else if (pos == 6) {
												return new StringVal(ftype);
											} else if (pos == 7) {
												return new StringVal(flead);
											} else if (pos == 8) {
												return new StringVal(
														fsubstitued);
											} else if (pos == 9) {
												return new StringVal(
														finflected);
											} else if (pos == 10) {
												return new StringVal(fdocids);
											}

											return null;
										}

										@Override
										public int getNumFields() {
											return 11;
										}
									};
								} else {
									// Every kind other than CONCEPT gets this 4-field layout, and
									// any position past 3 returns null.
									return new Record() {
										@Override
										public DataVal getField(int pos) {
											if (pos == 0) {
												return new StringVal(fkind);
											} else if (pos == 1) {
												return new StringVal(fconcept);
											} else if (pos == 2) {
												return new IntVal(fsumNbOccs); // returns word occurrences
											} else if (pos == 3) {
												return fisConcept?new IntVal(1):new IntVal(0); // returns if a word is a concept
											}

											return null;
										}

										@Override
										public int getNumFields() {
											return 4;
										}
									};
								}

							}

							@Override
							public float getProgress() {
								// Delegates to the input, so emitting the trailing normalization
								// records does not move the reported progress.
								return it.getProgress();
							}
						};
					}

					@Override
					public DataModel getDataModel() {
						// Declares the 11-field CONCEPT layout; WORD records reuse positions 2 and
						// 3, named OffsetBegin and OffsetEnd here, for their summed count and
						// concept flag.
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
												name = "concept";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "OffsetBegin";
												storage = Storage.INT;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "OffsetEnd";
												storage = Storage.INT;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "Lang";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "NbOccs";
												storage = Storage.INT;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "TypeName";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "Lead";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "FullySubstituted";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "Inflected";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "Docids";
												storage = Storage.STRING;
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
		// Identifies the component as "computesum" in module "tadirector" and declares no
		// supported parameters.
		return new ComponentDescriptor() {
			@Override
			public String getDescription() {
				return "ComputeSum reduce function";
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
				return "computesum";
			}

			@Override
			public String getModuleId() {
				return "tadirector";
			}

		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		if(log.isEnabledFor(Level.INFO)){
			log.info("ComputeSum initialisation : "+parameters.toString());
		}
		// Both helpers come from the context properties; createRecordNonLingNormalized copes with
		// a missing normalizer by falling back to the concept itself.
		myNonLingNormalizer = (NonLingNormalizer) context.getProperties()
				.getAs("spssTextNonLingNormalizer", NonLingNormalizer.class);
		myConceptTypingApplier = (ConceptTypingApplier) context
				.getProperties().getAs("spssConceptTypingApplier",
						ConceptTypingApplier.class);
	}

	/**
	 * Containers are not used; only record data is read.
	 */
	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom record channels are filtered out and only the first remaining channel is kept; if
		// none remain, input is left unset.
		Traversable<RecordChannel> it = AFUtils
				.filterOutCustomRecordChannels(inputData);
		if (it.hasNext()) {
			input = it.next();
		}
	}

	@Override
	public void release() {
		// Only logs; the component holds no resources to free.
		if(log.isEnabledFor(Level.INFO)){
			log.info("Extraction MR job: ComputeSum completed");
		}
	}

	/**
	 * Does nothing; iteration is not interrupted here.
	 */
	@Override
	public void cancel() {
	}

	/**
	 * Returns a NONLINGNORMALIZED record of concept, normalized form and lang only when
	 * normalization changes the concept; no normalizer, a normalizer exception, or an unchanged
	 * result all give null, and hasNext then stores nothing for that concept.
	 */
	private Record createRecordNonLingNormalized(final String concept,
			String typeName, String lang) {
		String normalized;
		if (myNonLingNormalizer != null) {
			try {
				// lang is turned into a Language constant by name, so it must match one of that
				// enum's constant names.
				normalized = myNonLingNormalizer.normalizeNonLing(concept,
						typeName, Language.valueOf(lang));
			} catch (NonLingNormalizerException e) {
				if(log.isEnabledFor(Level.WARN)){
					log.warn("error when normalizing non ling " + concept
						+ " with typeName=" + typeName);
				}
				
				// On failure the concept stands as its own normalized form, so the comparison
				// below returns null and nothing is emitted.
				normalized = concept;
			}
		} else {
			normalized = concept;
		}

		final String fnormalized = normalized;
		if (!normalized.equals(concept)) {
			// Fields are lang at 3 plus the original and normalized forms; any other position
			// returns null.
			return new Record() {
				@Override
				public DataVal getField(int pos) {
					if (pos == 0) {
						return new StringVal("NONLINGNORMALIZED");
					} else if (pos == 1) {
						return new StringVal(concept);
					} else if (pos == 2) {
						return new StringVal(fnormalized);
					} else if (pos == 3) {
						return new StringVal(lang);
					}

					return null;
				}

				@Override
				public int getNumFields() {
					return 4;
				}
			};
		} else {
			return null;
		}

	}
}
