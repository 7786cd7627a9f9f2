/*
 * Mapper that runs the stream named by the "execution.xml.mapper" job property and gives the base
 * class two objects through getCustomContextInfo: a Dictionary shared by every instance in the
 * class loader, and per-instance WordNormalizerParams. init reads the stream first because both
 * objects are configured from its parameters. The template_language value picks the Language, and
 * groupingInputSpssmlLocation names the file each object loads. drainChannel keys output records
 * by the record's own key or "out", plus the task id.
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WordNormalizerMapper extends PollMapperBase<BinRecord, BinRecord> {

	private static final Logger log = LogManager.getLogger(WordNormalizerMapper.class);

	private ExecutionStream exec;

	private WordNormalizerParams myWordNormalizerParams = null;

	@Override
	public void init(final TaskContext context) {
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
			// The language is read from the stream just loaded, so this must follow
			// readFileExecutionStream. If no component carries template_language, the name passed
			// on is null.
			String language = getTemplateLanguage(exec);
			initDictionary(Language.valueOf(language));
			initWordNormalizerParams(Language.valueOf(language));
		} catch (Exception e) {
			if (log.isEnabled(Level.DEBUG))
				log.debug("Fail starting execution ", e);
			// Any failure in the steps above, including dictionary or params setup, is logged at
			// debug level and rethrown as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Static, so one Dictionary serves every WordNormalizerMapper in the class loader. The first
	 * init builds it and later ones reuse it, even when their stream names another language.
	 */
	private static Dictionary myDictionary = null;
	/**
	 * Guards the null check and construction of myDictionary, so concurrent inits build it only
	 * once.
	 */
	private static final Object myDictionaryLock = new Object();

	/**
	 * Initialize the shared Dictionary once, with the go words and the user
	 * resources of the grouping input SPSSML
	 *
	 * @param language
	 *            The Language enum
	 * @throws GrouperException
	 *             exception on lang error or user resource upload error
	 */
	private void initDictionary(Language language) throws GrouperException {
		synchronized (myDictionaryLock) {
			// Later calls find the dictionary already set and return without reading the file
			// again.
			if (myDictionary == null) {
				if (log.isEnabled(Level.INFO))
					log.info("initialise dictionary with lang=" + language);
				myDictionary = new Dictionary(language);
				myDictionary.loadGoWords();
				String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(exec);
				FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
				InputStream inputSpssmlStream = new BufferedInputStream(
						fs.readFile(new Path(groupingInputSpssmlLocation)));
				myDictionary.loadUserResourceFromSpssml(inputSpssmlStream);
				IOUtils.close(new Closeable[] { inputSpssmlStream });
			}
		}
	}

	/**
	 * Unlike the dictionary, these parameters are rebuilt for every mapper instance. The step
	 * starts from the large-corpus defaults for the language, then initialises them from the same
	 * file the dictionary reads.
	 */
	private void initWordNormalizerParams(Language lang) throws SPSSMLHelperException {
		myWordNormalizerParams = WordNormalizerParamsSupplier.createLargeCorpusParams(lang);
		String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(exec);
		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		InputStream inputSpssmlStream = new BufferedInputStream(
				fs.readFile(new Path(groupingInputSpssmlLocation)));
		myWordNormalizerParams.initWithSPSSML(inputSpssmlStream);
		IOUtils.close(new Closeable[] { inputSpssmlStream });
	}

	@Override
	protected Map<String, Object> getCustomContextInfo() {
		// A new map is built on each call. The dictionary entry is the shared static instance and
		// the params entry is this instance's own. Both are null if init has not run.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("spssTextDictionary", myDictionary);
		map.put("spssTextWordNormalizerParams", myWordNormalizerParams);
		return map;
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
			// A record with a key is emitted under that key and this taskId, any other non-null
			// record under "out" and this taskId, and nulls are dropped.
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

	/**
	 * Scans components in stream order and returns the first template_language value it finds,
	 * read as a StringParamValue, or null when no component has one. If the second of three
	 * components carries it, the scan stops there.
	 */
	private String getTemplateLanguage(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter lang = sc.getParameters().getParameter("template_language");
			if (lang != null)
				return (String) ((StringParamValue) lang.getValueAs(StringParamValue.class))
						.getValue();
		}
		return null;
	}

	/**
	 * Get the groupingInputSpssmlLocation parameter.
	 *
	 * @param exec
	 *            the execution stream with the parameter values
	 * @return The value of the groupingInputSpssmlLocation parameter or null
	 */
	private String getGroupingInputSpssmlLocation(final ExecutionStream exec) {
		// Same first-match scan as getTemplateLanguage, applied to groupingInputSpssmlLocation.
		// Both init helpers call it separately.
		for (StreamComponent sc : exec.getComponents()) {
			Parameter groupingResourceLocation = sc.getParameters().getParameter(
					"groupingInputSpssmlLocation");
			if (groupingResourceLocation != null)
				return (String) ((StringParamValue) groupingResourceLocation
						.getValueAs(StringParamValue.class)).getValue();
		}
		return null;
	}

}
