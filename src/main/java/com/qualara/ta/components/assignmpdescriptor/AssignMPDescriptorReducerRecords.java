/*
 * Collapses runs of records that share a key in field 0 (a multi-parent term) into one record
 * each, holding the single top term that the category builder's reduce step picks for that key.
 * Only adjacent records are grouped, so records with the same key have to arrive next to each
 * other. Each hasNext call reads one whole group and keeps the record that ended it for the next
 * call; next then returns the reduced record built by that hasNext. The output keeps the layout of
 * the input, with an empty category field.
 */
package com.qualara.ta.components.assignmpdescriptor;

import com.ibm.spss.textanalytics.catbuilder.mr.AssignMPDescriptorToTopTermRecord;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildTools;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Assign multi-parent descriptors component - Reducer.
 * 
 * <b>Input:</b>
 * <ol>
 * <li>record channel 1: top terms
 * </ol>
 * 
 * <b>Output:</b>
 * <ol>
 * <li>record channel with top terms and their respective parent terms
 * </ol>
 * 
 */
public class AssignMPDescriptorReducerRecords
		implements
			AnalyticComponent,
			RecordProducer
{

	/**
	 * Written to only from init, and only at debug level.
	 */
	private static final Logger log = Logger
			.getLogger(AssignMPDescriptorReducerRecords.class);

	/**
	 * The first non-custom record channel handed to setInputData; it stays null when there is
	 * none.
	 */
	private RecordChannel input;

	/** {@inheritDoc} */
	@Override
	public void cancel()
	{

	}

	/** {@inheritDoc} */
	@Override
	public ComponentDescriptor getDescriptor()
	{
		return new ComponentDescriptor()
		{
			@Override
			public String getDescription()
			{
				return "Assign Multi Parent Descriptor To Top Term (Reducer)";
			}

			@Override
			public String getVendor()
			{
				return "IBM";
			}

			@Override
			public String getCopyright()
			{
				return "Copyright IBM Corp. 2014";
			}

			@Override
			public String getVersion()
			{
				return "0.1";
			}

			@Override
			public Parameters getSupportedParameters()
			{
				return null;
			}

			@Override
			public String getComponentId()
			{
				return "assignMPDescriptorReducerRecords";
			}

			@Override
			public String getModuleId()
			{
				return "tadirector";
			}

		};
	}

	/** {@inheritDoc} */
	@Override
	public void init(ComponentContext context, Parameters parameters)
	{
		// No state is loaded here; init only logs.
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("AssignMPDescriptorReducerRecords intialisation");
		}

		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug(parameters.toString());
		}
	}

	@Override
	public void release()
	{
		// nothing to do here
	}

	/** {@inheritDoc} */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> builder)
	{

	}

	/** {@inheritDoc} */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> builder)
	{
		// Custom channels are dropped, and only the first remaining channel is used.
		Traversable<RecordChannel> it = AFUtils
				.filterOutCustomRecordChannels(builder);
		if (it.hasNext())
		{
			this.input = it.next();
		}

	}

	/** {@inheritDoc} */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels()
	{
		// Yields exactly one channel: the flag turns false on the first call to next.
		return new Traversable<RecordChannel>()
		{
			boolean next = true;

			public boolean hasNext()
			{
				return next;
			}

			public RecordChannel next()
			{
				next = false;

				return new RecordChannel()
				{

					public String getName()
					{
						return "ComputeCategoriesReducerRecords";
					}

					@Override
					public RecordIterator getRecordIterator()
					{
						return new RecordIterator()
						{

							RecordIterator it = input.getRecordIterator();

							// Holds at most one record: the lookahead that ended the previous
							// group and starts the next one.
							Queue<Record> inputQueue = new LinkedList<Record>();

							// Set by hasNext and returned by next, so each next needs its own
							// preceding hasNext, and each hasNext call consumes one group.
							Record outputRecord = null;

							@Override
							public boolean hasNext()
							{

								// Returns false only when no lookahead record is parked and the
								// input is exhausted.
								if (inputQueue.isEmpty() && !it.hasNext())
									return false;

								// A parked lookahead record takes priority over reading a new one.
								Record r = inputQueue.isEmpty() ? it.next()
										: inputQueue.poll();

								String key = ((StringVal) r.getField(0))
										.getVal();
								String term = ((StringVal) r.getField(1))
										.getVal();
								String termType = ((StringVal) r.getField(2))
										.getVal();
								int nbDescriptorsR = (int) ((IntVal) r
										.getField(3)).getVal();
								String serializedCategory = ((StringVal) r
										.getField(4)).getVal();
								// Collects copies of the group's records, built with the same key.
								List<Record> inputToReduce = new ArrayList<Record>();
								String newKey;
								// Adds the current record, then reads the next one; for input keys
								// A, A, B, the first call groups both A records and parks B, and
								// the second call starts from B and finds no further record.
								do
								{
									inputToReduce.add(new CategoryToRecord(key,
											term, termType, nbDescriptorsR,
											serializedCategory));

									if (it.hasNext())
									{
										r = it.next();
										newKey = ((StringVal) r.getField(0))
												.getVal();
										term = ((StringVal) r.getField(1))
												.getVal();
										termType = ((StringVal) r.getField(2))
												.getVal();
										nbDescriptorsR = (int) ((IntVal) r
												.getField(3)).getVal();
										serializedCategory = ((StringVal) r
												.getField(4)).getVal();
									}
									else
									{
										// The empty string marks that no next record was read,
										// which ends the group.
										newKey = "";
									}
									// we loop while we have the same key
								}
								while (key.equals(newKey));

								outputRecord = reduce(inputToReduce);
								// The record that broke the run is parked only when one was
								// actually read.
								if (!newKey.isEmpty())
								{
									inputQueue.add(r);
								}
								return true;
							}

							// Turns the group into category builder records, ignoring field 4, and
							// returns one record built from the winner with an empty category
							// field.
							private Record reduce(List<Record> inputToReduce)
							{

								String mpTerm = null;
								List<AssignMPDescriptorToTopTermRecord> reduceInputRecords = new ArrayList<AssignMPDescriptorToTopTermRecord>();
								for (Record r : inputToReduce)
								{
									String key = ((StringVal) r.getField(0))
											.getVal();
									String topTerm = ((StringVal) r.getField(1))
											.getVal();
									String topTermType = ((StringVal) r
											.getField(2)).getVal();
									int nbDescR = (int) ((IntVal) r.getField(3))
											.getVal();

									// all _keys_ are the same
									mpTerm = key;
									AssignMPDescriptorToTopTermRecord reduceInputRecord = new AssignMPDescriptorToTopTermRecord();
									reduceInputRecord.setTopTerm(topTerm);
									reduceInputRecord.setTopTermType(topTermType);
									reduceInputRecord.setNbDescR(nbDescR);
									reduceInputRecord
											.setMultiParentTerm(mpTerm);
									reduceInputRecords
											.add(reduceInputRecord);
								}

								// determine the winner
								AssignMPDescriptorToTopTermRecord theWinner = CategoryBuildTools
										.assignMPDescriptorsToTopTerm_MR_Reduce(reduceInputRecords);
								// Checked only when assertions are enabled.
								assert mpTerm.equals(theWinner
										.getMultiParentTerm());

								outputRecord = new CategoryToRecord(mpTerm, theWinner
											.getTopTerm(), theWinner
											.getTopTermType(), theWinner
											.getNbDescR(), "");

								return outputRecord;
							}

							// The key wrapped with the record is the multi-parent term in field 0.
							@Override
							public Record next()
							{
								// take the multi-parent term from field 0 as key
								String key = ((StringVal) outputRecord
										.getField(0)).getVal();
								return new KeyedRecord(key, outputRecord);
							}

							// Progress follows the input iterator, not the number of groups
							// emitted.
							@Override
							public float getProgress()
							{
								return it.getProgress();
							}

						};
					}

					@Override
					public DataModel getDataModel()
					{
						// The same data model as the mapper's output.
						return TACategoryBuilderDataModel.getDataModel();
					}

				};
			}
		};
	}
}
