/*
 * Runs a map task that executes a stream definition read from the job properties and emits its
 * keyed output records. init loads the stream, starts the engine and builds category parameters
 * from the first stream component's parameters. getStream and getCustomContextInfo then return
 * those values, the latter under "spssTextCategoryParams", so init must finish first. drainChannel
 * forwards each keyed record as a BinRecord keyed by the record key and this task's id.
 */
package com.qualara.ta.job.assignmpdescriptor;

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

public class TAAssignMPDescriptorMapper extends PollMapperBase<BinRecord, BinRecord> {

	private static final Logger log = Logger.getLogger(TAAssignMPDescriptorMapper.class);

	private ExecutionStream exec;
	private CategoryBuilderAPI.CategoryParams myCategoryParams = null;

	@Override
	public void init(TaskContext context) {
		try {
			super.init(context);

			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug(jobProperties);
			}

			// The stream is read from the file named by the "execution.xml.mapper" job property.
			exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.mapper", fs);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Computing mapper E-XML: " + exec.toXmlString());
			}
			fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);

			MapReduceHelpers.initEngine(context);

			// The category parameters come from the stream just read, so this step must follow
			// readFileExecutionStream.
			myCategoryParams = initCategoryParams(exec);

		} catch (Exception e) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Fail starting execution ", e);
			}
			// Any failure during setup is rethrown unchecked as IllegalStateException, so the task
			// stops instead of running with a partly built state.
			throw new IllegalStateException(e);
		}
	}

	//
	// Passes the category parameters read from the stream to the mapper context
	//
	@Override
	protected Map<String, Object> getCustomContextInfo() {
		// A new map is built on each call, and its value is null if init has not set the
		// parameters.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("spssTextCategoryParams", myCategoryParams);
		return map;
	}

	@Override
	protected ExecutionStream getStream() {
		return exec;
	}

	@Override
	protected void drainChannel(RecordChannel channel) {
		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			Record r = (Record) it.next();
			// Records that are not KeyedRecord are dropped without being emitted.
			if (r instanceof KeyedRecord) {
				KeyedRecord kRec = (KeyedRecord) r;
				if (kRec instanceof KeyedRecord) {
					outputEmitter.emit(new DualKey(kRec.getKey(), taskId), 
                            new BinRecord(kRec));
				} else {
					outputEmitter
							.emit(new DualKey("out", taskId), new BinRecord(kRec));
				}
			}
		}
	}

	/**
	 * Only the first component's parameters are used, and any later components are ignored. An
	 * empty stream yields default CategoryParams.
	 */
	private CategoryBuilderAPI.CategoryParams initCategoryParams(ExecutionStream exec) {

		Iterator<StreamComponent> iterator = exec.getComponents().iterator();
		if (iterator.hasNext()) {
			StreamComponent sc = iterator.next();
			Properties props = TaCommonUtils.convertParametersToProperties(sc.getParameters());
			CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams(props);
			return params;

		} else {
			return new CategoryBuilderAPI.CategoryParams();
		}

	}
}
