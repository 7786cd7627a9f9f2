/*
 * Runs the reduce step of the category build: each record of the first non-custom input channel is
 * read as key, term, type, descriptor count and serialized category, and repacked as a
 * CategoryToRecord. No grouping, merging or filtering happens here, so each input record gives
 * exactly one output record. The single output channel declares the same
 * TACategoryBuilderDataModel as the mapper. init and release keep no state; init only writes a
 * debug log.
 */
package com.qualara.ta.components.categorybuilder;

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
import com.qualara.ta.common.TACategoryBuilderDataModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ComputeCategoriesReducerRecords implements AnalyticComponent, RecordProducer {
    /**
     * log4j Logger
     */
    private static final Logger log = Logger.getLogger(ComputeCategoriesReducerRecords.class);

    /**
     * First non-custom input channel set by setInputData; it is null until then, and each output
     * iterator reads from it.
     */
    private RecordChannel input;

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
        // A new descriptor on each call, with fixed strings and null, rather than an empty set,
        // for the supported parameters.
        return new ComponentDescriptor() {

            @Override
            public String getDescription() {
                return "Compute Categories (Reducer)";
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
                return "computeCategoriesReducerRecords";
            }

            @Override
            public String getModuleId() {
                return "tadirector";
            }
        };
    }

    /**
     * The reducer holds no parameters or resources, so init only logs them at debug level.
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug(parameters.toString());
        }
    }

    @Override
    public void release() {
    }

    /**
     * Useless.
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {

        // Only the first channel left after dropping custom channels is used; any extras are
        // ignored.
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

        // Single-channel sequence: next clears the flag, so hasNext turns false once the one
        // channel is handed out.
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
                        return "ComputeCategoriesReducerRecords";
                    }

                    @Override
                    public RecordIterator getRecordIterator() {
                        return new RecordIterator() {

                            // Each output iterator opens its own pass over the input channel.
                            RecordIterator it = input.getRecordIterator();

                            @Override
                            public boolean hasNext() {
                                // One output per input record, since hasNext delegates directly
                                // and next consumes exactly one record.
                                return it.hasNext();
                            }

                            @Override
                            public Record next() {
                                String key = null;
                                String term = null;
                                String termType = null;
                                int nbDescriptorsR;
                                String serializedCategory = null;

                                Record r = (Record) it.next();

                                // Input layout is key, term, type, descriptor count and serialized
                                // category in fields 0 to 4, the same order in which the mapper
                                // passes these values to CategoryToRecord.
                                key = ((StringVal) r.getField(0)).getVal();
                                term = ((StringVal) r.getField(1)).getVal();
                                termType = ((StringVal) r.getField(2)).getVal();
                                nbDescriptorsR = (int) ((IntVal) r.getField(3)).getVal();
                                // A non-StringVal in any string field, or a non-IntVal in field 3,
                                // fails its cast with a ClassCastException.
                                serializedCategory = ((StringVal) r.getField(4)).getVal();

                                // Unlike the mapper, the CategoryToRecord is returned without a
                                // KeyedRecord wrapper, so no key_catbuild_ prefix is added.
                                return new CategoryToRecord(key, term, termType, nbDescriptorsR, serializedCategory);
                            }

                            @Override
                            public float getProgress() {
                                // Progress mirrors the input iterator, since records map one to
                                // one.
                                return it.getProgress();
                            }
                        };
                    }

                    @Override
                    public DataModel getDataModel() {
                        // Same data model that the mapper declares for its output channel.
                        return TACategoryBuilderDataModel.getDataModel();
                    }
                };
            }
        };
    }
}
