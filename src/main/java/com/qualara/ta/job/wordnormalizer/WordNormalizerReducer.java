/*
 * Sets up and runs a word-normalization reduce step. During init it reads the reducer execution
 * stream from the job properties, takes the template language and the grouping SPSSML location
 * from the stream's component parameters, and builds a dictionary and word normalizer parameters
 * from that SPSSML. Both objects are exposed through the custom context map to the streams run by
 * drainChannel. The dictionary is static, so every instance in the JVM shares the first one built,
 * while each instance builds its own parameters; init must run before the context map or
 * drainChannel are used.
 */
package com.qualara.ta.job.wordnormalizer;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParams;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParamsSupplier;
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
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the Word Normalization Reduce operation. Runs the reducer stream with a shared dictionary
 * and word normalizer parameters made available through the custom context info.
 */
public class WordNormalizerReducer extends PollReducerBase<BinRecord, BinRecord> {
  /**
   * Logger
   */
  private final static Logger log = LogManager.getLogger(WordNormalizerReducer.class);

  /**
   * Locale for this node
   */
  private Locale loc;
  /**
   * The execution stream to use. This is also the 'reducer' stream
   */
  private ExecutionStream exec;
  /**
   * A data model of what is coming into the stream
   */
  private DataModel inputDataModel;
  /**
   * Parameter values for the word normalizer
   * */
  private WordNormalizerParams myWordNormalizerParams = null;
  /**
   * Lock and singleton for a shared Dictionary, needed by Text Analytics Word Normalization
   */
  private static final Object myDictionaryLock = new Object();
  /**
   * Once set, this is never rebuilt, so a later reducer with a different template language still
   * gets the dictionary built for the first language seen.
   */
  private static Dictionary myDictionary = null;

  @Override
  public void init(TaskContext context) {
    try {
      super.init(context);

      loc = new Locale(jobProperties.get("ae.locale"));

      if(log.isEnabled(Level.DEBUG)) {
        log.debug("Locale : " + loc);
      }
      // read the reducer stream
      exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.reducer", fs);

      if(log.isEnabled(Level.DEBUG)) {
        log.debug("wordNormalizer reducer stream: " + exec.toXmlString());
      }
      
      // The stream above is read with the inherited fs; only afterwards is fs replaced by the
      // provider from the service registry.
      fs = ServiceRegistrar.get().getService(FileSystemProvider.class);

      MapReduceHelpers.initEngine(context);

      // This is null if no component carries template_language, and Language.valueOf then throws
      // NullPointerException; an unknown name throws IllegalArgumentException instead.
      String language = getTemplateLanguage(exec);

      // The dictionary is built before the parameters, and both must exist before
      // getCustomContextInfo hands them out.
      initDictionary(Language.valueOf(language));
      initWordNormalizerParams(Language.valueOf(language));
    } catch(Exception e) {
      // Any checked or unchecked failure during setup becomes an unchecked IllegalStateException,
      // so init either fully succeeds or aborts the task.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Starts from the large-corpus defaults for the language, then overlays settings read from the
   * grouping SPSSML file, which is read separately from the copy read by initDictionary.
   */
  private void initWordNormalizerParams(Language lang) throws SPSSMLHelperException {
    myWordNormalizerParams = WordNormalizerParamsSupplier.createLargeCorpusParams(lang);
    
    String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(exec);
    FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
    InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
    myWordNormalizerParams.initWithSPSSML(inputSpssmlStream);
    
    IOUtils.close(new Closeable[]{inputSpssmlStream});
	}

	/**
	 * The null check runs inside the lock, so among concurrent callers only the first loads go
	 * words and user resources; the rest return without reading the SPSSML file.
	 */
	private void initDictionary(Language language) throws GrouperException {
    synchronized (myDictionaryLock) {
      if (myDictionary == null) {
        if(log.isEnabled(Level.INFO)) {
          log.info("initialise dictionary with lang=" + language);
        }
        myDictionary = new Dictionary(language);
        myDictionary.loadGoWords();

        String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(exec);
        FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
        InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
        myDictionary.loadUserResourceFromSpssml(inputSpssmlStream);
        
        IOUtils.close(new Closeable[]{inputSpssmlStream});
      }
    }
  }


  /**
   * A new map is built on each call; both values are null if init has not completed.
   */
  @Override
  protected Map<String, Object> getCustomContextInfo() {
    Map<String, Object> map = new HashMap<>();
    map.put("spssTextDictionary", myDictionary);
    map.put("spssTextWordNormalizerParams", myWordNormalizerParams);
    return map;
  }

  @Override
  protected void drainChannel(RecordChannel rch) {
    
	  // Plain channels carry data records; a CustomRecordChannel is treated as non-data, which
	  // selects a different writing stream.
	  boolean dataRecs = !(rch instanceof CustomRecordChannel);
    MapReduceTask.WritingStream w = getWritingStream(dataRecs, rch);
    ExecutionStream writingStream = w.getStream();
    StreamExecutor af = getAFExecutor(writingStream);

    if(log.isEnabled(Level.DEBUG)) {
      log.debug("Stream : " + writingStream.toXmlString());
    }

    try {
      af.execute();
    }
    finally {
      // Terminate runs even when execute throws, and the exception still propagates to the caller.
      af.terminate();
    }
  }

  @Override
  protected ExecutionStream getStream() {
    return exec;
  }

  @Override
  protected DataModel getInputDataModel() {
    return inputDataModel;
  }

  /**
   * Scans components in stream order and returns the first template_language found, e.g. a value
   * "ENGLISH" on the second component wins if the first has none; returns null when none has it.
   */
  private String getTemplateLanguage(ExecutionStream exec) {
    for(StreamComponent sc : exec.getComponents()) {
      Parameter lang = sc.getParameters().getParameter("template_language");
      if(lang != null) {
        return lang.getValueAs(StringParamValue.class).getValue();
      }
    }

    return null;
  }

  /**
   * Same first-match scan as getTemplateLanguage, for the groupingInputSpssmlLocation parameter;
   * returns null when no component defines it.
   */
  private String getGroupingInputSpssmlLocation(ExecutionStream exec) {
    for(StreamComponent sc : exec.getComponents()) {
      Parameter groupingResourceLocation = sc.getParameters().getParameter("groupingInputSpssmlLocation");
      if(groupingResourceLocation != null) {
        return groupingResourceLocation.getValueAs(StringParamValue.class).getValue();
      }
    }

    return null;
  }
}
