/*
 * Runs a text-analytics pass as an execution shell: the runner deletes the previous local results,
 * runs an extraction MR job and, when grouping is on, normalizes words, builds component links,
 * runs a grouping MR job and merges its lead-term mapping indexes into a local Lucene store. The
 * merged store is zipped and copied to the HdfsRepositoryPath location. When nbOccsThreshold
 * exceeds 1 the runner works in two passes. The first pass extracts and groups, and the lead terms
 * it keeps become external concept dictionaries. The second pass extracts only, and then drops
 * mapping records below the threshold. Timings go into the shared summary list, and toCancel holds
 * the Cancelable of the job started most recently, so cancel() can stop it.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingWriterLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParams;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParamsSupplier;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizer_MR;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizer_SQ;
import com.ibm.spss.textanalytics.indexing.spsstoaqlconverter.SPSSIndexingToAQLConverter;
import com.ibm.spss.textanalytics.tla.TLAIndexWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.ibm.spss.textanalytics.utils.ZipUtils;
import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.ExecutionCode;
import com.qualara.ae.executionshelldef.ExecutionShell;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.executionshelldef.ShellContext;
import com.qualara.ae.executionshelldef.ShellRunner;
import com.qualara.ae.executionshelldef.ShellSpecs;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.orchestrator.director.DirectorShellBase;
import com.qualara.ae.orchestrator.shell.local.LocalExecutionConfig;
import com.qualara.ae.orchestrator.utils.OrchestratorUtils;
import com.qualara.ae.pathservice.PathService;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.Connections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.ta.asl.TAFunction;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.common.TASummary;
import com.qualara.ta.job.grouping.ASGrouperEnvirProvider;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.store.Directory;

/**
 * Shell entry point: hands out static specs, one ASL function, and a fresh director-based runner
 * per getRunner call that carries out the whole extraction and grouping flow.
 */
public class TAExecutionShell implements ExecutionShell
{
    
    private static final Logger log = Logger.getLogger(TAExecutionShell.class);
    
    /**
     * One specs instance shared by every TAExecutionShell, since getSpecs returns the same object
     * each time.
     */
    private static final TAShellSpecs SPECS = new TAShellSpecs();
    
    /**
     * Timing lines appended by every step of the runner; the field belongs to the shell instance,
     * so every runner obtained from one shell appends to this same list, and it is never cleared
     * between passes.
     */
    List<String> summary = new ArrayList<String>();
    
    @Override
    public ShellSpecs getSpecs()
    {
        return SPECS;
    }
    
    @Override
    public ShellRunner getRunner()
    {
        // Each call builds a new anonymous runner whose inherited fs comes from the registered
        // FileSystemProvider; the setting, execution, executionId and fs fields used below come
        // from DirectorShellBase.
        return new DirectorShellBase((FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class)) {

            // Set by each job builder's callback just before or while its job runs, and read by
            // cancel(), which may run on another thread; volatile makes the latest assignment
            // visible there. Only the most recent job's handle is kept.
            volatile Cancelable toCancel;

            @Override
            public void init(ShellContext setting)
            {
                // Precondition: the context's execution must be a DirectorCode, or this cast
                // throws ClassCastException; the field is set before super.init so it is already
                // populated when the base class initialises.
                ExecutionCode ec = setting.getExecution();
                this.execution = (DirectorCode) ec;
                super.init(setting);
            }
            
            @Override
            protected com.qualara.ae.orchestrator.director.DirectorShellBase.DirectorOutput invoke(ExecutionTracker tracker) {

                // performExtraction defaults to true when absent; when false nothing is deleted,
                // extracted or grouped and an empty output is returned.
                if (!isPerformExtraction(this.execution.getParameters()))
                {
                    if(log.isEnabledFor(Level.INFO)) {
                        log.info("Extraction Step skipped.");
                    }
                    return new com.qualara.ae.orchestrator.director.DirectorShellBase.DirectorOutput();
                }

                try
                {
                    // The local repository path drives both the cleanup and the later Lucene
                    // writes; the cleanup only runs when that directory already exists.
                    String localFinalRepositoryPath = getLocalFinalRepositoryPath(this.execution.getParameters());
                    File localRepository = new File(localFinalRepositoryPath);
                    if (localRepository.exists())
                    {
                        // Removes the six Lucene stores left by an earlier run, and then the
                        // externalDicts folder that an earlier thresholded run copied under the
                        // repository path.
                        deletePreviousExtraction(localFinalRepositoryPath);
                        cleanConceptsDictAboveNbOccThreshold();
                    }
                    // Defaults to 1 when the parameter is absent; a non-numeric value throws
                    // NumberFormatException before any job starts.
                    int nbOccsThreshold = getNbOccsThreshold(this.execution.getParameters());
                    // initial extraction to obtain the concepts dictionary
                    if(nbOccsThreshold>1)
                    {
                        if(log.isEnabledFor(Level.INFO))
                        {
                            log.info("Perform extraction to get concepts with GlobalFreq below threshold" + " ("
                                    + nbOccsThreshold + ")");
                        }
                        // Grouping must run in this first pass, because the merge step at its end
                        // writes the local lead-term mapping index that
                        // prepareConceptsDictAboveNbOccThreshold reads next.
                        doExtractAndGrouping(tracker,true);
                        // prepare concepts dictionary for next extraction
                        prepareConceptsDictAboveNbOccThreshold(this.execution, tracker, nbOccsThreshold);
                        
                    }
                    // Same condition as above, so the flow takes one of two branches. With a
                    // threshold of 3, it extracts and groups, builds dictionaries for threshold 3,
                    // extracts again without grouping, and then prunes records below 3. With 1, 0
                    // or a negative value it runs a single extraction with grouping.
                    if(nbOccsThreshold>1)
                    {
                        // final _real_ extraction
                        doExtractAndGrouping(tracker,false);
                        // The second pass skips grouping, so the mapping pruned here is the one
                        // merged in the first pass.
                        updateLeadTermMappingReaderWithNbOccsThreshold(localFinalRepositoryPath, nbOccsThreshold);
                    }
                    else
                    {
                        doExtractAndGrouping(tracker,true);
                    }
                    
                }
                catch (StorageException e)
                {
                    // invoke declares no checked exceptions, so storage, grouper, SPSSML and IO
                    // failures are wrapped unchecked and abort the run.
                    throw new RuntimeException(e);
                }
                catch (GrouperException e)
                {
                    throw new RuntimeException(e);
                }
                catch (SPSSMLHelperException e)
                {
                    throw new RuntimeException(e);
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
				    
                return new com.qualara.ae.orchestrator.director.DirectorShellBase.DirectorOutput();
            }
            
            // Opens a lead-term mapping writer over the local repository, removes the records
            // under the threshold and closes it; the repository must already hold the merged
            // mapping from the first pass.
            private void updateLeadTermMappingReaderWithNbOccsThreshold(String localFinalRepositoryPath,
                    int nbOccsThreshold) throws StorageException, IOException
            {
                LeadTermMappingWriterLucene leadTermMappingWriter = new LeadTermMappingWriterLucene();
                leadTermMappingWriter.setStoragePath(localFinalRepositoryPath);
                leadTermMappingWriter.open(true);
                leadTermMappingWriter.deleteRecordsBelowNbOccsThreshold(nbOccsThreshold);
                leadTermMappingWriter.close();
            }
            
            // Runs extraction and, when doGrouping is true and compilAndloadGraphOnly is not set,
            // the whole grouping chain: normalizing words, writing component links, the grouping
            // job and the index merge. The summary is only persisted when the chain reaches its
            // end.
            private void doExtractAndGrouping(ExecutionTracker tracker, boolean doGrouping) throws SPSSMLHelperException, GrouperException, StorageException, IOException
            {
                
                // Both paths come from parameters; the repository path receives the zipped
                // mapping, and the local path receives the merged index and the summary.
                String hdfsRepositoryPath = getHdfsReposositoryPath(this.execution.getParameters());
                String localFinalRepositoryPath = getLocalFinalRepositoryPath(this.execution.getParameters());
                Date date = new Date();

                // start the Extraction MR Job

                if (log.isEnabledFor(Level.INFO))
                    log.info("Starting Extraction MR Job... ");

                // The callback records the extraction job's Cancelable in toCancel, so cancel()
                // can reach this job while it runs.
                ExtractionJobBuilder xtr = new ExtractionJobBuilder(new Function1Unit<Cancelable>() {
                    
                    @Override
                    public void apply(Cancelable t)
                    {
                        toCancel = t;
                    }
                    
                });
                // The extraction output supplies the words and concepts paths that the grouping
                // steps read below, relative to the project context path.
                ExtractionOutput xtrOutput = xtr.build(setting, fs, setting.getAslRuntime(), tracker);

                // TimeUtil measures from the date captured at the start of this method, so the
                // entry covers the extraction job only.
                summary.add("Extraction MR Job completed in " + TimeUtil.getElapsedTime(date));
                if (log.isEnabledFor(Level.INFO))
                    log.info(summary.get(summary.size() - 1));

                // Extraction-only passes return here, before TASummary.addSummary, so their timing
                // stays only in the in-memory list.
                if (!doGrouping)
                {
                    return;
                }

                boolean bCompilAndLoadGraphOnly = false;
                
                // Read as a string parameter; Boolean.valueOf yields true only for "true" in any
                // case, so any other text, like "yes", leaves grouping on.
                if (this.execution.getParameters().getParameter("compilAndloadGraphOnly") != null
                        && this.execution.getParameters().getParameter("compilAndloadGraphOnly").hasValue())
                {
                    // Boolean.valueOf returns false for any text other than "true", ignoring case.
                    bCompilAndLoadGraphOnly = Boolean.valueOf((String) ((StringParamValue) this.execution
                            .getParameters().getParameter("compilAndloadGraphOnly").getValue()).getValue());
                }
                
                // When set, the method stops after extraction, with no normalizing, grouping or
                // summary output.
                if (bCompilAndLoadGraphOnly)
                    return;
                
                if (log.isEnabledFor(Level.INFO))
                    log.info("Preparing input data for Word Normalizer MR job ...");

                // Restarts the clock for the normalizing phase.
                date = new Date();
                
                // point the grouper environment at the extraction output

                Path projectPath = setting.getExecutionInfo().getContextPath();
                // The extraction output paths are relative, so they are joined to the execution's
                // context path before use.
                Path wordsPath = projectPath.concat(xtrOutput.getWordsPath());
                Path conceptsPath = projectPath.concat(xtrOutput.getConceptsPath());
                    
                // The provider hands the word list and concepts list out as input streams to the
                // iterators used by the sequential normalizer and the record channels.
                ASGrouperEnvirProvider grouperEnvProvider = new ASGrouperEnvirProvider();
                    
                grouperEnvProvider.setGlobalWordList(wordsPath.asString());
                grouperEnvProvider.setConceptsList(conceptsPath.asString());

                // prepare input data for WordNormalizer MR job
                // load spssml document into a Dictionary
                
                String inputSpssmlPath = (String) ((StringParamValue) this.execution.getParameters()
                    .getParameter("HdfsRepositoryPath").getValue()).getValue();
                // The SPSSML document sits under HdfsRepositoryPath as spssml.xml; unlike
                // getHdfsReposositoryPath, this parameter is read without a null check, so it must
                // be present here.
                Path inputSpssmlFullPath = new Path(inputSpssmlPath).appendPart("spssml.xml");
                // This local fs shadows the runner's fs field for the rest of the method.
                FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(
                    FileSystemProvider.class);
                    
                    // The first stream only feeds the normalizer parameters and is closed right
                    // after; the dictionary gets a second stream opened on the same file.
                    InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(inputSpssmlFullPath));
                    // Chosen by the size of the words folder below.
                    WordNormalizerParams wordNormalizerParams = null;
                
                    // use large job if words folder exists and its size is at least 1000000 bytes
                    long wordsSize = fs.getMetaData(wordsPath).getFolderSize();
                    // The corpus is treated as large when the words folder exists and holds at
                    // least 1000000 bytes. For example, 2500000 bytes selects the large parameters
                    // and the MR normalizer, while 400000 bytes selects the small ones and the
                    // sequential normalizer.
                    if(fs.exists(wordsPath) && wordsSize >= 1000000L)
                    {
                        wordNormalizerParams = WordNormalizerParamsSupplier.LARGE_CORPUS_PARAMS;
                    }
                    else
                    {
                        wordNormalizerParams = WordNormalizerParamsSupplier.SMALL_CORPUS_PARAMS;
                    }
                    
                    // Loads the SPSSML settings into the chosen parameters object from the
                    // supplier.
                    wordNormalizerParams.initWithSPSSML(inputSpssmlStream);
                    IOUtils.close(inputSpssmlStream);
                    
                    // Must name a Language constant exactly, or Language.valueOf throws
                    // IllegalArgumentException.
                    String language = (String)((StringParamValue)this.execution.getParameters().getParameter("template_language").getValue()).getValue();
                
                    // Built-in go words first, then the user resources from the SPSSML file, read
                    // from a fresh stream because the first one is closed.
                    Dictionary dictionary = new Dictionary(Language.valueOf(language));
                    dictionary.loadGoWords();
                    inputSpssmlStream = fs.readFile(inputSpssmlFullPath);
                    dictionary.loadUserResourceFromSpssml(inputSpssmlStream);
                    IOUtils.close(inputSpssmlStream);
                
                    // configure word normalizer
                    WordNormalizerOutput wordNormalizerInput = null;
		    // Each branch below fills componentLinkInput, which is all the grouping job needs from
		    // the normalizing phase.
		    ComponentLinkOutput componentLinkInput = null;

                    // start the MR Word Normalizer Job
                    if (fs.exists(wordsPath) && wordsSize >= 1000000L) {
                        // Runs the iterated MR normalizer and gets back the location of its last
                        // reducer records.
                        wordNormalizerInput = doWordNormalisationMR(dictionary, tracker, grouperEnvProvider, wordNormalizerParams);

                        // configure record channel with wordNormalizer output
                        WordNormalizer_MR wordNormalizer = new WordNormalizer_MR(dictionary, wordNormalizerParams);
                        // The channel reads the MR normalizer's records from that data path and
                        // uses the dictionary and an MR normalizer to turn them into component
                        // links.
                        ComponentLinkRecordChannel recordChannel = new ComponentLinkRecordChannel(wordNormalizerInput.getDataPath(), dictionary, wordNormalizer);
                        // Writes the channel's records to an asbf file in a temp location for the
                        // grouping job.
                        componentLinkInput = prepareInputDataForGroupingMRJob(recordChannel);
                    } else {
                        // Start the sequential Word Normalizer Job
                        date = new Date();
                        // The sequential branch does the same work in memory, for corpora under
                        // the size limit.
                        if (log.isEnabledFor(Level.INFO))
                            log.info("Starting WordNormalzer non-MR ...");
                        // Returns the word links in memory rather than writing them to files.
                        List<WordLink> lwordlink = doWordNormalisationSequential(dictionary, grouperEnvProvider, wordNormalizerParams);
                        // The clock was restarted at the start of this branch, so the entry covers
                        // only the sequential normalizer.
                        summary.add("WordNormalzer non-MR completed in " + TimeUtil.getElapsedTime(date));
                        if (log.isEnabledFor(Level.INFO))
                            log.info(summary.get(summary.size() - 1));

                        // This constructor takes the word links list, so the channel reads from
                        // memory rather than from a data path.
                        ComponentLinkRecordChannel recordChannel = new ComponentLinkRecordChannel(lwordlink, dictionary);
                        componentLinkInput = prepareInputDataForGroupingMRJob(recordChannel);
                    }
                    
                    
                    // start the MR Grouping Job

                    date = new Date();
                    if (log.isEnabledFor(Level.INFO))
                        log.info("Starting Grouping MR Job...");

                    // The builder combines the extraction output with the component links; this is
                    // the anonymous runner, and the callback again records the job handle in
                    // toCancel.
                    GroupingJobBuilder grp = new GroupingJobBuilder(xtrOutput, componentLinkInput, this, new Function1Unit<Cancelable>() {
                        
                        @Override
                        public void apply(Cancelable t)
                        {
                            toCancel = t;
                        }
                        
                    });
                    // The grouping output holds the record files scanned by
                    // mergeLeadTermMappingIndex.
                    GroupingOutput grpOutput = grp.build(setting, fs, setting.getAslRuntime(), tracker);

                    // Timed from the date reset just before the builder was created.
                    summary.add("Grouping MR Job completed in " + TimeUtil.getElapsedTime(date));
                    if (log.isEnabledFor(Level.INFO))
                        log.info(summary.get(summary.size() - 1));

                    // Times the merge, zipping and copy steps done by mergeLeadTermMappingIndex.
                    date = new Date();
                    if (log.isEnabledFor(Level.INFO))
                        log.info("Merge Leaderm mapping indexes...");

                    // Merge LeadTerm mapping index
                    mergeLeadTermMappingIndex(hdfsRepositoryPath, grpOutput);

                    // The entry covers the index merge together with zipping and copying the
                    // result.
                    summary.add("Merge Leaderm mapping indexes completed in " + TimeUtil.getElapsedTime(date));
                    if (log.isEnabledFor(Level.INFO))
                        log.info(summary.get(summary.size() - 1));

                    // Persists every line collected so far into the local repository, including
                    // lines from earlier steps and passes.
                    TASummary.addSummary(summary, localFinalRepositoryPath);
            }
            
            // Removes the externalDicts folder under HdfsRepositoryPath when it exists; it is a
            // no-op when the folder is absent.
            private void cleanConceptsDictAboveNbOccThreshold()
            {
                String tadsReadyZipHdfsLocation = getTadsReadyZipHdfsLocation(this.execution.getParameters()); // hdfsRepositoryPath
                Path hdfsdictsPath = new Path(tadsReadyZipHdfsLocation).appendPart("externalDicts");
                if (fs.exists(hdfsdictsPath))
                {
                    if (log.isEnabledFor(Level.DEBUG))
                    {
                        log.debug("delete directory " + hdfsdictsPath);
                    }
                    fs.delete(hdfsdictsPath);
                }
            }

            // Turns the lead terms kept by the first pass into external concept dictionaries and
            // places them under HdfsRepositoryPath/externalDicts. Only the first language is used:
            // for languages "en,fr" it copies the files of externalDicts/concepts_en.
            private void prepareConceptsDictAboveNbOccThreshold(DirectorCode execution, ExecutionTracker tracker, int nbOccsThreshold)
                    throws GrouperException, IOException, StorageException
            {
                // copy concepts dictionary to hdfs repository path in
				 // externalDicts sub folder
                
                // copy local dicts dir to HDFS repository path
                String lang = getTaLanguages(execution.getParameters())[0] ; 
                // The reader opens the local Lucene repository written by the first pass's merge
                // step.
                String localFinalRepositoryPath = getLocalFinalRepositoryPath(this.execution.getParameters());
                StorageManagerLucene storageManager = new StorageManagerLucene();
                storageManager.setStoragePath(localFinalRepositoryPath);
                LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageManager);
                leadTermMappingReader.open();
                // Converts the type-to-concepts map into dictionary files for the given language.
                SPSSIndexingToAQLConverter converter = new SPSSIndexingToAQLConverter(true);
                // first create dict folder in local FS then copy to
				 // hdfsRepositoryPath
                HashMap< String, ArrayList< String > > mapTypeToConcepts = leadTermMappingReader.getLeadFollowsNbOccsThreshold(nbOccsThreshold);
                leadTermMappingReader.close();
                // The dictionaries are written locally first, under the repository's externalDicts
                // folder, and only then copied.
                Path localdictsPath = new Path(localFinalRepositoryPath).appendPart("externalDicts");
                converter.createExternalDicts(mapTypeToConcepts, lang, localdictsPath.asString());
                
                //copy externalDicts to HDFS
                String tadsReadyZipHdfsLocation = getTadsReadyZipHdfsLocation(execution.getParameters());
                Path hdfsdictsPath = new Path(tadsReadyZipHdfsLocation).appendPart("externalDicts");
                // The folder is created and then deleted, so whatever it held beforehand is gone
                // before the fresh files are written.
                fs.createFolder(hdfsdictsPath, true);
                fs.delete(hdfsdictsPath);
                // Only the concepts_<lang> subfolder's files are copied, flat into externalDicts.
                copyLocalDirectoryToHdfs(localdictsPath.appendPart("concepts_"+lang), hdfsdictsPath);
                
            }

            // Copies each entry directly inside the local folder to a file with the same name
            // under the target path, overwriting it.
            private void copyLocalDirectoryToHdfs(Path localdictsPath, Path tadsReadyZipHdfsLocation)
                    throws FileNotFoundException
            {
                File dir = new File(localdictsPath.asString());

                // Accepts every name, so the listing is unfiltered.
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File directory, String fileName)
                    {
                        return true;
                    }
                };

                // File.list returns null when the path is not a readable directory.
                String[] filenames = dir.list(filter);
				
                // A missing or unreadable local folder makes this a no-op rather than an error.
                if (filenames == null)
                    return;
                for (String filename : filenames)
                {

                    File inputFile = new File(localdictsPath + File.separator + filename);

                    // Each file gets its own stream, which is passed to fs.createFile.
                    FileInputStream finputStream = new FileInputStream(inputFile);
                    if(log.isEnabledFor(Level.INFO))
                        log.info("Copy " + inputFile.getAbsolutePath() + " to " + tadsReadyZipHdfsLocation);
                    // Target name is the source file name appended to the destination folder.
                    Path outputFilePath = tadsReadyZipHdfsLocation.appendPart(filename);
                    fs.createFile(finputStream, outputFilePath, true);


                }

            }

            // Returns the HdfsRepositoryPath string, or null when the parameter is absent.
            private String getHdfsReposositoryPath(Parameters parameters)
            {
                Parameter param = parameters.getParameter("HdfsRepositoryPath");
                if (param != null)
                {
                    return (String) ((StringParamValue) param.getValueAs(StringParamValue.class)).getValue();
                }
                else
                    return null;
            }

            // The dictionary and zip locations resolve to the same HdfsRepositoryPath value.
            private String getTadsReadyZipHdfsLocation(Parameters parameters)
            {
                return (String) getHdfsReposositoryPath(parameters);
            }

            // Returns the LocalFinalRepositoryPath string, or null when absent.
            private String getLocalFinalRepositoryPath(Parameters parameters)
            {
                Parameter param = parameters.getParameter("LocalFinalRepositoryPath");
                if (param != null)
                {
                    return (String) ((StringParamValue) param.getValueAs(StringParamValue.class)).getValue();
                }
                else
                    return null;
            }
            
            // Splits the comma-separated languages parameter, so "en,fr" becomes ["en", "fr"];
            // returns null when absent.
            private String[] getTaLanguages(Parameters parameters) {
                Parameter lang = parameters.getParameter("languages");
                if (lang != null)
                {
                    return ((String) ((StringParamValue) lang.getValueAs(StringParamValue.class)).getValue()).split(",");
                }
                
                return null;
            }

            // Default of 1 selects the single-pass flow in invoke.
            private int getNbOccsThreshold(Parameters parameters) {
                Parameter param = parameters.getParameter("nbOccsThreshold");
                if (param != null)
                {
                    return Integer.parseInt((String) ((StringParamValue) param
                            .getValueAs(StringParamValue.class)).getValue());
                }
                return 1;
            }

            // Absent means extraction runs.
            private boolean isPerformExtraction(Parameters parameters) {
                Parameter param = parameters.getParameter("performExtraction");
                if (param != null)
                {
                    return (Boolean) ((BoolParamValue) param
                            .getValueAs(BoolParamValue.class)).getValue();
                }
                return true;
            }
            
            // Deletes six local Lucene stores: the lead-term mapping, extraction and TLA stores,
            // and the leadterm, leadtermpattern and tlalead correlation indexes.
            private void deletePreviousExtraction(String localFinalRepositoryPath) throws StorageException, IOException
            {
                
                LeadTermMappingWriterLucene leadTermMappingIndexLucene = new LeadTermMappingWriterLucene();
                leadTermMappingIndexLucene.setStoragePath(localFinalRepositoryPath);
                leadTermMappingIndexLucene.delete();
                
                ExtractionWriterLucene extractionIndexer = new ExtractionWriterLucene();
                extractionIndexer.setStoragePath(localFinalRepositoryPath);
                extractionIndexer.delete();
                
                TLAWriterLucene tlaIndexer = new TLAWriterLucene();
                tlaIndexer.setStoragePath(localFinalRepositoryPath);
                tlaIndexer.delete();
               
                // and correlation indexes
                StorageManagerLucene storageEnv = new StorageManagerLucene();
                storageEnv.setStoragePath(localFinalRepositoryPath);
                
                ExtractionIndexWriterLucene leadtermIndexWriter = new ExtractionIndexWriterLucene(storageEnv, "leadterm");
                leadtermIndexWriter.delete();
                ExtractionIndexWriterLucene leadtermPatternIndexWriter = new ExtractionIndexWriterLucene(storageEnv, "leadtermpattern");
                leadtermPatternIndexWriter.delete();
                TLAIndexWriterLucene tlaleadWriter = new TLAIndexWriterLucene(storageEnv, "tlalead");
                tlaleadWriter.delete();
            }
            
            // In-memory normalizer: it loads the global word list and the concept list only when
            // it asks for them, and then returns its word links.
            private List<WordLink> doWordNormalisationSequential(Dictionary dictionary, ASGrouperEnvirProvider grouperEnvProvider, WordNormalizerParams wordNormalizerParams) throws GrouperException
            {
                
                WordNormalizer_SQ wordNormalizer = new WordNormalizer_SQ(dictionary, wordNormalizerParams);
                
                if (wordNormalizer.doLoadGlobalWordList())
                {
                    Iterator<WordNormalizerRecord_MR> iter = this.createGlobalWordListIterator(grouperEnvProvider);
                    wordNormalizer.loadGlobalWordList(iter);
                }

                if (wordNormalizer.doLoadTermList())
                {
                    Iterator<WordNormalizerRecord_MR> iter = this.createConceptListIterator(grouperEnvProvider);
                    wordNormalizer.loadTermList(iter);
                }

                List<WordLink> wordLinks = wordNormalizer.run();

                return wordLinks;

            }
            
            // Wraps the global word list CSV as normalizer records. Column 1 is the word, column 2
            // the occurrence count (default 1), and column 3 is "1" for a term. For example,
            // "apple, 12, 1" gives apple, 12 and true, while "pear" gives pear, 1 and false.
            private Iterator<WordNormalizerRecord_MR> createGlobalWordListIterator(final ASGrouperEnvirProvider grouperEnvProvider) throws GrouperException
            {
                
                final CSVParser csvParser = new CSVParser();
                try
                {
                    InputStream inputStream = grouperEnvProvider.getGlobalWordList();
                    // A missing word list ends the run with an unchecked exception, not a
                    // GrouperException.
                    if (inputStream == null)
                    {
                        if (log.isEnabledFor(Level.WARN))
                        {
                            log.warn("grouping: no global word list to load");
                        }
                        throw new RuntimeException("grouping: no global word list to load");
                    }
                    csvParser.open(inputStream);
                }
                catch (FileNotFoundException e)
                {
                    // Opening failures are rethrown as GrouperException, which callers already
                    // declare.
                    throw new GrouperException(e);
                }
                catch (UnsupportedEncodingException e)
                {
                    throw new GrouperException(e);
                }
                
                return new Iterator<WordNormalizerRecord_MR>() {
                    
                    // The row fetched by the last hasNext call and consumed by next.
                    List<String> csvLine = null;
                    
                    @Override
                    public boolean hasNext()
                    {
                        try
                        {
                            // hasNext itself reads the next row, so callers must call hasNext
                            // exactly once before each next; a second hasNext skips a row.
                            csvLine = csvParser.next();
                        }
                        catch (IOException e)
                        {
                            throw new RuntimeException(e);
                        }
                        if (csvLine == null)
                            return false;
                        return true;
                        
                    }
                    
                    @Override
                    public WordNormalizerRecord_MR next()
                    {
                        String word = csvLine.get(0).trim();
                        int nbOccs = 1;
                        boolean isTerm = false;
                        if (csvLine.size() > 1)
                            nbOccs = Integer.parseInt(csvLine.get(1).trim());
                        if (csvLine.size() > 2)
                            isTerm = csvLine.get(2).trim().equals("1");
                        return new WordNormalizerRecord_MR(word, nbOccs, isTerm, WordNormalizerRecord_MR.RecordStatus.WORD);
                    }
                    
                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException("Not implemented");
                    }
                };
                
            }
            
            // Wraps the concepts asbf file as normalizer records flagged as terms. Concepts whose
            // type is in TAProperties.setTypeNamesNonLing are skipped.
            private Iterator<WordNormalizerRecord_MR> createConceptListIterator(ASGrouperEnvirProvider grouperEnvProvider) throws GrouperException
            {
                // WordNormalizeRecord for concepts list asbf file
                
                final InputStream inputStream = grouperEnvProvider.getConceptsList();
                if (inputStream == null)
                {
                    if (log.isEnabledFor(Level.WARN))
                    {
                        log.warn("grouping: no concepts list to load");
                    }
                    throw new RuntimeException("grouping: no concepts list to load");
                }
                AsbfParser binParser = new AsbfParser();
                Properties properties = new Properties();
                
                // The properties are empty, so the parser runs with its defaults.
                binParser.init(inputStream, properties);
                
                final Iterator<Record> itRec = binParser.iterator();
                
                return new Iterator<WordNormalizerRecord_MR>() {
                    
                    // Counts the records handed out by next, which is logged when the input runs
                    // out.
                    int nbrec = 0;
                    
                    @Override
                    public boolean hasNext()
                    {
                        
                        Record rec;
                        // Advances past rejected records and keeps the first accepted one for
                        // next; as with the CSV iterator, each hasNext call consumes input.
                        while (itRec.hasNext())
                        {
                            rec = itRec.next();
                            // field 5: concept type
                            String typeForm = ((StringVal) rec.getField(5)).getVal();
                            if (!TAProperties.setTypeNamesNonLing.contains(typeForm))
                            {
                                currentValidRec = rec;
                                return true;
                            }
                        }
                        if (log.isEnabledFor(Level.INFO))
                            log.info("Number of Concepts loaded by WordNormalizer = " + nbrec);
                        try
                        {
                            // The stream is closed here on exhaustion, and again on any later
                            // hasNext call.
                            inputStream.close();
                        }
                        catch (IOException e)
                        {
                            throw new RuntimeException("error while closing input stream");
                        }
                        return false;
                        
                    }
                    
                    // Set by hasNext; next reads from it, so next without a successful hasNext
                    // fails.
                    Record currentValidRec = null;
                    
                    @Override
                    public WordNormalizerRecord_MR next()
                    {
                        // field 0: concept form, field 4: number of occurrences
                        String conceptForm = ((StringVal) currentValidRec
                                .getField(0)).getVal();
                        // Occurrences come from field 4 as a long.
                        long conceptNbOccs = ((IntVal) currentValidRec.getField(4))
                                .getVal();
                        ++nbrec;
                        return new WordNormalizerRecord_MR(conceptForm, conceptNbOccs, true, WordNormalizerRecord_MR.RecordStatus.WORD);
                    }
                    
                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException("Not implemented");
                    }
                };
                
            }
            
            // Prepares the MR input, then runs the normalizer job five times, feeding each run's
            // reducer records into the next one. Returns the reducer-records path of the fifth run
            // with the original data model path.
            private WordNormalizerOutput doWordNormalisationMR(Dictionary dictionary, ExecutionTracker tracker, ASGrouperEnvirProvider grouperEnvProvider, WordNormalizerParams wordNormalizerParams)
                    throws GrouperException
            {
                
                Date date = new Date();

                // prepare input data for WordNormalizer MR job
                summary.add("Data preparation for Word Normalizer MR Job config= " + wordNormalizerParams);
                if (log.isEnabledFor(Level.INFO))
                    log.info(summary.get(summary.size() - 1));

                // Materialises the record channel into asbf under the -preWordNormalizer temp
                // location; the first iteration reads this output.
                WordNormalizerOutput wordNormalizerInput = prepareInputDataForWordNormalizerMRJob(dictionary, grouperEnvProvider, wordNormalizerParams);

                summary.add("Data preparation for Word Normalizer MR Job completed in " + TimeUtil.getElapsedTime(date));
                if (log.isEnabledFor(Level.INFO))
                    log.info(summary.get(summary.size() - 1));
                    
                    // start the MR Word Normalizer Job
                    
                WordNormalizerOutput wordNormalizerOutput;
                boolean stopWordNormalizer = false;
                // Trace: runs happen with numIter 1, 2, 3, 4 and 5; after the fifth run numIter is
                // already 5, so the loop stops and exactly five jobs have run.
                int numIter = 1;
                do
                {
                    date = new Date();
                    if (log.isEnabledFor(Level.INFO))
                        log.info("Starting Word Normalizer MR Job...");
                    if (log.isEnabledFor(Level.DEBUG))
                        log.debug("input data for Word Normalizer: " + wordNormalizerInput.toString());
                    // Each iteration registers its own job handle, so cancel() always targets the
                    // iteration currently running.
                    WordNormalizerJobBuilder wordNormalizer = new WordNormalizerJobBuilder(wordNormalizerInput, this, new Function1Unit<Cancelable>() {
                        
                        @Override
                        public void apply(Cancelable t)
                        {
                            toCancel = t;
                        }
                    });
                    wordNormalizerOutput = wordNormalizer
                            .build(setting, fs, setting.getAslRuntime(), tracker, numIter);
                    
                    summary.add("Word Normalizer MR Job completed in " + TimeUtil.getElapsedTime(date));
                    if (log.isEnabledFor(Level.INFO))
                        log.info(summary.get(summary.size() - 1));

                    // at most 5 iterations
                    if (numIter >= 5)
                        stopWordNormalizer = true;
                    else
                        ++numIter;
                    // The next input is the WordNormalizerReducerRecords folder under this run's
                    // output, while the data model path stays the one from data preparation.
                    wordNormalizerInput = new WordNormalizerOutput(wordNormalizerOutput.getDataPath().concat(
                            new Path("WordNormalizerReducerRecords")),
                            wordNormalizerInput.getDataModelPath());
                    
                }
                while (!stopWordNormalizer);

                return wordNormalizerInput;

            }
            
            // Streams the normalizer's input records, built from the dictionary and the
            // environment lists, into an asbf file under the -preWordNormalizer temp location. It
            // does this by running a one-component stream locally.
            private WordNormalizerOutput prepareInputDataForWordNormalizerMRJob(final Dictionary dictionary, final ASGrouperEnvirProvider grouperEnvProvider, final WordNormalizerParams wordNormalizerParams) throws GrouperException
            {
                
                final PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
                
                final WordNormalizerRecordChannel recordChannel = new WordNormalizerRecordChannel(dictionary, grouperEnvProvider, wordNormalizerParams);
                
                // configure data writer component

                Path projectPath = this.setting.getExecutionInfo().getContextPath();

                // Data and data model files share one project temp folder derived from the
                // execution id, each resolved against the context path.
                WordNormalizerOutput wordNormalizerOutput = new WordNormalizerOutput(
                        projectPath.concat(ps.getProjectTempDataLocation(this.executionId
                                + "-preWordNormalizer").appendPart(
                                "PreWordNormalizer.asbf")),
                        projectPath.concat(ps
                                .getProjectTempDataLocation(this.executionId + "-preWordNormalizer")
                                .appendPart("PreWordNormalizer.datamodel")));
                Path preWordNormalizerFullTempLocation = OrchestratorUtils.makeFullTempLocation(this.setting
                        .getExecutionInfo().getContextPath(), this.executionId
                        + "-preWordNormalizer");
                // The temp folder and its out subfolder are created before the stream runs.
                this.fs.createFolder(preWordNormalizerFullTempLocation, true);
                this.fs.createFolder(new Path(preWordNormalizerFullTempLocation.asString()).appendPart("out"), true);
                        
                // Captured as final so the anonymous ExecutionContext below can read it.
                final ShellContext fsetting = this.setting;

                // The writer component needs a class name, so a throwaway asbf writer is created
                // only to read its class.
                Parameter clasParam = new Parameter("class", new StringParamValue(((IODataService) ServiceRegistrar.get()
                        .getService(IODataService.class)).createWriter("asbf").getClass().getName()));
                Parameter configParam = new Parameter("config", new StructParamValue());
                Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));

                // A single datawrite component with id "0" writes to the data and data model
                // destinations given as URIs.
                StreamComponent st = new StreamComponent.Builder().setComponentId("datawrite").setModuleId("datawrite").setId("0").setParameters(
                        new Parameters(Parameter.makeStringParam("dataDestination", wordNormalizerOutput.getDataPath().asUri()), Parameter.makeStringParam("dataModelDestination", wordNormalizerOutput.getDataModelPath().asUri()),
                        writerParam)).build();
                
                StreamExecutor af = StreamExecutor.newExecutor(new ExecutionStream.Builder().setApplicationInputData(
                        new IdMapping<TraversableBuilder<RecordChannel>>() {
                            {
                                // Maps input id "0" to the record channel; the connection then
                                // joins component "0" with the application input.
                                mapId("0", AFUtils.toTraversableBuilder(recordChannel));
                            }
                        })
                        .setComponents(new Components(st))
                        .setDataConnections(new DataConnections(new Connections().connect("0", "application"))).build(),
                        new ExecutionContext() {
                            
                            @Override
                            public int getContextSeed()
                            {
                                return fsetting.getContextSeed();
                            }
                            
                            @Override
                            public String getExecutionId()
                            {
                                // Suffixed so this sub-execution's id differs from the runner's
                                // own id.
                                return fsetting.getExecutionInfo().getExecutionId() + "-preWordNormalizer";
                            }
                            
                            @Override
                            public String resolvePath(String path)
                            {
                                Path contextPath = fsetting.getExecutionInfo().getContextPath();
                                return contextPath.concat(new Path(path)).asString();
                            }
                            
                            @Override
                            public ContextProperties getProperties()
                            {
                                ContextProperties p = new ContextProperties();
                                // Supplies a file system bound to the execution's user, and leaves
                                // the property out when createWithUser returns null.
                                FileSystemProvider fs = ((FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class)).createWithUser(fsetting.getExecutionInfo().getUser());
                                if (fs != null)
                                    p.put(FileSystemProvider.class.getName(), fs);
                                return p;
                            }
                        }, new LocalExecutionConfig());
                
                af.execute();
                
                if (log.isEnabledFor(Level.INFO))
                {
                    // Logged only after execute returns, so the channel's summary reflects the
                    // records it produced.
                    log.info("Data preparation for Word Normalizer MR Job summary: " + recordChannel.getSummary());
                }

                return wordNormalizerOutput;

            }
            
            // Same one-component write stream as the normalizer preparation, but it stores the
            // component links under the -componentLink temp location for the grouping job.
            private ComponentLinkOutput prepareInputDataForGroupingMRJob(final ComponentLinkRecordChannel recordChannel) throws GrouperException
            {
                
                final PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
                
                // configure data writer component

                Path projectPath = this.setting.getExecutionInfo().getContextPath();

                ComponentLinkOutput componentLinkOutput = new ComponentLinkOutput(
                        projectPath.concat(ps.getProjectTempDataLocation(this.executionId
                                + "-componentLink").appendPart(
                                "ComponentLink.asbf")),
                        projectPath.concat(ps
                                .getProjectTempDataLocation(this.executionId + "-componentLink")
                                .appendPart("ComponentLink.datamodel")));
                Path componentLinkFullTempLocation = OrchestratorUtils.makeFullTempLocation(this.setting
                        .getExecutionInfo().getContextPath(), this.executionId
                        + "-componentLink");
                // The folder and its out subfolder must exist before the writer runs.
                this.fs.createFolder(componentLinkFullTempLocation, true);
                this.fs.createFolder(new Path(componentLinkFullTempLocation.asString()).appendPart("out"), true);
                        
                final ShellContext fsetting = this.setting;

                // Only the class name of an asbf writer is used, as the writer component's
                // configuration.
                Parameter clasParam = new Parameter("class", new StringParamValue(((IODataService) ServiceRegistrar.get()
                        .getService(IODataService.class)).createWriter("asbf").getClass().getName()));
                Parameter configParam = new Parameter("config", new StructParamValue());
                Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));

                StreamComponent st = new StreamComponent.Builder().setComponentId("datawrite").setModuleId("datawrite").setId("0").setParameters(
                        new Parameters(Parameter.makeStringParam("dataDestination", componentLinkOutput.getDataPath().asUri()), Parameter.makeStringParam("dataModelDestination", componentLinkOutput.getDataModelPath().asUri()),
                        writerParam)).build();
                
                StreamExecutor af = StreamExecutor.newExecutor(new ExecutionStream.Builder().setApplicationInputData(
                        new IdMapping<TraversableBuilder<RecordChannel>>() {
                            {
                                mapId("0", AFUtils.toTraversableBuilder(recordChannel));
                            }
                        })
                        .setComponents(new Components(st))
                        .setDataConnections(new DataConnections(new Connections().connect("0", "application"))).build(),
                        new ExecutionContext() {
                            
                            @Override
                            public int getContextSeed()
                            {
                                return fsetting.getContextSeed();
                            }
                            
                            @Override
                            public String getExecutionId()
                            {
                                // The -componentLink suffix keeps this sub-execution's id apart
                                // from the -preWordNormalizer one.
                                return fsetting.getExecutionInfo().getExecutionId() + "-componentLink";
                            }
                            
                            @Override
                            public String resolvePath(String path)
                            {
                                Path contextPath = fsetting.getExecutionInfo().getContextPath();
                                return contextPath.concat(new Path(path)).asString();
                            }
                            
                            @Override
                            public ContextProperties getProperties()
                            {
                                ContextProperties p = new ContextProperties();
                                // The file system here is bound to the execution's user, as in the
                                // normalizer preparation.
                                FileSystemProvider fs = ((FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class)).createWithUser(fsetting.getExecutionInfo().getUser());
                                if (fs != null)
                                    p.put(FileSystemProvider.class.getName(), fs);
                                return p;
                            }
                        }, new LocalExecutionConfig());
                
                af.execute();

                return componentLinkOutput;
            }

            // Merges every serialized index record from the grouping output into the local
            // lead-term mapping store. It then zips that store to leadterm_mapping.zip and copies
            // the zip to HdfsRepositoryPath. IO failures surface as StorageException.
            private void mergeLeadTermMappingIndex(String hdfsRepositoryPath, GroupingOutput grpOutput) throws StorageException
            {

                try
                {
                    
                    String localFinalRepositoryPath = getLocalFinalRepositoryPath(this.execution.getParameters());
                    
                    Path leadtermMappingOutputDirLocal = null;

                    // Scans the grouping job's output files into readable results; the last
                    // argument is passed as null.
                    List<DirectorExecutionResults.Result> groupingResults = this.scanOutput(this.setting.getExecutionInfo()
                            .getUser(), grpOutput.getDataPath(), grpOutput.getDataModelPath(), null);
                    Iterator<DirectorExecutionResults.Result> itGroupingResult = groupingResults.iterator();
                    
                    File file;
                    Directory luceneDirectory = null;
                    
                    // local leadterm mapping index output directory

                    leadtermMappingOutputDirLocal = new Path(localFinalRepositoryPath)
                            .appendPart(StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
                    // mkdirs makes sure the mapping index directory exists before the writer opens
                    // it and before it is zipped.
                    file = new File(leadtermMappingOutputDirLocal.asString());
                    file.mkdirs();

                    if (log.isEnabledFor(Level.INFO))
                        log.info("mergeLeadTermMappingIndex: Output LeadTerm Mapping index in " + leadtermMappingOutputDirLocal);
                    
                    LeadTermMappingWriterLucene leadTermMappingIndexMerger = new LeadTermMappingWriterLucene();
                    
                    leadTermMappingIndexMerger.setStoragePath(localFinalRepositoryPath);
                    // One writer stays open across every result so all index fragments land in the
                    // same store.
                    leadTermMappingIndexMerger.open();
                    Record r;
                    RecordIterator it;
                    
                    while (itGroupingResult.hasNext())
                    {
                        DirectorExecutionResults.Result groupingResult = itGroupingResult.next();
                        RecordChannel rc_grp = groupingResult.asRecordChannel();
                        it = rc_grp.getRecordIterator();
                        String kind;
                        while (it.hasNext())
                        {
                            r = (Record) it.next();
                            // field 0: record kind, field 1: serialized index
                            kind = ((StringVal) r.getField(0)).getVal();
                            
                            // Records are read positionally: field 0 holds the kind and field 1
                            // the serialized index bytes.
                            if (kind != null)
                            {
                                
                                // Only kinds starting with INDEX_ are merged; records of any other
                                // kind are ignored.
                                if (kind.startsWith("INDEX_"))
                                {
                                    InputStream is = new BufferedInputStream(
                                            ((OpaqueVal) r.getField(1)).asInputStream());
                                    // Reads the whole opaque value into memory before merging it.
                                    byte[] bytes = IOUtils.toRawBytes(is, true);
                                    if (log.isEnabledFor(Level.INFO))
                                        log.info("MERGE " + kind + ": " + bytes.length);
                                    
                                    leadTermMappingIndexMerger.merge(bytes);
                                }
                            }
                        }
                    }
                    
                    // Closed before zipping so the index files on disk are complete.
                    leadTermMappingIndexMerger.close();
                    
                    // Zipping lead term mapping in local directory
                    // leadterm_mapping.zip file in localFinalRepositoryPath directory

                    Date date = new Date();
                    if (log.isEnabledFor(Level.INFO))
                        log.info("Zipping lead term mapping in: " + localFinalRepositoryPath);
                    String localLeadTermMappingZipPath = localFinalRepositoryPath + File.separator
                            + "leadterm_mapping.zip";
                    // The zip lands beside the index directory inside the local repository.
                    ZipUtils.doZip(leadtermMappingOutputDirLocal.asString(), localLeadTermMappingZipPath, "");
                    
                    if (log.isEnabledFor(Level.INFO))
                        log.info("Lead term mapping zip file completed in " + TimeUtil.getElapsedTime(date));

                    // copy zip file from local directory to hdfs
                    // repository folder
                    
                    FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
                    
                    // Creates the repository folder before the zip is written into it.
                    fs.createFolder(new Path(hdfsRepositoryPath), true);
                    String LeadtermMappingZipHdfsLocation = hdfsRepositoryPath + '/'
                            + "leadterm_mapping.zip";
                    OutputStream out = new BufferedOutputStream(fs.createFile(new Path(LeadtermMappingZipHdfsLocation),
                            true));
                    
                    InputStream taEnvInputStream = new FileInputStream(localLeadTermMappingZipPath);
                    // The buffer size comes from read.buffer.size in the configuration, 1024 bytes
                    // by default.
                    com.qualara.utilities.io.IOUtils.copyStream(taEnvInputStream, out, 
                            Config.getInt("read.buffer.size", 1024), true);
                    IOUtils.close(out);
                    IOUtils.close(taEnvInputStream);
                    
                }
                catch (IOException e)
                {
                    throw new StorageException(e);
                }
            }
            
            // Cancels only the job registered most recently; when no job has started yet it does
            // nothing.
            public void cancel()
            {
                if (toCancel != null)
                {
                    toCancel.cancel();
                }
            }
            
        };
    }
    
    @Override
    public FunctionDef[] getAslFunctions() {
        // Each call returns a new array holding one new TAFunction.
        return new FunctionDef[] { new TAFunction() };
    }
   
}
