/*
 * Turns incoming term records into serialized category trees for a map step. Each input record's
 * term and term type seed an initial category, which may be generalized and rebuilt, is filtered
 * by the category parameters, and is emitted as a keyed record. init must run first to load the
 * category parameters and open the category builder on the local repository path. setInputData
 * must supply the input channel before the single output channel is iterated. The output
 * iterator's hasNext does all the work and parks its result in fields that next then reads.
 */
package com.qualara.ta.components.categorybuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildTools;
import com.ibm.spss.textanalytics.catbuilder.mr.Category_MR;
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
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TACategoryBuilderDataModel;
import com.qualara.ta.common.TAProperties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ComputeCategoriesMapperRecords implements AnalyticComponent, RecordProducer {

	private static final Logger log = Logger.getLogger(ComputeCategoriesMapperRecords.class);	
	private RecordChannel input;
	private CategoryBuilderAPI.CategoryParams categoryParams = null;
	private LinkReader term2topReader = null;
	private CategoryBuildTools categoryBuilder = null;

	
	@Override
	public void cancel() {}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {
			
			@Override
			public String getDescription() {
				return "Compute Categories (Mapper)";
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
				return "computeCategoriesMapperRecords";
			}
			
			@Override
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
		
		// Category settings come from the context properties, not from the component parameters;
		// they drive generalization and filtering in the output iterator.
		this.categoryParams = (CategoryBuilderAPI.CategoryParams)context.getProperties().getAs("spssTextCategoryParams", CategoryBuilderAPI.CategoryParams.class);
		String localFinalRepositoryPath = getLocalFinalRepositoryPath(parameters);
		
		// A missing path parameter yields null, which is passed to CategoryBuildTools as is; a
		// StorageException is rethrown unchecked so init fails.
		try {
			this.categoryBuilder = new CategoryBuildTools(localFinalRepositoryPath);
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void release() {}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) { }

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Only the first non-custom channel is kept; if there is none, input stays null.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if (it.hasNext())
			this.input = it.next();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {

			// Makes the traversable yield exactly one channel.
			boolean next = true;
			
			@Override
			public boolean hasNext() {
				return next;
			}

			@Override
			public RecordChannel next() {
				next = false;
				return new RecordChannel() {

					// These fields carry one accepted category from hasNext to next, so next must
					// follow a true hasNext, and a second hasNext call moves past the pending
					// category.
					private String key;
					private String term;
					private String termType;
					private int nbDescriptorsR;
					private String serializedCategory;
					
					@Override
					public String getName() {
						return "ComputeCategoriesMapperRecords";
					}

					@Override
					public RecordIterator getRecordIterator() {
						
						return new RecordIterator() {

							// Opened once per output iterator and shared by hasNext and
							// getProgress.
							RecordIterator it = input.getRecordIterator();
							
							@Override
							public boolean hasNext() {
								try {
									while (it.hasNext()) {
										Record r = it.next();
										// Field 1 holds the term and field 2 its type, both
										// expected as StringVal.
										term = ((StringVal) r.getField(1)).getVal();
										termType = ((StringVal) r.getField(2)).getVal();
										Category_MR cat = categoryBuilder.buildInitialCategoryTree(term, termType, null, term2topReader);
										// Terms that yield no initial category are skipped.
										if (cat == null)
											continue;
										
										int nbDescriptorsR_beforeGeneralize = cat.calculateNbDescriptorsR();
										int nbTermsGeneralized = 0;
										
										// Generalization only runs when shared descriptors are
										// allowed; otherwise nbTermsGeneralized stays 0, so with
										// showOnlyGeneralized set every category is dropped below.
										if (categoryParams.isAllowSharedDescriptors()) {
											if (categoryParams.isGeneralizeWStar()) {
												nbTermsGeneralized = categoryBuilder.generalize(cat);
												cat.setNbDescriptorsGenR(nbTermsGeneralized);
												if (nbTermsGeneralized > nbDescriptorsR_beforeGeneralize) {
													boolean debug=true;
												}
											}
											cat = categoryBuilder.reBuildCategoryTreeAfterBuild(cat);
										}
										nbDescriptorsR = cat.calculateNbDescriptorsR();
										key = Integer.toString(nbDescriptorsR);
										if (categoryParams.isGeneralizeWStar()) {
											// Example: with generalizeWStar and
											// showOnlyGeneralized set, a category with 3
											// descriptors before and 5 after generalizing is kept
											// and keyed "3"; one where nothing was generalized is
											// dropped.
											if ((nbTermsGeneralized == 0	&& categoryParams.isShowOnlyGeneralized()) || nbDescriptorsR < 1)
												continue;
											// generalized categories are keyed by their size before generalization
											key = Integer.toString(nbDescriptorsR_beforeGeneralize);
										}
										else if (nbDescriptorsR < categoryParams.getMinElementsPerCat())
											continue;
										 serializedCategory = cat.toJSON();
										// Empty serializations are skipped; the loop returns false
										// only once the input is exhausted.
										if (!serializedCategory.isEmpty()) 
											return true;
									}
									return false;
								} catch (CategoryBuilderException e) {
									throw new RuntimeException(e);
								} catch (StorageException e) {
									throw new RuntimeException(e);
								} catch (DescriptorParseException e) {
									throw new RuntimeException(e);
								}
							}

							@Override
							public KeyedRecord next() {
								// The record key groups categories by descriptor count, so key "3"
								// gives "key_catbuild_3".
								return new KeyedRecord("key_catbuild_"+key, new CategoryToRecord(key, term,
									termType, nbDescriptorsR, serializedCategory));
							}

							@Override
							public float getProgress() {
								// Progress follows the input iterator, since each output record
								// consumes one or more input records.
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
	 * Returns null when the parameter is absent.
	 */
	private String getLocalFinalRepositoryPath(Parameters parameters) {
		Parameter path = parameters.getParameter(TAProperties.LOCAL_FINAL_REPOSITORY_PATH);
		if (path != null)  {
			return ((StringParamValue)path.getValueAs(StringParamValue.class)).getValue();
		}
		return null;
	}

}
