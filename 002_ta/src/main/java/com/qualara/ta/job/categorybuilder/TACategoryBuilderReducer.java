/*
 * Runs the reduce side of the category-building job. init reads the locale from ae.locale and the
 * reducer execution stream from execution.xml.reducer, then initializes the engine. getStream and
 * getInputDataModel hand that stream and the fixed category-builder data model to the base class.
 * For each channel, drainChannel builds a writing stream around it and runs that stream to
 * completion.
 */
package com.qualara.ta.job.categorybuilder;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.MapReduceTask;
import com.qualara.ae.mapreduce.common.PollReducerBase;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.ta.common.TACategoryBuilderDataModel;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TACategoryBuilderReducer extends PollReducerBase<BinRecord, BinRecord> {

    private Locale loc;
    private ExecutionStream stream; // contain the E-XML logic for this reducer
    private DataModel inputDataModel;

    private static final Logger log = Logger.getLogger(TACategoryBuilderReducer.class);

    public TACategoryBuilderReducer() {
        super();
    }

    @Override
    public void init(TaskContext context) {
        try {
            super.init(context);

            // new Locale throws NullPointerException when ae.locale is absent, and the catch below
            // turns that into an IllegalStateException.
            loc = new Locale(jobProperties.get("ae.locale"));
            if (log.isEnabledFor(Level.DEBUG))
                log.debug("Locale : " + loc);

            stream = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.reducer", fs);
            if (log.isEnabledFor(Level.DEBUG))
                log.debug("textLinkLink reducer stream: " + stream.toXmlString());

            this.fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
            MapReduceHelpers.initEngine(context);
        }
        catch (Exception e) {
            // Every init failure, checked or not, surfaces as an unchecked exception with the
            // original cause attached.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void drainChannel(RecordChannel channel) {
        // A CustomRecordChannel gives false and any other channel gives true; the flag is passed
        // to getWritingStream together with the channel.
        boolean dataRecs = !(channel instanceof CustomRecordChannel);
        MapReduceTask.WritingStream writer = getWritingStream(dataRecs, channel);
        ExecutionStream writingStream = writer.getStream();
        StreamExecutor executor = getAFExecutor(writingStream);
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("Stream : " + writingStream.toXmlString());
        // terminate runs in finally so the executor is shut down even when execute throws, and the
        // exception still propagates to the caller.
        try {
            executor.execute();
        }
        finally {
            executor.terminate();
        }
    }

    @Override
    protected ExecutionStream getStream() {
        return stream;
    }

    @Override
    protected DataModel getInputDataModel() {
        // Always the same static model, regardless of job properties or the channel being read.
        return TACategoryBuilderDataModel.getDataModel();
    }

}
