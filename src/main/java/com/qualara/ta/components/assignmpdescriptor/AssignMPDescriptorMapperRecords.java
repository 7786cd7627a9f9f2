/*
 * Expands each incoming top-term record into one output record per multi-parent term that the
 * category builder's map step finds for it. The input records carry the top term, its type, a
 * descriptor count and a serialized category tree in fields 1 to 4. init must run first: it loads
 * the category parameters, opens the term link reader and derives the link types that every map
 * call uses, and release closes that reader. Each output record puts the multi-parent term first
 * and uses it as its key, so records for the same multi-parent term share a key.
 */
package com.qualara.ta.components.assignmpdescriptor;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.mr.AssignMPDescriptorToTopTermRecord;
import com.ibm.spss.textanalytics.catbuilder.mr.BuildCategoriesRecord;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildTools;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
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
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.components.categorybuilder.CategoryToRecord;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Assign multi-parent descriptors component - Mapper.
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
public class AssignMPDescriptorMapperRecords
		implements
			AnalyticComponent,
			RecordProducer
{

	/**
	 * Written to only from init, and only at debug level.
	 */
	private static final Logger log = Logger
			.getLogger(AssignMPDescriptorMapperRecords.class);

	/**
	 * The first non-custom record channel handed to setInputData; it stays null when there is
	 * none, and it is read each time getRecordIterator is called.
	 */
	private RecordChannel input;

	/**
	 * Read from the context properties in init; the link types are derived from it.
	 */
	private CategoryBuilderAPI.CategoryParams categoryParams = null;
	/**
	 * Built in init on the local final repository path, with its term link reader opened there and
	 * closed in release, so iteration has to happen between those two calls.
	 */
	private CategoryBuildTools categoryBuilder = null;
	/**
	 * The same link type set is passed to every map call.
	 */
	private EnumSet<LinkType> linkTypes = null;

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
				return "Assign Multi Parent Descriptor To Top Term (Mapper)";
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
				return "assignMPDescriptorMapperRecords";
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
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("AssignMPDescriptorMapperRecords intialisation");
		}

		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug(parameters.toString());
		}
		categoryParams = context.getProperties().getAs(
				"spssTextCategoryParams", CategoryBuilderAPI.CategoryParams.class);
		// Null when the parameter is absent, and passed as it is to the CategoryBuildTools
		// constructor.
		String localFinalRepositoryPath = getLocalFinalRepositoryPath(parameters);
		try
		{
			categoryBuilder = new CategoryBuildTools(localFinalRepositoryPath);
			// The storage failure is rethrown unchecked because init declares no checked
			// exceptions.
			categoryBuilder.getContext().openTermLinkReader();
		}
		catch (StorageException e)
		{
			throw new RuntimeException(e);
		}

		// get the link types configured in the category parameters

		linkTypes = CategoryBuildTools.createLinkTypes(categoryParams);

	}

	@Override
	public void release()
	{
		categoryBuilder.getContext().closeTermLinkReader();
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
		// Custom channels are dropped; only the first remaining channel is kept and any later ones
		// are ignored.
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
						return "AssignMPDescriptorMapperRecords";
					}

					@Override
					public RecordIterator getRecordIterator()
					{
						return new RecordIterator()
						{
							// Each call to getRecordIterator opens a fresh input iterator with its
							// own queue, so two iterators do not share state.
							RecordIterator it = input.getRecordIterator();

							// One input record can give zero, one or several output records; those
							// not yet served wait here.
							Queue<Record> outputQueue = new LinkedList<Record>();

							@Override
							public boolean hasNext()
							{
								// if we have results in our output queue, serve
								// them
								if (!outputQueue.isEmpty())
									return true;

								// the input is exhausted, so we don't have an
								// output either
								if (!it.hasNext())
								{
									return false;
								}

								// read records from input until we get an
								// output (or input is exhausted)
								while (it.hasNext() && outputQueue.isEmpty())
								{
									// Field 0 of the input is not read here.
									Record r = it.next();

									String topTerm = ((StringVal) r.getField(1))
											.getVal();

									String type = ((StringVal) r.getField(2))
											.getVal();
									// The IntVal value is narrowed to int by the cast.
									int nbDescriptorsR = (int) ((IntVal) r
											.getField(3)).getVal();
									String serializedCategory = ((StringVal) r
											.getField(4)).getVal();

									BuildCategoriesRecord inputRecord = new BuildCategoriesRecord();
									inputRecord.setTerm(topTerm);
									inputRecord.setType(type);
									inputRecord.setNbDescR(nbDescriptorsR);
									inputRecord
											.setCategoryTree(serializedCategory);

									// If the map step returns nothing, the loop reads the next
									// input record, so hasNext can consume several inputs in one
									// call; for example, if the first gives no result and the
									// second gives two, hasNext returns true with two records
									// queued.
									for (AssignMPDescriptorToTopTermRecord assignRecord : categoryBuilder
											.assignMPDescriptorsToTopTerm_MR_Map(
													inputRecord, linkTypes))
									{
										// The multi-parent term goes first in the output, ahead of
										// the top term, type and count, because that is the field
										// next reads as the key.
										String mpdescriptor = assignRecord
												.getMultiParentTerm();

										// do _not_ serialize the categories
										// here

										outputQueue.add(new CategoryToRecord(
												mpdescriptor, topTerm, type,
												nbDescriptorsR, ""));
									}
								}

								// if we have results in our output queue, serve
								// them
								if (!outputQueue.isEmpty())
									return true;

								// there is no output left
								return false;
							}

							@Override
							public KeyedRecord next()
							{
								// Returns null when the queue is empty, so next depends on a prior
								// hasNext that returned true.
								Record r = outputQueue.poll();

								// take the multi-parent term from field 0 as key
								String key = ((StringVal) r.getField(0))
										.getVal();
								return new KeyedRecord(key, r);
							}

							// Reports the input's progress, not the share of queued outputs
							// already served.
							@Override
							public float getProgress()
							{
								// progress follows the input
								return it.getProgress();
							}
						};
					}

					@Override
					public DataModel getDataModel()
					{
						// The same data model as the reducer's output.
						return TACategoryBuilderDataModel.getDataModel();
					}

				};
			}
		};
	}

	/**
	 * Returns null when the local final repository path parameter is absent.
	 */
	private String getLocalFinalRepositoryPath(Parameters parameters)
	{
		Parameter path = parameters
				.getParameter(TAProperties.LOCAL_FINAL_REPOSITORY_PATH);
		if (path != null)
		{
			return path.getValueAs(StringParamValue.class).getValue();
		}
		return null;
	}

}
