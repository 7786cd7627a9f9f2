/*
 * Runs a word-normalizer analytic stream as a reducer over binary records. init reads the locale
 * and the reducer execution stream from job properties and starts the engine. It then builds a
 * dictionary and a normalizer parameter object from the SPSSML resource named by a stream
 * component parameter. getCustomContextInfo exposes both objects under fixed keys. drainChannel
 * builds and runs a writing stream for each record channel it is given. The dictionary is static,
 * shared by all instances in the class loader and guarded by a lock, while the parameters belong
 * to each instance.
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WordNormalizerReducer extends PollReducerBase<BinRecord, BinRecord>
{
    private static final Logger               log                        = Logger.getLogger(WordNormalizerReducer.class);

    private Locale                            loc;
    private ExecutionStream                   exec;
    private DataModel                         inputDataModel;
    /**
     * Stays null until initWordNormalizerParams runs near the end of init.
     */
    private WordNormalizerParams              myWordNormalizerParams     = null;

    /**
     * Guards the one-time construction of the shared dictionary below.
     */
    private static final Object               myDictionaryLock           = new Object();
    /**
     * Static, so the first reducer to initialise decides its language. A later instance whose
     * stream names another template language still reuses this dictionary.
     */
    private static Dictionary                 myDictionary               = null;


    @Override
    public void init(TaskContext context)
    {
        try
        {
            super.init(context);
            loc = new Locale(jobProperties.get("ae.locale"));

            if (log.isEnabledFor(Level.DEBUG))
                log.debug("Locale : " + loc);

            // Read before the dictionary and parameters because both take their language and
            // SPSSML location from this stream's components.
            exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.reducer", fs);

            if (log.isEnabledFor(Level.DEBUG))
                log.debug("wordNormalizer reducer stream: " + exec.toXmlString());

            // The stream above was read through the value fs held before this line. From here on
            // it holds the provider from the service registry.
            fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);

            MapReduceHelpers.initEngine(context);

            String language = getTemplateLanguage(exec);
            // A missing template_language gives null, which valueOf rejects with
            // NullPointerException. A name that matches no Language constant raises
            // IllegalArgumentException. Either way the catch below rethrows it.
            initDictionary(Language.valueOf(language));
            initWordNormalizerParams();
        }
        catch (Exception e)
        {
            // Any checked or runtime failure during setup surfaces as an unchecked exception with
            // the original as its cause.
            throw new IllegalStateException(e);
        }
    }

    private void initWordNormalizerParams() throws SPSSMLHelperException
    {
        // Starts from the large-corpus preset, then applies settings from the same SPSSML file the
        // dictionary reads.
        myWordNormalizerParams = WordNormalizerParamsSupplier.LARGE_CORPUS_PARAMS;
        String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(exec);
        FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
        InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
        myWordNormalizerParams.initWithSPSSML(inputSpssmlStream);
        IOUtils.close(new Closeable[] { inputSpssmlStream });
    }

    private void initDictionary(Language language) throws GrouperException
    {
        synchronized (myDictionaryLock)
        {
            // Checked under the lock, so only the first caller loads the dictionary and later
            // callers skip straight past.
            if (myDictionary == null)
            {
                if (log.isEnabledFor(Level.INFO))
                    log.info("initialise dictionary with lang=" + language);
                myDictionary = new Dictionary(language);
                // Go words are loaded before the user resources from the SPSSML file are added.
                myDictionary.loadGoWords();
                String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(exec);
                FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
                InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
                myDictionary.loadUserResourceFromSpssml(inputSpssmlStream);
                IOUtils.close(new Closeable[] { inputSpssmlStream });
            }
        }
    }

    /**
     * The keys spssTextDictionary and spssTextWordNormalizerParams are fixed strings. Anything
     * reading this map must use exactly these names.
     */
    protected Map<String, Object> getCustomContextInfo()
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("spssTextDictionary", myDictionary);
        map.put("spssTextWordNormalizerParams", myWordNormalizerParams);
        return map;
    }

    protected void drainChannel(RecordChannel rch)
    {
        // A CustomRecordChannel is treated as carrying non-data records. The flag selects which
        // writing stream getWritingStream returns.
        boolean dataRecs = !(rch instanceof CustomRecordChannel);

        MapReduceTask.WritingStream w = getWritingStream(dataRecs, rch);
        ExecutionStream writingStream = w.getStream();
        StreamExecutor af = getAFExecutor(writingStream);

        if (log.isEnabledFor(Level.DEBUG))
            log.debug("Stream : " + writingStream.toXmlString());

        try
        {
            af.execute();
        }
        finally
        {
            // Runs in finally so the executor is terminated even when execute throws.
            af.terminate();
        }
    }

    protected ExecutionStream getStream()
    {
        return exec;
    }

    protected DataModel getInputDataModel()
    {
        return inputDataModel;
    }

    /**
     * Scans components in order and returns the first template_language value found, or null if no
     * component has one.
     */
    private String getTemplateLanguage(ExecutionStream exec)
    {
        for (StreamComponent sc : exec.getComponents())
        {
            Parameter lang = sc.getParameters().getParameter("template_language");
            if (lang != null)
                return (String) ((StringParamValue) lang.getValueAs(StringParamValue.class)).getValue();
        }
        return null;
    }

    /**
     * Same scan as getTemplateLanguage: the first component defining groupingInputSpssmlLocation
     * wins, and null means none does.
     */
    private String getGroupingInputSpssmlLocation(ExecutionStream exec)
    {
        for (StreamComponent sc : exec.getComponents())
        {
            Parameter groupingResourceLocation = sc.getParameters().getParameter("groupingInputSpssmlLocation");
            if (groupingResourceLocation != null)
                return (String) ((StringParamValue) groupingResourceLocation.getValueAs(StringParamValue.class)).getValue();
        }
        return null;
    }
}
