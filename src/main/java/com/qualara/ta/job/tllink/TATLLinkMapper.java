/*
 * Runs the execution stream named by the "execution.xml.mapper" job property and turns each record
 * it yields into a DualKey and BinRecord pair for the reducer. init loads the stream, the base
 * class gets it back through getStream, and drainChannel emits the results.
 */
package com.qualara.ta.job.tllink;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.DualKey;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.PollMapperBase;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.services.ServiceRegistrar;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TATLLinkMapper extends PollMapperBase<BinRecord, BinRecord> {

	private static final Logger log = LogManager.getLogger(TATLLinkMapper.class);

	private ExecutionStream exec;

	@Override
	public void init(final TaskContext context) {
		// Base initialization comes first, since every later step reads jobProperties. Any failure
		// is logged at debug level and rethrown as IllegalStateException.
		try {
			super.init(context);

			if (log.isEnabled(Level.DEBUG))
				log.debug(jobProperties);

			exec = PropertyUtils.readFileExecutionStream(jobProperties,
					"execution.xml.mapper", fs);
			if (log.isEnabled(Level.DEBUG))
				log.debug("Computing mapper E-XML: " + exec.toXmlString());

			fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
			MapReduceHelpers.initEngine(context);

		} catch (Exception e) {
			if (log.isEnabled(Level.DEBUG))
				log.debug("Fail starting execution ", e);
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected ExecutionStream getStream() {
		return exec;
	}

	protected void drainChannel(final RecordChannel channel) {
		RecordIterator it = channel.getRecordIterator();

		Record r;
		while (it.hasNext()) {
			r = it.next();
			// Keyed records keep their own key, all other records share the fixed key "out", and
			// null entries are skipped. Every key is paired with this task's taskId, so a plain
			// record is emitted under "out" plus that id.
			if (r instanceof KeyedRecord) {
				KeyedRecord kRec = (KeyedRecord) r;
				this.outputEmitter
						.emit(new DualKey(kRec.getKey(), this.taskId), new BinRecord(
								kRec));
			} else if (r != null)
				this.outputEmitter.emit(new DualKey("out", this.taskId), new BinRecord(
						r));
		}
	}

}
