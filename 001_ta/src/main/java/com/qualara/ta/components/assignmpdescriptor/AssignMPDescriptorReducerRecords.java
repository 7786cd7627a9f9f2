/*
 * Reduces a stream of category records grouped by key to one record per key, keeping the top term
 * with the highest descriptor count. setInputData picks the input channel, and getRecordChannels
 * exposes one output channel. That channel's iterator reads each run of equal keys in hasNext,
 * holding one lookahead record in a queue, and calls reduce to build outputRecord, which next then
 * returns wrapped with its key. Input must arrive grouped by field 0, and hasNext must be called
 * once before each next.
 */
package com.qualara.ta.components.assignmpdescriptor;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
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
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TACategoryBuilderDataModel;
import com.qualara.ta.components.categorybuilder.CategoryToRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AssignMPDescriptorReducerRecords implements AnalyticComponent,
		RecordProducer {

	/**
	 * Holds one candidate top term with its type and descriptor count (field 3 of an input record)
	 * so candidates in a group can be ranked by count.
	 */
	private static class TopTermRank {
		String topTerm = null;
		String topTermType = null;
		int nbDescR = -1;
		TopTermRank(String topTerm, String topTermType, int nbDescR) {
			this.topTerm = topTerm;
			this.topTermType = topTermType;
			this.nbDescR = nbDescR;
		}
	}

	private static final Logger log = Logger.getLogger(AssignMPDescriptorReducerRecords.class);
	/**
	 * The first non-custom input channel set by setInputData; it stays null if there is none, and
	 * getRecordIterator reads it, so setInputData must run first.
	 */
	private RecordChannel input;


	@Override
	public void cancel() {
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {

			public String getDescription() {
				return "Assign Multi Parent Descriptor To Top Term (Reducer)";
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
				return "assignMPDescriptorReducerRecords";
			}

			public String getModuleId() {
				return "ta";
			}
		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// Parameters are only logged at debug level; init stores nothing from them.
		if (log.isEnabledFor(Level.DEBUG))
			log.debug(parameters.toString());
	}

	@Override
	public void release() {
	}

	/**
	 * Implements the {@link RecordProducer} interface
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> data) {

	}

	/**
	 * Implements the {@link RecordProducer} interface
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> data) {
		// Only the first channel left after filtering is used; any further channels are ignored.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(data);
		if (it.hasNext()) {
			input = it.next();
		}
	}

	/**
	 * Implements the {@link RecordProducer} interface
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {

			// Makes this traversable yield exactly one channel, because the first call to next
			// clears the flag.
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
						return "ComputeCategoriesReducerRecords";
					}

					@Override
					public RecordIterator getRecordIterator() {
						return new RecordIterator() {
							// The input iterator is opened when this iterator is created, so input
							// must already be set.
							RecordIterator it = input.getRecordIterator();
							// Holds at most one record: the first record of the next key, read
							// ahead while closing the current group.
							Queue<Record> inputQueue = new LinkedList<Record>();
							// Result of the group last reduced by hasNext, later returned by next.
							Record outputRecord = null;

							@Override
							public boolean hasNext() {
								// No queued lookahead and no more input means every group has been
								// emitted.
								if (inputQueue.isEmpty() && !it.hasNext()) {
									return false;
								}
								Record r;
								// Start the group from the lookahead left by the previous call, or
								// from the input when none is queued.
								if (inputQueue.isEmpty()) {
									r = it.next();
								} else {
									r = inputQueue.poll();
								}
								// Input layout: field 0 is the group key, 1 the top term, 2 its
								// type, 3 the descriptor count and 4 the serialized category.
								String key = ((StringVal) r.getField(0))
										.getVal();
								String term = ((StringVal) r.getField(1))
										.getVal();
								String termType = ((StringVal) r.getField(2))
										.getVal();
								int nbDescriptorsR = (int) ((IntVal) r
										.getField(3)).getVal();
								String serializedCategory;
								serializedCategory = ((StringVal) r.getField(4))
										.getVal();

								// Collect consecutive records sharing the same key;
								// the first record of the next key is kept for the next call
								List<Record> inputToReduce = new ArrayList<Record>();
								String newKey;
								do {
									inputToReduce.add(new CategoryToRecord(key,
											term, termType, nbDescriptorsR,
											serializedCategory));
									if (it.hasNext()) {
										r = it.next();
										newKey = ((StringVal) r.getField(0)).getVal();
										term = ((StringVal) r.getField(1)).getVal();
										termType = ((StringVal) r.getField(2)).getVal();
										nbDescriptorsR = (int) ((IntVal) r.getField(3)).getVal();
										serializedCategory = ((StringVal) r.getField(4)).getVal();
									} else {
										// An empty key marks end of input, so the loop stops and
										// nothing is queued; the last record read was already
										// added.
										newKey = "";
									}
								} while (key.equals(newKey));
								// hasNext consumes a whole group, so calling it twice without next
								// skips one group's result.
								outputRecord = reduce(inputToReduce);
								if (!newKey.isEmpty()) {
									inputQueue.add(r);
								}
								return true;
							}

							// Picks the record with the highest descriptor count in the group and
							// emits it under the group key with an empty serialized category; the
							// list is never empty because hasNext adds the first record before
							// looping.
							private Record reduce(List<Record> inputToReduce) {
								String mpTerm = null;
								List<TopTermRank> topTermRanks = new ArrayList<AssignMPDescriptorReducerRecords.TopTermRank>();
								for (Record r : inputToReduce) {
									String key = ((StringVal) r.getField(0)).getVal();
									String topTerm = ((StringVal) r.getField(1)).getVal();
									String topTermType = ((StringVal) r.getField(2)).getVal();
									int nbDescR = (int) ((IntVal) r.getField(3)).getVal();
									// Every record in the group shares the same key, so keeping
									// the last one is enough.
									mpTerm = key;
									TopTermRank ttr = new TopTermRank(topTerm,
											topTermType, nbDescR);
									topTermRanks.add(ttr);
								}
								// Sorts by descending count; Collections.sort is stable, so on
								// ties the earliest record in input order wins, e.g. counts 2, 5,
								// 5 pick the first 5.
								Collections.sort(topTermRanks,
										new Comparator<TopTermRank>() {
											@Override
											public int compare(
													TopTermRank object1,
													TopTermRank object2) {
												return object2.nbDescR - object1.nbDescR;
											}
								});

								TopTermRank theWinner = topTermRanks.get(0);

								outputRecord = new CategoryToRecord(mpTerm,
										theWinner.topTerm,
										theWinner.topTermType,
										theWinner.nbDescR, "");
								return outputRecord;
							}

							@Override
							public Record next() {
								// The output is keyed by the group key, taken from field 0 of the
								// reduced record.
								String key = ((StringVal) outputRecord.getField(0)).getVal();
								return new KeyedRecord(key, outputRecord);
							}

							@Override
							public float getProgress() {
								// Progress mirrors the input iterator, since each output record
								// consumes a run of input records.
								return it.getProgress();
							}
						};
					}

					@Override
					public DataModel getDataModel() {
						return TACategoryBuilderDataModel.getDataModel();
					}
				};
			}
		};
	}

}
