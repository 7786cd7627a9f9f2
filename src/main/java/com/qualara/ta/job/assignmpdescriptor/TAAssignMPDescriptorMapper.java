/*
 * Mapper task for the descriptor job. On init it loads the mapper execution stream named by
 * "execution.xml.mapper", starts the engine, and builds category parameters from the stream's
 * first component. Those parameters are published to the session context under
 * "spssTextCategoryParams". drainChannel then emits every non-null output record with a DualKey
 * that includes this task's id. init must finish before getStream or getCustomContextInfo is used,
 * since both return fields it sets.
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MapReduce mapper for the text analytics requests
 */
public class TAAssignMPDescriptorMapper extends PollMapperBase<BinRecord, BinRecord> {
    private static final Logger log = LogManager.getLogger(TAAssignMPDescriptorMapper.class);
    private ExecutionStream exec;
    private CategoryBuilderAPI.CategoryParams myCategoryParams = null;

    public TAAssignMPDescriptorMapper() {
	}
    
	@Override
	public void init(TaskContext context)
	{
        try 
		{
            super.init(context);
            
            if (log.isEnabled(Level.DEBUG))
                log.debug(jobProperties);

            // read the execution plan string from the property with this name
            exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.mapper", fs);
            
            if (log.isEnabled(Level.DEBUG)) 
                log.debug("Computing mapper E-XML: " + exec.toXmlString());
            
            // The stream was read with the file system field as set by super.init; after this
            // point that field holds the registered FileSystemProvider.
            this.fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
            MapReduceHelpers.initEngine(context);
            
            // The parameters are built from the same stream the task executes, so they match the
            // configuration of its first component.
            myCategoryParams = initCategoryParams(exec);
        }
		catch (Exception e)
        {
        	if (log.isEnabled(Level.DEBUG))
        		log.debug("Fail starting execution ",e);
        	// Any init failure is rethrown as IllegalStateException so the task fails; the cause
        	// is logged here only at DEBUG level.
        	throw new IllegalStateException(e);
        }
    }
	
    /**
     * Overrides the mapper method to put extra information in the MapReduce session context.
     */
    @Override
    protected Map<String, Object> getCustomContextInfo() {
    	// A new map is built on each call, but it always holds the same parameters object created
    	// in init.
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("spssTextCategoryParams",myCategoryParams);
    	return map;
    }
    
    @Override
    protected ExecutionStream getStream() {
        return exec;
    }

    @Override
    protected void drainChannel(RecordChannel channel) {
        // Keyed records use their own key with the task id. Other non-null records all share the
        // key "out", and nulls are skipped.
        RecordIterator it = channel.getRecordIterator();
        while (it.hasNext()) {
            Record r = it.next();
            // emit outputs (key will use the first ID/ORD pair so analytics will be reassembled into individual
            // records)
            if (r instanceof KeyedRecord) {  
                KeyedRecord kRec = (KeyedRecord) r;
                outputEmitter.emit(new DualKey(kRec.getKey(), taskId), new BinRecord(kRec));
            }else if (r != null) {
                outputEmitter.emit(new DualKey("out", taskId),new BinRecord(r));
            }
        }
    }    
    
	/**
	 * Builds the category params from the parameters of the first stream component.
	 */
	private CategoryBuilderAPI.CategoryParams initCategoryParams(ExecutionStream exec){
		//get first component
		Iterator<? extends StreamComponent> iterator = exec.getComponents().iterator();
		// A stream with no components yields parameters from the no-argument constructor instead
		// of throwing.
		if(iterator.hasNext()){
			StreamComponent sc = iterator.next();
			//get spss category params from the component params
			Properties props = TaCommonUtils.convertParametersToProperties(sc.getParameters());
			//create category params object
			CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams(props);
			return params;
		}
		return new CategoryBuilderAPI.CategoryParams();
	}
	
}
