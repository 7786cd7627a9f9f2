/*
 * Builds a text-analytics grouping Dictionary once per reducer task and hands it to the stream
 * components that process each reduce channel. init reads the locale and the reducer execution
 * stream from job properties. It then scans that stream's component parameters for the template
 * language, the SPSSML resource location and the person-grouping flag, and loads the dictionary
 * from them. getCustomContextInfo exposes the dictionary, and drainChannel runs one writing stream
 * per channel, so init must finish before any channel is drained.
 */
package com.qualara.ta.job.grouping;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.MapReduceTask;
import com.qualara.ae.mapreduce.common.PollReducerBase;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TAGroupingReducer extends PollReducerBase<BinRecord, BinRecord>
{
	private static final Logger log = Logger.getLogger(TAGroupingReducer.class);
	private Locale loc;
	private ExecutionStream exec;
	private Dictionary myDictionary = null;
	private boolean bDoFullPartialGroupingOnPerson = false;
	
	@Override
	public void init(TaskContext context)
	{
	  // Any failure below is rethrown as IllegalStateException, so the task fails during setup
	  // rather than reducing without a dictionary. This includes a missing or unknown template
	  // language, which Language.valueOf rejects when the name is null or unmatched.
	  try
	  {
	    super.init(context);

	    // Initialize locale resources
	    loc = new Locale(jobProperties.get("ae.locale"));
	    if (log.isEnabledFor(Level.DEBUG)){
	      log.debug("Locale : " + loc);
	    }

	    // Initialize reducer stream
	    exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.reducer", fs);
	    if (log.isEnabledFor(Level.DEBUG)){
	      log.debug("Grouping reducer stream: " + exec.toXmlString());
	    }

	    // Initialize file system resources
	    fs = ServiceRegistrar.get().getService(FileSystemProvider.class);

	    // Initialize engine resources
	    MapReduceHelpers.initEngine(context);
	    
	    String language = getTemplateLanguage(exec);
	    if (log.isEnabledFor(Level.INFO)){
	    	log.info("initialise dictionary with lang="+language);
	    }
	    this.myDictionary = new Dictionary(Language.valueOf(language));
	    
		String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(exec);

	    FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
	    InputStream inputSpssmlStream = new BufferedInputStream(
	    			fs.readFile(new Path(groupingInputSpssmlLocation)));
	    // Merges the user resources from the SPSSML file into the dictionary, and the stream is
	    // closed right after loading.
	    this.myDictionary.loadUserResourceFromSpssml(inputSpssmlStream);
	    IOUtils.close(inputSpssmlStream);
	    
	    this.bDoFullPartialGroupingOnPerson = getDoFullPartialGroupingOnPerson(exec);
	    // First-name data is loaded only when some component sets doFullPartialGroupingOnPerson to
	    // true; otherwise the dictionary holds no first names.
	    if (bDoFullPartialGroupingOnPerson)
	    {
	    	myDictionary.loadFirstNames ();
	    }
	    
	  }
	  catch (Exception e)
	  {
	    throw new IllegalStateException(e);
	  }

	}
	
	@Override
	protected Map<String,Object> getCustomContextInfo(){
		// A new map is built on each call, holding the dictionary created in init under the key
		// spssTextDictionary; before init that value is null.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("spssTextDictionary", this.myDictionary);
		return map;	
	}

	@Override
	protected void drainChannel(RecordChannel channel)
	{
	  // Channels of the custom kind are passed as non-data records, and every other channel is
	  // passed as data records to the writing stream.
	  boolean dataRecs = !(channel instanceof CustomRecordChannel);

	  MapReduceTask.WritingStream writer = getWritingStream(dataRecs, channel);
	  ExecutionStream writingStream = writer.getStream();
	  StreamExecutor executor = getAFExecutor(writingStream);
	  if (log.isEnabledFor(Level.DEBUG)) {
	    log.debug("Stream : " + writingStream.toXmlString());
	  }

	  // terminate runs in finally, so the executor is released even when execute throws, and the
	  // exception still propagates.
	  try
	  {
	    executor.execute();
	  }
	  finally
	  {
	    executor.terminate();
	  }
	}

	@Override
	protected ExecutionStream getStream()
	{
	  // Returns the same stream read in init, or null if init has not run.
	  return exec;
	}

	@Override
	protected DataModel getInputDataModel()
	{
	  return null; // default behaviour
	}
  
    private String getTemplateLanguage(ExecutionStream exec)
    {
    	// Components are scanned in stream order and the first one carrying template_language
    	// wins; null is returned when no component has it.
    	for (StreamComponent sc : exec.getComponents())
        {
            Parameter lang = sc.getParameters().getParameter("template_language");
            if (lang!=null){
    			return ((StringParamValue)lang.getValueAs(StringParamValue.class)).getValue();
   			}
            
        }
		return null;
    }

    private boolean getDoFullPartialGroupingOnPerson(ExecutionStream exec)
    {
    	// Returns the first matching component's boolean. If no component has the parameter, the
    	// current field value is kept, which is false on the call from init.
    	Iterator<StreamComponent> iterator = exec.getComponents().iterator();
    	while(iterator.hasNext())
    	{
    		StreamComponent sc = iterator.next();
            Parameter doFullPartialGrouping = sc.getParameters().getParameter("doFullPartialGroupingOnPerson");
            if (doFullPartialGrouping!=null){
            	return ((BoolParamValue)doFullPartialGrouping.getValueAs(BoolParamValue.class)).getValue();
            }
    	}
   		return this.bDoFullPartialGroupingOnPerson;
    }
    
    private String getGroupingInputSpssmlLocation(ExecutionStream exec)
    {
    	// The first component with groupingInputSpssmlLocation supplies the path, and null is
    	// returned when no component has it.
    	for (StreamComponent sc : exec.getComponents())
        {
            Parameter groupingResourceLocation = sc.getParameters().getParameter("groupingInputSpssmlLocation");
            if (groupingResourceLocation!=null){
    			return ((StringParamValue)groupingResourceLocation.getValueAs(StringParamValue.class)).getValue();
   			}
            
        }
		return null;
    }
}
