/*
 * Turns each incoming category record into one output record per multi-parent descriptor found in
 * that record's serialized category tree. init must run first: it reads the category parameters
 * from the context properties, opens the category build tools on the local final repository path
 * and fixes the link types. setInputData then picks the input channel. The single output channel
 * lazily pulls input records, collects each one's multi-parent descriptors into a queue and emits
 * them keyed by the built record's first field.
 */
package com.qualara.ta.components.assignmpdescriptor;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildTools;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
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

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Record-producing analytic component with a single output channel; cancel and release do nothing.
 */
public class AssignMPDescriptorMapperRecords implements AnalyticComponent,
		RecordProducer {

	private static final Logger log = Logger.getLogger(AssignMPDescriptorMapperRecords.class);
	/**
	 * First non-custom input channel; stays null until setInputData finds one.
	 */
	private RecordChannel input;
	/**
	 * May be null when the context has no such property; createLinkTypes handles that case.
	 */
	private CategoryBuilderAPI.CategoryParams categoryParams = null;
	private CategoryBuildTools categoryBuilder = null;


	@Override
	public void cancel() {
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {

			public String getDescription() {
				return "Assign Multi Parent Descriptor To Top Term (Mapper)";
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
				return "assignMPDescriptorMapperRecords";
			}

			public String getModuleId() {
				return "ta";
			}
		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("ComputeWordNormalizerMapperRecords intialisation");

		if (log.isEnabledFor(Level.DEBUG))
			log.debug(parameters.toString());

		categoryParams = (CategoryBuilderAPI.CategoryParams) context.getProperties().getAs(
				"spssTextCategoryParams", CategoryBuilderAPI.CategoryParams.class);

		// Null when the parameter is absent, and passed to the build tools as is.
		String localFinalRepositoryPath = getLocalFinalRepositoryPath(parameters);
		try {
			this.categoryBuilder = new CategoryBuildTools(
					localFinalRepositoryPath);
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}

		// Must follow the categoryParams read above, because the link types are derived from those
		// parameters.
		this.linkTypes = createLinkTypes(categoryParams);
	}

	/**
	 * Fixed at init and shared by every record iterator.
	 */
	private EnumSet<LinkType> linkTypes = null;
	private EnumSet<LinkType> createLinkTypes(CategoryBuilderAPI.CategoryParams params) {
		EnumSet<LinkType> linkTypes;
		// With null params or inclusion off, the set is {HAS_SPE_SEM}; with inclusion on, it is
		// {HAS_SPE}, or {HAS_SPE, HAS_SPE_SEM} when semantics is also on.
		if (params == null || !params.inclusionAlgorithm()) {
			linkTypes = EnumSet.of(LinkType.HAS_SPE_SEM);
		} else {
			linkTypes = EnumSet.of(LinkType.HAS_SPE);
			if (params.semanticsAlgorithm()) {
				linkTypes.add(LinkType.HAS_SPE_SEM);
			}
		}
		return linkTypes;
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
		// Only the first remaining channel is used, and any others are ignored.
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
		// One-shot traversable: it yields exactly one channel, then hasNext reports false.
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
						return "AssignMPDescriptorMapperRecords";
					}

					@Override
					public RecordIterator getRecordIterator() {
						// Each call opens a fresh iterator over the input channel with its own
						// empty queue.
						return new RecordIterator() {
							RecordIterator it = input.getRecordIterator();
							Queue<Record> outputQueue = new LinkedList<Record>();

							@Override
							public boolean hasNext() {
								// Queued descriptors are drained before any more input is read, so
								// one input record can yield several outputs.
								if (!outputQueue.isEmpty()) {
									return true;
								} else if (!it.hasNext()) {
									return false;
								}

								try {
									// Read input until at least one multi-parent descriptor is queued
									while (it.hasNext() && outputQueue.isEmpty()) {
										// Input layout: field 1 is the top term, field 2 the type,
										// field 3 the descriptor count and field 4 the serialized
										// category tree.
										Record r = it.next();
										String topTerm = ((StringVal) r
												.getField(1)).getVal();
										String type = ((StringVal) r
												.getField(2)).getVal();
										int nbDescriptorsR = (int) ((IntVal) r
												.getField(3)).getVal();
										String serializedCategory = ((StringVal) r
												.getField(4)).getVal();
										CategoryInfo categoryTree = SerializedCategory
												.toCategoryInfo(serializedCategory);
										// A new set per record, so duplicates are merged only
										// within one record, not across records.
										Set<String> mpDescriptors = new HashSet<String>();
										categoryBuilder.getMPDescriptors(
												categoryTree, linkTypes,
												mpDescriptors);
										// Queue order follows HashSet iteration, which is
										// unspecified.
										for (String mpdescriptor : mpDescriptors) {
											outputQueue.add(new CategoryToRecord(
													mpdescriptor, topTerm,
													type, nbDescriptorsR, ""));
										}
									}
									// The loop can end with an empty queue when the input runs out
									// and the last records gave no descriptors, and then this
									// returns false.
									if (outputQueue.isEmpty()) {
										return false;
									} else {
										return true;
									}
								} catch (IOException e) {
									throw new RuntimeException(e);
								} catch (StorageException e) {
									throw new RuntimeException(e);
								} catch (DescriptorParseException e) {
									throw new RuntimeException(e);
								}
							}

							@Override
							public KeyedRecord next() {
								// Callers must call hasNext first; poll returns null on an empty
								// queue, and the field access below would then fail.
								Record r = outputQueue.poll();
								String key = ((StringVal) r.getField(0)).getVal();
								return new KeyedRecord(key, r);
							}

							@Override
							public float getProgress() {
								// Reports the input's progress, so it reflects records consumed
								// rather than records emitted.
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

	/**
	 * Returns null when the parameter is not set.
	 */
	private String getLocalFinalRepositoryPath(Parameters parameters) {
		Parameter path = parameters.getParameter(TAProperties.LOCAL_FINAL_REPOSITORY_PATH);
		if (path != null) {
			return path.getValueAs(StringParamValue.class).getValue();
		}
		return null;
	}
}
