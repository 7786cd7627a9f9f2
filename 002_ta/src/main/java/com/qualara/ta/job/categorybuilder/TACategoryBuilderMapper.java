/*
 * Runs the map side of a category-building map-reduce job. init reads the mapper execution stream
 * named by the job property execution.xml.mapper and initializes the engine. It then builds
 * category parameters from the stream's first component. The base class receives the stream
 * through getStream and the parameters through getCustomContextInfo. drainChannel emits each keyed
 * record the stream produces as a BinRecord under a composite key. init must complete before the
 * other methods are used, because the stream and the parameters are only set there.
 */
package com.qualara.ta.job.categorybuilder;

import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.DualKey;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.PollMapperBase;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.ta.common.TaCommonUtils;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TACategoryBuilderMapper extends PollMapperBase<BinRecord, BinRecord> {

    private static final Logger log = Logger.getLogger(TACategoryBuilderMapper.class);
    private ExecutionStream exec; // contain the E-XML logic for this mapper
    /**
     * Stays null until init succeeds; init either sets it or throws, so the later calls see a
     * value built from the stream.
     */
    private CategoryBuilderAPI.CategoryParams myCategoryParams = null;

    public TACategoryBuilderMapper() {
        super();
    }

    @Override
    public void init(TaskContext context) {
        try {
            super.init(context);

            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug(jobProperties);
            }

            exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.mapper", fs); // will read property file
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Computing mapper E-XML: " + exec.toXmlString());
            }

            this.fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
            MapReduceHelpers.initEngine(context);
            // Must come after the stream is read above, because the parameters are taken from that
            // stream's components.
            myCategoryParams = initCategoryParams();
        }
        catch (Exception exc) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Fail starting execution ", exc);
            }
            throw new IllegalStateException(exc);
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Object> getCustomContextInfo() {
        Map<String, Object> map = new HashMap<String, Object>();

        // The parameters are published under the key spssTextCategoryParams, and a new map is
        // built on every call.
        map.put("spssTextCategoryParams", myCategoryParams);

        return map;
    }

    @Override
    protected ExecutionStream getStream() {
        return exec;
    }

    /**
     * @see com.qualara.ae.mapreduce.common.PollMapperBase#drainChannel(com.qualara.analyticframework.api.pull.RecordChannel)
     */
    @Override
    protected void drainChannel(RecordChannel channel) {
        RecordIterator it = channel.getRecordIterator();

        // Every record in the channel is read; records that are not KeyedRecord instances are
        // skipped and produce no output.
        while (it.hasNext()) {
            Record r = (Record) it.next();
            if (r instanceof KeyedRecord) {
                KeyedRecord kRec = (KeyedRecord) r;
                if (kRec instanceof KeyedRecord) {
                    // The composite key pairs the record's own key with this task's ID.
                    outputEmitter.emit(new DualKey(kRec.getKey(), this.taskId), new BinRecord(kRec));
                }
                else {
                    outputEmitter.emit(new DualKey("out", this.taskId), new BinRecord(kRec));
                }
            }
        }
    }

    /**
     * Only the first component supplies parameters. For example, a stream with three components
     * uses the first one's parameters and ignores the other two, and a stream with no components
     * yields default CategoryParams.
     */
    private CategoryBuilderAPI.CategoryParams initCategoryParams() {
        CategoryBuilderAPI.CategoryParams res = null;

        Iterator<StreamComponent> iterator = exec.getComponents().iterator();
        if (iterator.hasNext()) {
            StreamComponent component = iterator.next();

            Properties props = TaCommonUtils.convertParametersToProperties(component.getParameters());

            res = new CategoryBuilderAPI.CategoryParams(props);
        }
        else {
            res = new CategoryBuilderAPI.CategoryParams();
        }

        return res;
    }

}
