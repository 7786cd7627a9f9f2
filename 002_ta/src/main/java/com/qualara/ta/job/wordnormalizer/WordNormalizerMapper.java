/*
 * Maps records for the word-normalizer job by running the mapper execution stream and re-emitting
 * each keyed output record under its own key paired with this task's id. init must read the stream
 * first, because the template language and the grouping SPSSML path are both looked up in its
 * component parameters. It then builds the dictionary and the normalizer parameters from that
 * SPSSML. The dictionary is static and built at most once per JVM under a lock, while the
 * parameters are set per instance. getCustomContextInfo exposes both under fixed keys.
 */
package com.qualara.ta.job.wordnormalizer;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParams;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParamsSupplier;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.DualKey;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.PollMapperBase;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WordNormalizerMapper extends PollMapperBase<BinRecord, BinRecord> {

	private static final Logger log = Logger.getLogger(WordNormalizerMapper.class);

	private ExecutionStream exec;
	
	private WordNormalizerParams myWordNormalizerParams = null;	
	/**
	 * Shared by all mapper instances in the JVM, and only the first init fills it. Later tasks
	 * therefore reuse the first task's language and user resources, even if their streams name
	 * different ones.
	 */
	private static Dictionary myDictionary = null;
	/**
	 * Guards the check-and-create of myDictionary so that concurrent inits in one JVM do not build
	 * it twice.
	 */
	private static final Object myDictionaryLock = new Object();
	
	@Override
	public void init(TaskContext context) {
		try {
			super.init(context);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug(jobProperties);
			}
			
			this.exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.mapper", fs);
			
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Computing mapper E-XML: " + exec.toXmlString());
			}			

			fs = ServiceRegistrar.get().getService(FileSystemProvider.class);

			MapReduceHelpers.initEngine(context);

			// The first component carrying template_language supplies the value; it is null when
			// no component sets it.
			String language = getTemplateLanguage(this.exec);
			initDictionary(Language.valueOf(language));
			
	        initWordNormalizerParams();			
			
		} catch (Exception e) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Fail starting execution ", e);
			}
			throw new IllegalStateException(e);
		}
	}
	
	private void initDictionary(Language language) throws GrouperException {
        synchronized(myDictionaryLock) {
            if (myDictionary == null) {
            	if (log.isEnabledFor(Level.INFO)) {
    				log.info("initialise dictionary with lang="+language);
    			}
            	myDictionary = new Dictionary(language);
            	// Built-in go words are loaded first, then the user resources from the grouping
            	// SPSSML are loaded into the same dictionary.
            	myDictionary.loadGoWords();
            	
            	// load user dictionary
            	String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(this.exec);
        		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
        		// The SPSSML file is read through the registered FileSystemProvider behind an
        		// 8192-byte buffer.
        		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)), 8192);
        		myDictionary.loadUserResourceFromSpssml(inputSpssmlStream);
        		IOUtils.close(new Closeable[]{inputSpssmlStream});
            }
        }		
	}	 
	
    private void initWordNormalizerParams() throws SPSSMLHelperException {
        // Starts from the large-corpus defaults, then applies settings read from the same grouping
        // SPSSML location the dictionary was loaded from.
        myWordNormalizerParams = WordNormalizerParamsSupplier.LARGE_CORPUS_PARAMS;
        
    	// configure the parameters from the grouping SPSSML resource
    	String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(this.exec);
		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)), 8192);
		myWordNormalizerParams.initWithSPSSML(inputSpssmlStream);
		IOUtils.close(new Closeable[]{inputSpssmlStream});
    }	
	    
    // protected map for every Mapper 	
	@Override
	protected Map<String, Object> getCustomContextInfo() {
		// Each call builds a new map holding the shared dictionary under spssTextDictionary and
		// this instance's parameters under spssTextWordNormalizerParams. Either value is null if
		// init has not finished.
		Map<String, Object> map = new HashMap<>();
		map.put("spssTextDictionary", myDictionary);
		map.put("spssTextWordNormalizerParams", myWordNormalizerParams);
		return map;
	}	
	
	@Override
	protected ExecutionStream getStream() {
		return this.exec;
	}

	@Override
	protected void drainChannel(RecordChannel channel) {

		// Drains the whole channel; records that are not a KeyedRecord produce no output.
		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			Record r = it.next();
			if (r instanceof KeyedRecord) {
				KeyedRecord kRec = (KeyedRecord) r;
				if (kRec instanceof KeyedRecord) {
					// The output key combines the record's own key with this task's id, so equal
					// record keys coming from different tasks stay distinct keys.
					outputEmitter.emit(new DualKey(kRec.getKey(), this.taskId), new BinRecord(kRec));
				} else {
					outputEmitter.emit(new DualKey("out", this.taskId), new BinRecord(kRec));

				}
			}
		}
	}

    /**
     * Scans the components in order and returns the first template_language value as a string, or
     * null when no component has one.
     */
    private String getTemplateLanguage(ExecutionStream exec) {
		for(StreamComponent sc : exec.getComponents()) {
			Parameter lang = sc.getParameters().getParameter("template_language");

			if(lang!=null) {
				return (String) ((StringParamValue) lang.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}	
	
    
   
	// get the path to the spssml resources
	private String getGroupingInputSpssmlLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter groupingResourceLocation = sc.getParameters().getParameter("groupingInputSpssmlLocation");
			if (groupingResourceLocation != null) {
				return (String) ((StringParamValue) groupingResourceLocation
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}	
}
