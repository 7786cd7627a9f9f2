/*
 * Runs the map step of a category build: it reads term records from the first non-custom input
 * channel, passes each term, its type and its descriptor count to
 * CategoryBuildTools.buildCategories_MR_Map, and emits each non-null result as a keyed record.
 * init must run first. It reads the category parameters from the context properties, creates the
 * build tools on the local final repository path, and decides whether final categories are built,
 * opening the term2top link reader when shared descriptors are not allowed. The output iterator
 * caches the values of one result in its hasNext and packs them in its next. release closes the
 * term2top reader and deletes its directory.
 */
package com.qualara.ta.components.categorybuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.mr.BuildCategoriesRecord;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildTools;
import com.ibm.spss.textanalytics.utils.FileUtils;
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

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ComputeCategoriesMapperRecords implements AnalyticComponent, RecordProducer {
    /**
     * log4j Logger
     */
    private static final Logger log = Logger.getLogger(ComputeCategoriesMapperRecords.class);

    /**
     * First non-custom input channel chosen by setInputData; it stays null if none is offered, and
     * every output iterator reads from it.
     */
    private RecordChannel input;
    /**
     * Category parameters taken from the context in init; when they are absent, init stops early
     * and the fields below keep their defaults.
     */
    private CategoryBuilderAPI.CategoryParams categoryParams = null;
    /**
     * Reader on the term2top links of the local final repository; it stays null when shared
     * descriptors are allowed or when its constructor throws, and it is passed to every map call.
     */
    private LinkReader term2topReader = null;
    private CategoryBuildTools categoryBuildTools = null;
    /**
     * Flag handed to each map call: true when shared descriptors are allowed or when term2top
     * opened without a StorageException, false otherwise.
     */
    private boolean buildFinalCats;
    /**
     * Local final repository path from the parameters, or null when that parameter is absent; it
     * is used for the build tools and for the term2top directory.
     */
    private String localFinalRepositoryPath;

    /**
     * Cancel ongoing job
     * 
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#cancel()
     */
    @Override
    public void cancel() {
    }

    /**
     * Define the name of the component
     * 
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#getDescriptor()
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        // A new descriptor on each call, with fixed strings and null, rather than an empty
        // Parameters, for the supported parameters.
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
                return "tadirector";
            }
        };
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("ComputeWordNormalizerMapperRecords intialisation");
        }

        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug(parameters.toString());
        }

        // Parameters come from the context property spssTextCategoryParams, not from the component
        // parameters; a null result makes init return before the build tools are created.
        categoryParams = (CategoryBuilderAPI.CategoryParams) context.getProperties().getAs("spssTextCategoryParams",
                CategoryBuilderAPI.CategoryParams.class);

        if (categoryParams == null) {
            return;
        }

        // The path is read before the build tools are created because their constructor takes it;
        // a null path is passed on as is.
        this.localFinalRepositoryPath = getLocalFinalRepositoryPath(parameters);
        try {
            // Storage and category builder failures are wrapped in RuntimeException and abort
            // init.
            categoryBuildTools = new CategoryBuildTools(localFinalRepositoryPath);
            categoryBuildTools.setParams(categoryParams);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        } catch (CategoryBuilderException e) {
            throw new RuntimeException(e);
        }

        // Allowing shared descriptors on its own enables building final categories, with no
        // term2top lookup.
        buildFinalCats = categoryParams.isAllowSharedDescriptors();

        if (!buildFinalCats) {
            /* test if final repository and term2top exists */
            buildFinalCats = true;
            // Final categories are assumed buildable and fall back to false only if creating or
            // opening term2top throws a StorageException.
            try {
                term2topReader = new LinkReaderLucene(localFinalRepositoryPath, "term2top");
                term2topReader.open();
            } catch (StorageException e) {
                buildFinalCats = false;
            }
        }
    }

    @Override
    public void release() {

        // Cleanup runs only when a term2top reader exists: it closes the reader, then deletes the
        // term2top directory under the local final repository path, and rethrows storage failures
        // unchecked.
        try {
            if (term2topReader != null) {
                term2topReader.close();
                FileUtils.deletePath(localFinalRepositoryPath + File.separator + "term2top", true);
            }
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Useless.
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {

        // Custom channels are filtered out and only the first remaining channel is kept; any
        // others are ignored, and with none, input stays null.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext()) {
            this.input = it.next();
        }
    }

    /**
     * 
     * @see com.qualara.analyticframework.componentapi.componenttype.RecordProducer#getRecordChannels()
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {

        // Yields exactly one channel: hasNext is true until next is called once, and each
        // getRecordChannels call starts a new one-shot sequence.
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

                    // Current output values, written by the iterator's hasNext and read by its
                    // next; they live on the channel, so all iterators from it share them.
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

                            // Each output iterator opens its own iterator over the input channel
                            // when it is created.
                            RecordIterator it = input.getRecordIterator();

                            @Override
                            public boolean hasNext() {
                                try {
                                    // Pulls input records until the map step returns a result, so
                                    // an input that yields null produces no output; returns false
                                    // once the input is exhausted.
                                    while (it.hasNext()) {
                                        Record r = (Record) it.next();

                                        // Input layout: field 1 is the term, field 2 its type and
                                        // field 3 the descriptor count; field 0 is not read.
                                        term = ((StringVal) r.getField(1)).getVal();
                                        termType = ((StringVal) r.getField(2)).getVal();
                                        BuildCategoriesRecord inputRecord = new BuildCategoriesRecord();
                                        inputRecord.setTerm(term);
                                        inputRecord.setType(termType);
                                        inputRecord.setNbDescR((int) ((IntVal) r.getField(3)).getVal());

                                        // The map call gets the flag and term2top reader set in
                                        // init; its output supplies the key, the count and the
                                        // serialized category tree.
                                        BuildCategoriesRecord outputRecord = categoryBuildTools
                                                .buildCategories_MR_Map(inputRecord, buildFinalCats, term2topReader);

                                        // A result was found, so it is cached for next and pulling
                                        // stops, leaving the rest of the input for later calls.
                                        if (outputRecord != null) {
                                            nbDescriptorsR = outputRecord.getNbDescR();
                                            serializedCategory = outputRecord.getCategoryTree();
                                            key = outputRecord.getKey();
                                            return true;
                                        }
                                    }
                                } catch (CategoryBuilderException e) {
                                    // Category builder failures surface from hasNext as unchecked
                                    // exceptions.
                                    throw new RuntimeException(e);
                                }
                                return false;
                            }

                            @Override
                            public KeyedRecord next() {
                                // Packs the values cached by the latest true hasNext, so hasNext
                                // must come before each next. Term and type come from the input
                                // record, and a key k1 gives the record key key_catbuild_k1.
                                return new KeyedRecord("key_catbuild_" + key, new CategoryToRecord(key, term, termType,
                                        nbDescriptorsR, serializedCategory));
                            }

                            @Override
                            public float getProgress() {
                                // Progress is the input's, so it also advances over input records
                                // the map step dropped.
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
     * Returns the string value of the local final repository path parameter, or null when that
     * parameter is not supplied.
     */
    private String getLocalFinalRepositoryPath(Parameters parameters) {
        Parameter path = parameters.getParameter(TAProperties.LOCAL_FINAL_REPOSITORY_PATH);

        if (path != null) {
            return path.getValueAs(StringParamValue.class).getValue();
        }
        return null;
    }

}
