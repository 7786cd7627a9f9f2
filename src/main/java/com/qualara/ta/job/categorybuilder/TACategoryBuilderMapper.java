/*
 * Mapper task that loads its execution stream from the file named by the "execution.xml.mapper"
 * job property. It builds category parameters from the stream's first component and emits every
 * record drained from a channel under a DualKey of the record key, or "out", plus the task id.
 * getCustomContextInfo exposes those parameters under "spssTextCategoryParams". init must run
 * first, because it sets both exec and myCategoryParams.
 */
package com.qualara.ta.job.categorybuilder;

import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TACategoryBuilderMapper extends PollMapperBase<BinRecord, BinRecord> {
	private static final Logger log = LogManager.getLogger(TACategoryBuilderMapper.class);

	private ExecutionStream exec;
	private CategoryParams myCategoryParams = null;

	@Override
	public void init(TaskContext context) {
		try {
			super.init(context);
			if (log.isEnabled(Level.DEBUG)) {
				log.debug(jobProperties);
			}
			// Reads with whatever fs holds after super.init; the lines below then set fs to the
			// registry's FileSystemProvider for later use.
			exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.mapper", fs);
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Computing mapper E-XML: " + exec.toXmlString());
			}
			fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
			MapReduceHelpers.initEngine(context);

			// Must come after exec is read, because initCategoryParams walks exec's components.
			myCategoryParams = initCategoryParams();

		} catch (Exception e) {
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Fail starting execution ", e);
			}
			// Any failure during setup becomes an IllegalStateException, so the task fails at
			// init; the cause is logged only when debug is enabled.
			throw new IllegalStateException(e);
		}
	}

	protected Map<String, Object> getCustomContextInfo() {
		Map<String, Object> map = new HashMap<String, Object>();
		// Holds the default CategoryParams when the stream has no components.
		map.put("spssTextCategoryParams",myCategoryParams);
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
			// Keyed records keep their own key, any other non-null record is grouped under "out",
			// and null records are skipped; taskId forms the second part of every key.
			if (r instanceof KeyedRecord) {
				KeyedRecord kRec = (KeyedRecord) r;
				outputEmitter.emit(new DualKey(kRec.getKey(), taskId), new BinRecord(kRec));
			} else if (r != null) {
				outputEmitter.emit(new DualKey("out", taskId), new BinRecord(r));
			}
		}
	}

	private CategoryParams initCategoryParams() {
		Iterator<StreamComponent> iterator = exec.getComponents().iterator();
		// Only the first component's parameters are used; an empty component list gives a default
		// CategoryParams.
		if(iterator.hasNext()) {
			StreamComponent sc = iterator.next();
			Properties props = TaCommonUtils.convertParametersToProperties(sc.getParameters());
			CategoryParams params = new CategoryParams(props);
			return params;
		}else {
			return new CategoryParams();
		}
	}

}
