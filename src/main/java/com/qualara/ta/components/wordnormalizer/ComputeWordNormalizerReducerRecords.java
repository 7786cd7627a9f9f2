/*
 * Groups consecutive input records that share the key in field 0 and hands each group to a
 * WordNormalizer_MR reducer, then exposes the reduced records as a single output channel.
 * setInputData chooses the input channel and init builds the normalizer from context properties,
 * and both must run before the channel is iterated. The iterator reads groups lazily and buffers
 * their results in a queue. It also keeps a one-record lookahead, so the first record of the next
 * key is not lost while a group is being closed.
 */
package com.qualara.ta.components.wordnormalizer;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParams;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizer_MR;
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
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TAWordNormalizerDataModel;
import com.qualara.ta.common.WordNormalizerMRRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.logging.log4j.Level;

public class ComputeWordNormalizerReducerRecords implements AnalyticComponent, RecordProducer {

    private final static org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(ComputeWordNormalizerReducerRecords.class);

	/**
	 * Set by setInputData to the first non-custom channel; stays null if there is none.
	 */
	private RecordChannel input;
	/**
	 * Created in init only when the params property is present; otherwise it stays null.
	 */
	private WordNormalizer_MR wordNormalizer;
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Yields exactly one channel, because the next flag turns false after the first call to
		// next().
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
						return "WordNormalizerReducerRecords";
					}
					
					@Override
					public RecordIterator getRecordIterator() {
						return new RecordIterator() {
							// loutputRecords holds reduced results waiting for next(); queue holds
							// at most one lookahead record that was read past the end of the
							// previous group.
							Queue<WordNormalizerMRRecord> loutputRecords = new LinkedList<WordNormalizerMRRecord>();
							RecordIterator it = input.getRecordIterator();
							Queue<Record> queue = new LinkedList<Record>();
							
							// Reflects only the most recent reduceRecords call, and is logged once
							// output runs dry.
							boolean bAnotherIterationRequired = false;	
							private long cumul_spellcorrector = 0;
							private long cumul_suffixStripper = 0;
							private long cumul_compoundanalyser = 0;
							private long cumul_getrecordswithsamekey = 0;
							// Counts processed key groups and drives the periodic timing log.
							private int counter = 0;
							
							@Override
							public boolean hasNext() {
								// Pending results are served first, without touching the input.
								if (!loutputRecords.isEmpty()) return true;

								// Test if there is some input records starting from the last processed record
								while ((!queue.isEmpty() || it.hasNext()) && loutputRecords.isEmpty()) {
						    		Date dateSameKey = new Date();
									List<WordNormalizerRecord_MR> lrecords = getRecordsWithSameKey();
									cumul_getrecordswithsamekey+= TimeUtil.getElapsedDuration(dateSameKey);
									if (!lrecords.isEmpty()) {
										// Key Analysis in case of Reducer in MR 
										List<WordNormalizerRecord_MR> outputRecords = new ArrayList<WordNormalizerRecord_MR>();
										// reduceRecords fills outputRecords and returns whether
										// another normalisation pass is needed.
										bAnotherIterationRequired = wordNormalizer.reduceRecords(lrecords,outputRecords);
										for(WordNormalizerRecord_MR rec: outputRecords) {
											loutputRecords.add(new WordNormalizerMRRecord(rec));
										}
										
									} 
									
									// Because the counter starts at 0, timings are logged for the
									// first group and then after 500000 and 1000000 groups.
									if (counter%500000 == 0) {
										if ( log.isEnabled( Level.INFO ) ) log.info("WordNormalizer Reduce times : spellcorrector="+TimeUtil.getElapsedTime(cumul_spellcorrector));
										if ( log.isEnabled( Level.INFO ) ) log.info("WordNormalizer Reduce times : compoundAnalyser="+TimeUtil.getElapsedTime(cumul_compoundanalyser));
										if ( log.isEnabled( Level.INFO ) ) log.info("WordNormalizer Reduce times : suffixStripper="+TimeUtil.getElapsedTime(cumul_suffixStripper));
										if ( log.isEnabled( Level.INFO ) ) log.info("WordNormalizer Reduce times : getrecordswithsamekey="+TimeUtil.getElapsedTime(cumul_getrecordswithsamekey));
									}
									counter++;
								}
								
								// Reached only when all input is consumed, so the iteration
								// verdict is logged once at the end.
								if (loutputRecords.isEmpty()) {
									if (bAnotherIterationRequired) {
										if ( log.isEnabled( Level.INFO ) ) log.info("WordNomalizerReducer: Another Iteration is required !");
									} else {
										if ( log.isEnabled( Level.INFO ) ) log.info("WordNomalizerReducer: Another Iteration is not required.");
									}
								}
								return !loutputRecords.isEmpty();
							}

							@Override
							public Record next() {
								// Returns null when nothing is pending, so callers must call
								// hasNext() first.
								return loutputRecords.poll();
							}

							@Override
							public float getProgress() {
								// Progress is that of the underlying input iterator, not of the
								// reduced output.
								return it.getProgress();
							}
							
							// get all the records with the same key
							private List<WordNormalizerRecord_MR> getRecordsWithSameKey() {
								// The loop condition in hasNext guarantees that a record is
								// available here, taken from the lookahead if one exists.
								Record r = queue.isEmpty() ? it.next() : queue.poll();
								String oldKey = ((StringVal) (r.getField(0))).getVal();
								// The cached flag tells the loop whether another record can be
								// read before it calls it.next().
								boolean hasNext = it.hasNext();
								List<WordNormalizerRecord_MR> lrecords = new ArrayList<WordNormalizerRecord_MR>();
								String key = null;
								// For example, with keys a, a, b the loop adds the first a, reads
								// the second a, adds it, then reads b, whose key differs, and
								// stops with two records. When input ends, key becomes null, which
								// also ends the loop.
								do {
									addWordNormalizerMRRecord(lrecords, r);
									if (hasNext) {
										r = it.next();
										key = ((StringVal) (r.getField(0))).getVal();
										hasNext = it.hasNext();
									} else {
										key = null;
									}
								} while (oldKey.equals(key));
								// A non-null differing key means r starts the next group, so it is
								// saved for the next call instead of being dropped.
								if (key != null && !oldKey.equals(key)) {
									queue.add(r);
								}
								
								return(lrecords);						
							}



							// Expects eight fields in a fixed order: key, source word, occurrence
							// count, path, targets, term flag, record type name and record status
							// name.
							private void addWordNormalizerMRRecord(List<WordNormalizerRecord_MR> lrecords, Record r) {
								String key = ((StringVal) (r.getField(0))).getVal();
								String sourceWord = ((StringVal) (r.getField(1))).getVal();
						        long nbOcc = ((IntVal) (r.getField(2))).getVal();
						        String pathString = ((StringVal) (r.getField(3))).getVal();
						        String targetsString = ((StringVal) (r.getField(4))).getVal();
								// parseBoolean yields true only for "true", ignoring case; any
								// other text counts as false.
								boolean isTerm = Boolean.parseBoolean(((StringVal) (r.getField(5))).getVal());
								// valueOf throws IllegalArgumentException if the text is not an
								// exact enum constant name.
								WordNormalizerRecord_MR.RecordType recordType = WordNormalizerRecord_MR.RecordType.valueOf(((StringVal) (r.getField(6))).getVal());
								WordNormalizerRecord_MR.RecordStatus recordStatus = WordNormalizerRecord_MR.RecordStatus.valueOf(((StringVal) (r.getField(7))).getVal());

								WordNormalizerRecord_MR record = new WordNormalizerRecord_MR(key, sourceWord, nbOcc, pathString, targetsString, isTerm, recordType, recordStatus);
								
								lrecords.add(record);					
							}

						};
					}
					
					@Override
					public DataModel getDataModel() {
						// Output records follow the shared word-normalizer data model.
						return TAWordNormalizerDataModel.getDataModel();
					}

				};
			}
		};
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		// Static metadata for the framework; a null parameter set means no parameters are
		// declared.
		return new ComponentDescriptor() {
			public String getDescription()  {
				return "Compute Word Normalizer (for Grouping preparation)";
			}
			public String getVendor()  {
				return "IBM";
			}
			public String getCopyright()  {
				return "Copyright IBM Corp. 2014";
			}				
			public String getVersion()  {
				return "0.1";
			}
			public Parameters getSupportedParameters()   {
				return null;
			}
			public String getComponentId() {
				return "computeWordNormalizerReducerRecords";
			}
			public String getModuleId() {
				return "tadirector";
			}
		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		if ( log.isEnabled( Level.INFO ) ) log.info("ComputeWordNormalizerReducerRecords intialisation with" + parameters.toString());
		// The dictionary and the params are both read from component context properties rather
		// than from the parameters argument.
		Dictionary dictionary = (Dictionary) context.getProperties().getAs("spssTextDictionary", Dictionary.class);
		WordNormalizerParams wordNormalizerParams = (WordNormalizerParams) context.getProperties().getAs("spssTextWordNormalizerParams", WordNormalizerParams.class);
		if ( log.isEnabled( Level.INFO ) ) log.info("ComputeWordNormalizerReducerRecords wordNormalizer params:" + wordNormalizerParams);
		if (wordNormalizerParams != null) {
			wordNormalizer = new WordNormalizer_MR(dictionary, wordNormalizerParams);
		}
		
	}

	@Override
	public void release() {
		
	}

	@Override
	public void cancel() {
		
	}
	
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom channels are filtered out, and only the first remaining channel is used; any
		// others are ignored.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if (it.hasNext()) {
			input = it.next();
		}
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		
	}

}
