/*
 * Reduce task that loads its execution stream in init from the file named by
 * "execution.xml.reducer" and exposes it through getStream. For each channel the base class passes
 * to drainChannel, it builds a writing stream around that channel, runs it with the base class's
 * executor and always terminates the executor. The locale comes from the "ae.locale" job property.
 */
package com.qualara.ta.job.groupingstep3;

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

public class GroupingStep3Reducer extends PollReducerBase<BinRecord, BinRecord> {

	private final static Logger log = LogManager.getLogger(GroupingStep3Reducer.class);

	private Locale loc;

	private com.qualara.analyticframework.api.stream.ExecutionStream exec;

	private DataModel inputDataModel;

	@Override
	public void init(TaskContext context) {
		try {
			// Runs first because jobProperties, read on the next lines, is inherited state.
			super.init(context);

			// The whole "ae.locale" value is passed as the language argument of the Locale
			// constructor.
			this.loc = new Locale(jobProperties.get("ae.locale"));
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Locale : " + this.loc);
			}

			this.exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.reducer", fs);
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("wordNormalizer reducer stream: " + exec.toXmlString());
			}

			fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
			MapReduceHelpers.initEngine(context);

		} catch (Exception e) {

			// Any setup failure, including a failed stream read, is rethrown unchecked so the
			// reducer does not start half-configured.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void drainChannel(RecordChannel rch) {

		// dataRecs is true for ordinary channels and false for CustomRecordChannel, and
		// getWritingStream receives it alongside the channel.
		boolean dataRecs = !(rch instanceof CustomRecordChannel);

		// dataRecs is false for a custom record channel
		MapReduceTask.WritingStream w = getWritingStream(dataRecs, rch);
		ExecutionStream writingStream = w.getStream();
		// A fresh executor is obtained per channel, for the writing stream built just above.
		StreamExecutor af = getAFExecutor(writingStream);

		if (log.isEnabled(Level.DEBUG)) {
			log.debug("Stream : " + writingStream.toXmlString());
		}
		try {
			af.execute();
		} finally {
			af.terminate();
		}

	}

	@Override
	protected ExecutionStream getStream() {
		return exec;
	}

	@Override
	protected DataModel getInputDataModel() {
		return this.inputDataModel;
	}

}
