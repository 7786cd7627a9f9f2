/*
 * Map task that reads its execution stream in init from the file named by the
 * "execution.xml.mapper" property and gives it to the base class via getStream. Records the stream
 * produces reach drainChannel, which emits each under a DualKey of its key and this task's id.
 * Keyed records keep their own key, other non-null records use "out", and nulls are skipped.
 */
package com.qualara.ta.job.termlink;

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

public class TATermLinkMapper extends PollMapperBase<BinRecord, BinRecord> {

	private final static Logger log = LogManager
			.getLogger(TATermLinkMapper.class);

	private ExecutionStream exec;
	
	@Override
	public void init(TaskContext context) {

		try {

			// Must precede the reads below, which use the inherited jobProperties.
			super.init(context);

			// Initial logging
			if (log.isEnabled(Level.DEBUG)) {
				log.debug(jobProperties);
			}

			exec = PropertyUtils.readFileExecutionStream(
					jobProperties, "execution.xml.mapper", fs);
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Computing mapper E-XML: " + exec.toXmlString());
			}

			fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
			MapReduceHelpers.initEngine(context);
			
		} catch (Exception e) {
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Fail starting execution ", e);
			}
			// Setup failures are wrapped unchecked so the task does not run with an unset stream.
			throw new IllegalStateException(e);
		}

	}

	@Override
	protected ExecutionStream getStream() {
		return exec;
	}

	@Override
	protected void drainChannel(RecordChannel channel) {

		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			
			Record r = it.next();
			if (r instanceof KeyedRecord) {			
				KeyedRecord kRec = (KeyedRecord) r;

				// For example, a keyed record with key "t" in task 2 goes out as ("t", 2),
				// carrying the whole record.
				outputEmitter.emit(new DualKey(kRec.getKey(), taskId), new BinRecord(kRec));

			} else if (r != null) {

				// Every unkeyed record from one task shares the key ("out", taskId).
				outputEmitter.emit(new DualKey("out", taskId), new BinRecord(r));
			} 
		}

	}
}
