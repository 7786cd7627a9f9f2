/*
 * Sets up a reducer that first loads its execution stream from the job properties. It reads three
 * values from the stream's component parameters: the template language, the location of an spssml
 * resource file, and the person-grouping flag. From these it builds one Dictionary per task, which
 * getCustomContextInfo hands out. Each channel is drained by running a writing stream built around
 * it. init must complete before any other method is used, since exec and the dictionary are set
 * only there.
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
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TAGroupingReducer extends PollReducerBase<BinRecord, BinRecord> {
	
	private static final Logger log = LogManager.getLogger(TAGroupingReducer.class);
	private Locale loc;
	private ExecutionStream exec;
	/**
	 * Built once in init and returned by getCustomContextInfo; it stays null if init does not get
	 * that far.
	 */
	private Dictionary myDictionary = null;
	/**
	 * Stays false unless a component of the reducer stream sets doFullPartialGroupingOnPerson; it
	 * decides whether first names are loaded into the dictionary.
	 */
	private boolean bDoFullPartialGroupingOnPerson = false;
	
	
	public TAGroupingReducer() {
	}


	@Override
	public void init(TaskContext context) {
		try {
			super.init(context);
			// extract locale from properties
			loc = new Locale(jobProperties.get("ae.locale"));
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Locale : " +  loc);
			}

			// load the reducer execution stream
			exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.reducer", this.fs);
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Grouping reducer stream: " + exec.toXmlString());
			}

			// The stream above was read through the fs value held before this line; from here on
			// fs is the provider looked up in the service registry.
			fs = ServiceRegistrar.get().getService(FileSystemProvider.class);

			MapReduceHelpers.initEngine(context);
			
			// The language named by the first component carrying template_language becomes the
			// dictionary's Language.
			String language = getTemplateLanguage(exec);
			if (log.isEnabled(Level.INFO)) {
				log.info("initialise dictionary with lang="+language);
			}
			// need to use different dictionary per template
			this.myDictionary = new Dictionary(Language.valueOf(language));
			
			// read the input resource spssml location from execution stream
			String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(exec);
			// read the grouping input spssml from the file system
			FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
			
			// The file is opened through a local provider from the registry, which shadows the
			// field fs, and is buffered before the dictionary reads it.
			InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
			// load the user resources from spssml into the dictionary
			this.myDictionary.loadUserResourceFromSpssml(inputSpssmlStream);
			IOUtils.close(inputSpssmlStream);
			
			// The flag is resolved before loadFirstNames is considered; when no component carries
			// the parameter, the false default stays and no first names are loaded.
			this.bDoFullPartialGroupingOnPerson = getDoFullPartialGroupingOnPerson(exec);
			if(this.bDoFullPartialGroupingOnPerson) this.myDictionary.loadFirstNames();
			
		} catch (Exception e) {
		// Any failure above, such as an unreadable stream or spssml file, ends init with an
		// IllegalStateException wrapping the cause.
		throw new IllegalStateException(e);
	}
	}
	
	@Override
	protected Map<String, Object> getCustomContextInfo() {
		// A new map is built on each call; its one entry is the dictionary under the key
		// spssTextDictionary, null if init did not finish.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("spssTextDictionary",this.myDictionary);
		return map;
	}

	@Override
	protected void drainChannel(RecordChannel rch) {

		// Every channel that is not a CustomRecordChannel is treated as carrying data records, and
		// this flag is passed with the channel to getWritingStream.
		boolean dataRecs = !(rch instanceof CustomRecordChannel);

		MapReduceTask.WritingStream w = getWritingStream(dataRecs, rch);
		ExecutionStream writingStream = w.getStream();
		StreamExecutor af = getAFExecutor(writingStream);
		if (log.isEnabled(Level.DEBUG)) {
			log.debug("Stream : " + writingStream.toXmlString());
		}
		// terminate sits in finally, so the executor is shut down even when execute throws; the
		// exception still propagates.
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
		return null;
	}
	
	/**
	 * Scans components in stream order and returns the value of the first template_language
	 * parameter found, or null when none has it.
	 */
	private String getTemplateLanguage(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter lang = sc.getParameters().getParameter("template_language");
			if (lang != null) {
			    return (String) ((StringParamValue) lang.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

/**
 * The first component in stream order that has the parameter decides the result; later components
 * with the same parameter are ignored.
 */
private boolean getDoFullPartialGroupingOnPerson(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter doFullPartialGrouping = sc.getParameters().getParameter("doFullPartialGroupingOnPerson");
			if (doFullPartialGrouping != null) {
			    return ((BoolParamValue) doFullPartialGrouping.getValueAs(BoolParamValue.class)).getValue();
			}
		}
		// parameter not found on any component: keep the current value
		return this.bDoFullPartialGroupingOnPerson;
	}

	/**
	 * Same first-match scan as getTemplateLanguage, here for the path of the spssml file init
	 * reads; null when no component has it.
	 */
	private String getGroupingInputSpssmlLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter groupingResourceLocation = sc.getParameters().getParameter("groupingInputSpssmlLocation");
			if (groupingResourceLocation != null) {
			    return (String) ((StringParamValue) groupingResourceLocation.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

}
