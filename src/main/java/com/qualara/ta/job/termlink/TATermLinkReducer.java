/*
 * Reduce task that runs the reducer execution stream named by "execution.xml.reducer" and gives
 * its components a Dictionary and a TermNormalizer. getCustomContextInfo supplies them under
 * "spssTextDictionary" and "spssTextTermNormalizer". init must follow this order: base init,
 * locale, stream, then the language read from the stream, then the Dictionary for that language,
 * then a TermNormalizer built on the Dictionary and loaded with component links from shared data.
 * drainChannel wraps each channel in a writing stream, runs it and always terminates the executor.
 */
package com.qualara.ta.job.termlink;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.MapReduceTask;
import com.qualara.ae.mapreduce.common.PollReducerBase;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.ta.job.grouping.TAGroupingMapper;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TATermLinkReducer extends PollReducerBase<BinRecord, BinRecord> {

	private final static Logger log = LogManager
			.getLogger(TATermLinkReducer.class);

	private Locale loc;

	private com.qualara.analyticframework.api.stream.ExecutionStream stream;

	private DataModel inputDataModel;
	
	// Dictionary
	private Dictionary myDictionary = null;

	/**
	 * Built from myDictionary by initTermNormalizer and shared with the stream through the custom
	 * context.
	 */
	private TermNormalizer myTermNormalizer = null;


	@Override
	public void init(TaskContext context) {
		try {
			// Comes first since jobProperties, used throughout init, is inherited state.
			super.init(context);

			this.loc = new Locale(jobProperties.get("ae.locale"));
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Locale : " + this.loc);
			}

			this.stream = PropertyUtils.readFileExecutionStream(jobProperties,
					"execution.xml.reducer", fs);
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Grouping reducer stream: " + stream.toXmlString());
			}

			fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
			MapReduceHelpers.initEngine(context);

			// This has to follow the stream read, because the language is taken from the stream's
			// components.
			String language = getTemplateLanguage(stream);

			if (log.isEnabled(Level.INFO)) {
				log.info("initialise dictionary with lang=" + language);
			}

			// The dictionary's language is the template language found in the stream. If this
			// lookup throws, the catch below converts the exception to IllegalStateException.
			myDictionary = new Dictionary(
					Language.valueOf(language));

			// Runs after the dictionary exists, since the normalizer is built on it.
			initTermNormalizer();

		} catch (Exception e) {

			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates the normalizer on the current dictionary and loads it with the component links that
	 * TAGroupingMapper reads from the shared-data path. A GrouperException propagates to init,
	 * which wraps it unchecked.
	 */
	private void initTermNormalizer() throws GrouperException {

		
		// Create a TermNormalizer object using the dictionary object and
		// load the combined components iterator to it.
		myTermNormalizer = new TermNormalizer(myDictionary);

		Path componentLinkMapperSharedDataPath = null;
		String path = null;
		// path stays null unless COMPONENTLINK_MAPPER_SHARED_DATA_PATH is set.
		if (jobProperties.get("COMPONENTLINK_MAPPER_SHARED_DATA_PATH") != null)
			path = jobProperties.get("COMPONENTLINK_MAPPER_SHARED_DATA_PATH");
		componentLinkMapperSharedDataPath = new com.qualara.utilities.path.Path(path);

		myTermNormalizer.load(TAGroupingMapper
				.createComponentLinksIterator(componentLinkMapperSharedDataPath));

	}

	@Override
	protected Map<String, Object> getCustomContextInfo() {
		// A new map is built on each call, holding the current dictionary and normalizer under
		// fixed key names.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("spssTextDictionary", myDictionary);
		map.put("spssTextTermNormalizer", myTermNormalizer);
		return map;
	}

	@Override
	protected void drainChannel(RecordChannel rch) {

		// True for ordinary channels, false for CustomRecordChannel; getWritingStream receives
		// this flag with the channel.
		boolean dataRecs = !(rch instanceof CustomRecordChannel);

		// dataRecs is false for a custom record channel
		MapReduceTask.WritingStream w = getWritingStream(dataRecs, rch);
		ExecutionStream writingStream = w.getStream();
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
		return stream;
	}

	@Override
	protected DataModel getInputDataModel() {
		return this.inputDataModel;
	}

	/**
	 * Scans the components in stream order and returns the string value of the first
	 * "template_language" parameter found. It returns null when no component has one.
	 */
	private String getTemplateLanguage(ExecutionStream exec) {

		for (StreamComponent sc : exec.getComponents()) {

			Parameter lang = sc.getParameters().getParameter(
					"template_language");

			if (lang != null) {

				return ((StringParamValue) lang
						.getValueAs(StringParamValue.class)).getValue();
			}
		}

		return null;

	}

}
