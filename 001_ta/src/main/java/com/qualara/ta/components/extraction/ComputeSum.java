/*
 * Collapses a stream of extraction records into one record per run of consecutive rows that share
 * the same kind and concept, summing their occurrence counts. The single output channel wraps the
 * input channel chosen in setInputData. Its iterator reads one record ahead and keeps it in a
 * queue, so that record can start the next group. For CONCEPT rows it keeps the last type name
 * that is not "Unknown". When that type is in the configured NonLing set, it asks the normalizer
 * obtained in init for a normalized form and buffers one extra record per distinct concept,
 * emitted after the input is exhausted. init and setInputData must run before iteration, because
 * the iterator reads both the input field and the normalizer field.
 */
package com.qualara.ta.components.extraction;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.NonLingNormalizer;
import com.ibm.spss.textanalytics.extractor.NonLingNormalizerException;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reducer: 
 * 
 * 	- Groups consecutive records with the same Kind (Word, Concept) and concept, and sums their occurrences
 *  - Once all records are returned, returns the normalized records of the NonLing concepts found
 * 
 */
public class ComputeSum implements AnalyticComponent, RecordProducer {

	private static final Logger log = Logger.getLogger(ComputeSum.class);

	/**
	 * Must be set before getRecordIterator is called, because the output iterator takes its source
	 * iterator from this channel when it is created.
	 */
	private RecordChannel input;

	/**
	 * When this stays null, createRecordNonLingNormalized returns null for every concept, so no
	 * normalized records are ever emitted.
	 */
	private NonLingNormalizer myNonLingNormalizer = null;
	
	/**
	 * Yields exactly one channel: the flag is cleared on the first next(), so hasNext is true only
	 * once.
	 */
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
						return "XtrRecord";
					}
					
					@Override
					public RecordIterator getRecordIterator() {
						return new RecordIterator() {
							RecordIterator it = input.getRecordIterator();
							// Holds the record read ahead that starts the next group
							Queue<Record> queue = new LinkedList<Record>();
							// These carry over between groups: a WORD group resets only type, and
							// leaves lang, lead, substitued and inflected holding the values of
							// the last CONCEPT group.
							String lang=null, type=null;
							String lead=null, substitued=null, inflected=null;
							Record r = null;
							String kind=null, concept = null;
							
							// Keyed by concept, so each concept gets at most one normalized record
							// however many groups it appears in. HashMap order means these
							// trailing records come out in no defined order.
							Map<String, Record> mapNonLingNormalized = new HashMap<String, Record>();
							Iterator<Record> nonLingNormalizedIterator = null;
							
							@Override
							public boolean hasNext() {
								// Input is finished only when both the lookahead queue and the
								// source iterator are empty. Creating the map iterator here is
								// what switches next() into its second phase, so hasNext must be
								// called before next once the input runs out.
								if (queue.isEmpty() && !it.hasNext()) {
									if (nonLingNormalizedIterator == null) {
										if (!mapNonLingNormalized.isEmpty()) {
											nonLingNormalizedIterator = mapNonLingNormalized.values().iterator();
											return true;
										} else
											return false;
									} else {
										if (nonLingNormalizedIterator.hasNext())
											return true;
										else
											return false;
									}
								} else
									return true;
							}
							
							@Override
							public Record next() {
								// Once the second phase has started, every call returns a buffered
								// normalized record, and the source is no longer read.
								if (nonLingNormalizedIterator != null) {
									return nonLingNormalizedIterator.next();
								} else {
									
									// The queue holds at most one record: the lookahead left by
									// the previous group, which must be consumed before reading
									// on.
									r = queue.isEmpty() ? it.next() : queue.poll();
									kind = ((StringVal)r.getField(0)).getVal();
									concept = ((StringVal)r.getField(1)).getVal();
									// CONCEPT rows carry lang at 4, count at 5, type at 6 and the
									// lead, substituted and inflected forms at 7 to 9. WORD rows
									// carry the count at 2 and a concept flag at 3.
									if (kind.equals("CONCEPT")) {
										lang = ((StringVal)r.getField(4)).getVal();
										// type can be overriden when kind == 'CONCEPT' 
										type = ((StringVal)r.getField(6)).getVal();
										lead = ((StringVal)r.getField(7)).getVal();
										substitued = ((StringVal)r.getField(8)).getVal();
										inflected = ((StringVal)r.getField(9)).getVal();
									} else { // kind == 'WORD', no type
										type = "";
									}
									
									String newkind = "";
									String newconcept = "";
									boolean isConcept = false;
									long sum = 0;
									// Consumes one group: it adds the current row's count, then
									// reads the next row and continues while kind and concept both
									// match. For example, (WORD,a,2), (WORD,a,3), (WORD,b,1)
									// yields a with sum 5 and leaves b queued. The same concept
									// appearing again later, not consecutively, produces a
									// separate output record.
									do {
										if (kind.equals("CONCEPT")) {
											sum += ((IntVal)r.getField(5)).getVal();
										} else if (kind.equals("WORD")) {
											sum += ((IntVal)r.getField(2)).getVal();
											isConcept = isConcept || (((IntVal)r.getField(3)).getVal() == 1);
										}
										if (it.hasNext()) {
											r = it.next();
											newkind = ((StringVal)r.getField(0)).getVal();
											newconcept = ((StringVal)r.getField(1)).getVal();
											// The match is checked again here so that type changes
											// only for a row that will join the current group, not
											// for the row that ends it.
											if (kind.equals("CONCEPT") && newkind.equals ("CONCEPT") && newconcept.equals (concept)) {
												String newType = ((StringVal)r.getField(6)).getVal();
												// Keep the last known "type" value
												// When "type" is "Unknown" do not override the current type value
												if (!"Unknown".equals (newType)) {
													type = newType;
												}
											}
										} else {
											// Empty markers end the loop at end of input, and tell
											// the check below that there is no lookahead to queue.
											newkind = "";
											newconcept = "";
										}
									} while (kind.equals(newkind) && concept.equals (newconcept));
									// The row that broke the loop has already been taken from the
									// source iterator and belongs to the next group, so it must be
									// kept or it would be lost.
									if (!newkind.isEmpty())
										queue.add(r);	
									
									// Preparing to generate normalized keys for concepts of a NonLing type 
									if (TAProperties.setTypeNamesNonLingToNormalize.contains(type)) {
										if (!mapNonLingNormalized.containsKey(concept)) {
											// Ensures this row will be generated only once
											Record recordNonLingNormalized = createRecordNonLingNormalized (concept, type, lang);
											if (recordNonLingNormalized != null)
												// if concept can be normalized, it is returned after all the summed records
												mapNonLingNormalized.put(concept, recordNonLingNormalized);
										}
									}
									
									// make variables accessibles from anonymous class
									final String fkind = kind, fconcept = concept, flang = lang;
									final long fsum = sum;
									final String ftype = type;
									final String flead = lead, fsubstitued = substitued, finflected = inflected;
									final boolean fisConcept = isConcept;
									
									// Any kind starting with CONCEPT gets the ten-field layout;
									// every other kind, WORD included, gets the four-field layout.
									if (kind.startsWith("CONCEPT")) {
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
													return new StringVal(flang);				// Lang
												} else if (pos == 5) {
													return new IntVal(fsum);					// Nb_Occs
												} else if (pos == 6) {
													return new StringVal(ftype);				// TypeName
												} else if (pos == 7) {
													return new StringVal(flead);				// Lead
												} else if (pos == 8) {
													return new StringVal(fsubstitued);			// Fully_Substituted
												} else if (pos == 9) {
													return new StringVal(finflected);			// Inflected
												} else {
													return null;
												}
											}

											@Override
											public int getNumFields() {
												return 10;
											}
										};
									}
									else
										return new Record() {
											@Override
											public DataVal getField(int pos) {
												if (pos == 0) {
													return new StringVal(fkind);
												} else if (pos == 1) {
													return new StringVal(fconcept);
												} else if (pos == 2) {
													return new IntVal(fsum);
												} else if (pos == 3) {
													// Set to 1 if any row in the group had its flag at
													// 1; for example, flags 0, 1, 0 give 1.
													return fisConcept ? new IntVal(1):new IntVal(0);
												} else {
													return null;
												}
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
								// Progress reflects only the source iterator, so it does not
								// advance while the buffered normalized records are returned.
								return it.getProgress();
							}
						};
					}
					
					/**
					 * The DataModel is a fixed Structure  
					 */
					@Override
					public DataModel getDataModel() {
						// The schema describes the ten-field concept layout. WORD records fill
						// only the first four positions, and normalized records put strings in
						// positions 2 and 3, where the schema declares INT fields.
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
									}
								};
							}
						};
					}
				};
			}
		};
	}

	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {
			public String getDescription() {
				return "ComputeSum reduce function";
			}

			public String getVendor() {
				return "IBM";
			}

			public String getCopyright() {
				return "Copyright IBM Corp. 2014";
			}

			public String getVersion() {
				return "0.1";
			}

			public Parameters getSupportedParameters() {
				return null;
			}

			public String getComponentId() {
				return "computesum";
			}

			public String getModuleId() {
				return "ta";
			}
		};
	}

	public void init(ComponentContext context, Parameters parameters) {
		if (log.isEnabledFor(Level.INFO))
			log.info("ComputeSum initialisation : " + parameters.toString());
		// Looked up under the property name "spssTextNonLingNormalizer"; if this yields null,
		// normalization is disabled for the whole run.
		myNonLingNormalizer = (NonLingNormalizer) context.getProperties().getAs("spssTextNonLingNormalizer", NonLingNormalizer.class);
	}

	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Only the first channel left after filtering out custom channels is used; if none
		// remains, input stays unset.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if(it.hasNext()) {
			input = it.next();
		}
	}

	public void release() {
		if (log.isEnabledFor(Level.INFO))
			log.info("Extraction MR job: ComputeSum completed");
	}

	public void cancel() {
	}
	
	
	// Creates the normalized record, or null when the concept is left unchanged
	// Supposed that "type" is an existing type and matches the alias in the template
	// Supposed that "lang" is set
	private Record createRecordNonLingNormalized (final String concept, final String typeName, final String lang) {
		if (myNonLingNormalizer != null) {
			String normalized;
			try {
				// Only NonLingNormalizerException is caught here; anything else thrown while
				// parsing lang or normalizing propagates to the caller of next().
				normalized = myNonLingNormalizer.normalizeNonLing(concept, typeName, Language.valueOf(lang));
			} catch (NonLingNormalizerException e) {
				if (log.isEnabledFor(Level.WARN))
					log.warn("error when normalizing non ling " + concept + " with typeName=" + typeName);
				// Falling back to the concept makes the comparison below equal, so a failed
				// normalization produces no record and is only logged.
				normalized = concept;
			}
			
			final String fnormalized = normalized;
			if (!normalized.equals(concept)) {
				// Does not return a NonLing Record if concept cannot be normalized
				return new Record() {
					@Override
					public DataVal getField(int pos) {
						if (pos == 0) {
							return new StringVal("NONLINGNORMALIZED");									// Kind
						} else if (pos == 1) {
							return new StringVal(concept);		// Concept
						} else if (pos == 2) {
							return new StringVal(fnormalized);									// Normalized
						} else if (pos == 3) {
							return new StringVal(lang);											// Lang
						} else {
							return null;
						}
					}

					@Override
					public int getNumFields() {
						return 4;	
					}
				};
			}
			return null;
		}
		return null;
	}
}
