/*
 * Reducer task for the descriptor job. init reads the job locale and the reducer execution stream
 * named by "execution.xml.reducer", then starts the engine. For each channel, drainChannel obtains
 * a writing stream from the base class and runs it to completion through an analytic-framework
 * executor.
 */
package com.qualara.ta.job.assignmpdescriptor;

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
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TAAssignMPDescriptorReducer extends PollReducerBase<BinRecord, BinRecord> {

	private static final Logger log = LogManager.getLogger(TAAssignMPDescriptorReducer.class);

	// Locale of the job
	private Locale loc;

	private ExecutionStream stream;

	private DataModel inputDataModel;

	@Override
	public void init(TaskContext context) {
		try {
			super.init(context);
			// The whole property value is treated as a language code, so "en" gives the locale en.
			// A null value makes the Locale constructor throw NullPointerException, which is
			// wrapped below.
			loc = new Locale(jobProperties.get("ae.locale"));
			if (log.isEnabled(Level.DEBUG))
				log.debug("Locale : " + loc);
			stream = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.reducer", fs);
			if (log.isEnabled(Level.DEBUG))
				log.debug("textLinkLink reducer stream: " + stream.toXmlString());
			this.fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
			MapReduceHelpers.initEngine(context);
		} catch (Exception e) {
			// Wrapping in IllegalStateException turns any init failure into a task failure with
			// the original cause attached.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void drainChannel(RecordChannel rch) {

		// Channels of type CustomRecordChannel are treated as non-data channels; every other
		// channel carries data records. The flag selects which writing stream the base class
		// builds.
		boolean dataRecs = !(rch instanceof CustomRecordChannel);
		MapReduceTask.WritingStream w = this.getWritingStream(dataRecs, rch);
		ExecutionStream writingStream = w.getStream();
		StreamExecutor af = this.getAFExecutor(writingStream);
		if (log.isEnabled(Level.DEBUG))
			log.debug("Stream : " + writingStream.toXmlString());
		// terminate runs in finally so the executor is shut down even when execute throws.
		try {
			af.execute();
		} finally {
			af.terminate();
		}

	}

	@Override
	protected ExecutionStream getStream()
	{
		return stream;
	}

	@Override
	protected DataModel getInputDataModel() 
	{
		return inputDataModel;
	}
}
