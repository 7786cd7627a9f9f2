/*
 * Runs a text-extraction execution stream as a map task, building an SPSS text extractor and its
 * helpers once and keeping them in static fields shared by every mapper instance in the JVM. init
 * reads the mapper execution stream and takes its settings from component parameters. Under one
 * lock it registers itself as a user and rebuilds the shared objects only when none exist or the
 * resource location has changed: it downloads and unzips the resource archive, may copy external
 * dictionaries for a two-pass run, then sets up the extractor, and for a one-pass run also the
 * synonym rules and concept typing. getCustomContextInfo passes these objects to the stream,
 * drainChannel emits each keyed result, and onComplete drops the shared objects once the last user
 * has detached.
 */
package com.qualara.ta.job.extraction;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.ibm.spss.textanalytics.utils.ZipUtils;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.DualKey;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.PollMapperBase;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.common.TAProperties.ExtractionSolution;
import com.qualara.ta.common.TASummary;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TAExtractionMapper extends PollMapperBase<BinRecord,BinRecord> {

	private final static Logger log = Logger.getLogger(TAExtractionMapper.class);

	/**
	 * Number of mapper instances currently attached to the shared extractor. init raises it and
	 * onComplete lowers it, both under mySpssTextExtractorLock, and reaching zero clears the
	 * shared objects.
	 */
	private static int nbActiveThreadsUsingExtractor = 0;
	private static SPSSTextExtractor mySpssTextExtractor = null;
	private static ConceptTypingApplier myConceptTypingApplier = null;
	private static final Object mySpssTextExtractorLock = new Object();

	/**
	 * Location the shared extractor was last built from; each init compares its own location with
	 * it to decide whether a rebuild is needed.
	 */
	private static String tadsReadyZipHdfsLocationStatic = ""; 
	/**
	 * Pass the shared extractor was actually built for. It can differ from extractionSolution,
	 * because a do2pass request falls back to do1pass when no externalDicts folder exists.
	 */
	private static ExtractionSolution currentPass = null;  

	private static Dictionary myDictionary = null;
	private static SynoRulesManager mySynoRulesManager = null;
	
	/**
	 * Static, but every init overwrites it from its own stream, so the last mapper to initialise
	 * sets the value all of them report.
	 */
	private static boolean bSaveResultInRepository = true;

	private ExecutionStream exec;
	
	/**
	 * Set only by the init that rebuilds the extractor, which later appends "/idx" or "/xtr" to
	 * it.
	 */
	String tadsLocalPath = null;   //the local directory

	private ExtractionSolution extractionSolution = null;
	private String outputFormat = null;
	
	@Override
	public void init(TaskContext context) {
		try {
			// Runs before the reads below, which use jobProperties and fs.
			super.init(context);
		
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("TaExtractionMapper init" + jobProperties);
			
			// Loading stream from the mapper execution XML file
			exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.mapper", fs);
			
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Computing mapper E-XML: " + exec.toXmlString());
			
			// Enum.valueOf throws when no component sets the parameter or the name matches no
			// constant. The catch at the end rethrows that as IllegalStateException.
			extractionSolution = ExtractionSolution.valueOf(getExtractionSolution(exec));
			
			outputFormat = getOutputFormat(exec);

			bSaveResultInRepository = getSaveResultInRepository(exec);

			// fs is replaced only after the execution stream has been read through the earlier
			// provider.
			fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
			MapReduceHelpers.initEngine(context);

			synchronized (mySpssTextExtractorLock) {
			
				// Counted before the rebuild check so that each init is matched by one decrement
				// in onComplete, whether or not it built anything.
				nbActiveThreadsUsingExtractor++;
				if (log.isEnabledFor(Level.INFO))
					log.info("mapper attaches shared SpssTextExtractor : total=" + nbActiveThreadsUsingExtractor );
				
				String tadsReadyZipHdfsLocation = getTadsReadyZipHdfsLocation(exec);
			
				//if there is no previously saved instance of extractor or the location of tads ready changed
				if (mySpssTextExtractor == null || !tadsReadyZipHdfsLocation.equals(tadsReadyZipHdfsLocationStatic)) {
				
					// Remembered so that a later init with the same location reuses the extractor
					// instead of unzipping again.
					tadsReadyZipHdfsLocationStatic = tadsReadyZipHdfsLocation; 
					Date date = new Date(); 
					String mode = getTaMode(exec);
					String[] langModules = getTaLanguages(exec);

					//initialize the dictionary common to all extraction processes
					myDictionary = new Dictionary( Language.valueOf(langModules[0]) );
					
					//download the tads_ready from hdfs
					if (tadsReadyZipHdfsLocation!=null) {
						String workingDirectory = TAProperties.LOCAL_FS_TEMP_DIR ;

						String tadsReadyZipHdfsFullPath = tadsReadyZipHdfsLocation + File.separator + "tads_ready.zip";
						// A random UUID gives each rebuild its own directory, for example
						// TEMP/xtr-mapper-tads-<uuid>/tads_ready.zip, so a rebuild never unpacks
						// into an earlier one's files.
						tadsLocalPath = workingDirectory + "/xtr-mapper-tads-"+ UUID.randomUUID();
						String tadsReadyLocalZipLocation = tadsLocalPath + File.separator + "tads_ready.zip";

						if (log.isEnabledFor(Level.INFO))
							log.info("extraction mapper working directory=" + tadsLocalPath);
						File f = new File(tadsLocalPath);
						f.mkdirs();
						
						OutputStream tadsReadyLocalZipOuputStream = new BufferedOutputStream(new FileOutputStream(tadsReadyLocalZipLocation));
						InputStream tadsReadyHdfsZipInputStream = new BufferedInputStream(fs.readFile(new Path(tadsReadyZipHdfsFullPath)));
						IOUtils.copyStream(tadsReadyHdfsZipInputStream, tadsReadyLocalZipOuputStream, Config.getInt("read.buffer.size", 1024), true);
						IOUtils.close(new Closeable[]{tadsReadyHdfsZipInputStream});
						IOUtils.close(new Closeable[]{tadsReadyLocalZipOuputStream});
						// The unpacked directory must hold the idx and xtr subtrees that the steps
						// below use as extractor roots.
						ZipUtils.doUnzip(tadsReadyLocalZipLocation, tadsLocalPath);
					}
				
					// For two passes, the local concept_ and core_ dictionary folders for the
					// first language are deleted and recreated empty. Only dictionaries copied
					// from the filesystem then remain, for example under
					// <tads>/idx/textAnalytics/externalDicts/concept_A.
					if (extractionSolution.equals(ExtractionSolution.do2pass) ) {
					
						Path hdfsExtDictsPath = new Path(tadsReadyZipHdfsLocation).appendPart("externalDicts");
						Path hdfsConceptsExtDictsPath = hdfsExtDictsPath.appendPart("concept_" + langModules[0] );
						Path localConceptsExtDictsPath = new Path(tadsLocalPath).appendPart("idx").appendPart("textAnalytics").appendPart("externalDicts").appendPart("concept_" + langModules[0] );
						Path hdfsCoreExtDictsPath = hdfsExtDictsPath.appendPart("core_" + langModules[0] );
						Path localCoreExtDictsPath = new Path(tadsLocalPath).appendPart("idx").appendPart("textAnalytics").appendPart("externalDicts").appendPart("core_" + langModules[0] ); 
					
						FileUtils.deletePath(localConceptsExtDictsPath.asString(), true);
						FileUtils.deletePath(localCoreExtDictsPath.asString(), true);

						File f = new File(localConceptsExtDictsPath.asString());
						f.mkdirs();

						f = new File(localCoreExtDictsPath.asString());
						f.mkdirs();
					
						//check if there are external dicts
						if (fs.exists(hdfsExtDictsPath)) {
							copyHdfsDirectoryToLocal( hdfsConceptsExtDictsPath, localConceptsExtDictsPath);
							copyHdfsDirectoryToLocal( hdfsCoreExtDictsPath, localCoreExtDictsPath);
							currentPass = ExtractionSolution.do2pass;
							tadsLocalPath = tadsLocalPath + "/idx" ;
						} else {
							tadsLocalPath = tadsLocalPath + "/xtr" ;
							// The fallback forces concept-only extraction, whatever mode the
							// stream asked for.
							mode = "concept";	
							
							currentPass = ExtractionSolution.do1pass;
						}
									
					} else {
						tadsLocalPath = tadsLocalPath + "/xtr" ;
						currentPass = ExtractionSolution.do1pass;
					}
				
					if (log.isEnabledFor(Level.INFO))
						log.info("init extractor with  mode=" + mode + " currentPass=" + currentPass.toString() + " path=" + tadsLocalPath);

					// Receives the extractor timing summary written by initExtractor.
					String localFinalRepositoryPath = getLocalFinalReposirotyPath(exec);

					// currentPass must already be set here, because initExtractor reads it to
					// decide on indexing mode.
					initExtractor(mode, tadsLocalPath, localFinalRepositoryPath);
					if (log.isEnabledFor(Level.INFO))
						log.info("init extractor completed in " + TimeUtil.getElapsedTime( date ));
				
					// Synonym rules and concept typing are built only when the effective pass is
					// one pass. On a two-pass build these fields are not assigned here and keep
					// whatever they held before.
					if (extractionSolution == ExtractionSolution.do1pass || currentPass == ExtractionSolution.do1pass ) {
						
						String inputSpssmlLocation = getXtrMapperInputSpssmlLocation(exec);
						// The SPSSML file is read here for the synonym rules and read again by
						// initConceptTypingApplier.
						InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(inputSpssmlLocation)));
						SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(inputSpssmlStream);
						IOUtils.close(new Closeable[]{inputSpssmlStream});

						initSynonymRulesManager(bean, null);

						String inputTypeBaseLocation = getTypeBaseLocation(exec);
						String inputTypeUserLocation = getTypeUserLocation(exec);
						initConceptTypingApplier(inputSpssmlLocation, inputTypeBaseLocation, inputTypeUserLocation, langModules[0] );

					}

					if (log.isEnabledFor(Level.INFO))
						log.info("Extractor initialisation (entire initialisation) completed in " + TimeUtil.getElapsedTime( date ));
				}
			}
			
		} catch (Exception e) {
			// The cause is logged only at debug level and then rethrown unchecked, so init fails
			// the task instead of leaving a half-initialised mapper.
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Fail starting execution ", e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies each entry listed directly in the folder to a file of the same name in the local
	 * folder, without going into subfolders.
	 */
	private void copyHdfsDirectoryToLocal(Path hdfsdictsPath, Path localdictsPath) throws IOException {
		List<Path> lexternalDicts = fs.readFolder(hdfsdictsPath);
	
		for (Path externalDict : lexternalDicts) {
			copyHdfsFileToLocal( hdfsdictsPath.appendPart(externalDict.lastPart()), localdictsPath.appendPart(externalDict.lastPart()) );
		}
	}

	private void copyHdfsFileToLocal(Path hdfsfilePath, Path localfilePath) throws IOException {
		// FileOutputStream overwrites any local file already at this path.
		OutputStream dictOuputStream = new BufferedOutputStream(new FileOutputStream(localfilePath.asString()));
		InputStream dictInputStream = new BufferedInputStream(fs.readFile(hdfsfilePath));
		IOUtils.copyStream(dictInputStream, dictOuputStream, Config.getInt("read.buffer.size", 1024), true);
		IOUtils.close(new Closeable[]{dictInputStream});
		IOUtils.close(new Closeable[]{dictOuputStream});
	}


	/**
	 * Like the other parameter getters below, this scans components in stream order and returns
	 * the value from the first component that defines the parameter, or null if none does.
	 */
	private String getXtrMapperInputSpssmlLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter("groupingInputSpssmlLocation");
			if (resourceLocation != null) {
				return resourceLocation.getValueAs(StringParamValue.class).getValue();
			}
		}
		return null;
	}

	private String getTypeBaseLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter("typeBaseLocation");
			if (resourceLocation != null) {
				return resourceLocation.getValueAs(StringParamValue.class).getValue();
			}
		}
		return null;
	}

	private String getTypeUserLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter("typeUserLocation");
			if (resourceLocation != null) {
				return resourceLocation.getValueAs(StringParamValue.class).getValue();
			}
		}
		return null;
	}

	/**
	 * Each finished mapper detaches. Only the last one clears the shared objects, and the null
	 * extractor then forces the next init to rebuild even if the location is unchanged.
	 */
	public void onComplete() {

		synchronized (mySpssTextExtractorLock) {
			if (log.isEnabledFor(Level.INFO))
				log.info("TextExtractionMapper completed");

			
			nbActiveThreadsUsingExtractor--;
			if (log.isEnabledFor(Level.INFO))
				log.info("mapper detaches shared SpssTextExtractor : total=" + nbActiveThreadsUsingExtractor );

			if (nbActiveThreadsUsingExtractor == 0) {
				if (log.isEnabledFor(Level.INFO))
					log.info("release SpssTextExtractor shared by mappers");

				mySpssTextExtractor = null;
				myConceptTypingApplier = null;
				mySynoRulesManager = null;
				myDictionary = null;
			}
		}
	}

	/**
	 * Configures the shared extractor with no compilation, the stream's languages and its debug
	 * flag. Mode "concept" in any letter case extracts concepts only, and every other mode
	 * extracts "all".
	 */
	private void initExtractor(String mode, String tadsPath, String localFinalRepositoryPath) throws ExtractorException {
		Date date = new Date(); 
		List<String> summary = new ArrayList<String>();
	
		mySpssTextExtractor = new SPSSTextExtractor();
		mySpssTextExtractor.setRootDir(tadsPath);
		String[] langModules = getTaLanguages(exec);
		mySpssTextExtractor.setModuleLangs(langModules);
		mySpssTextExtractor.setCompil(SPSSTextExtractor.CompilationMode.none);

		if (mode.equalsIgnoreCase("concept"))
			mySpssTextExtractor.setExtract(mode);
		else mySpssTextExtractor.setExtract("all");

		mySpssTextExtractor.setDebug(getDebugMode(exec));
	
		// Indexing mode is switched on only for an effective two-pass build, so currentPass must
		// be assigned before this method is called.
		if (currentPass == ExtractionSolution.do2pass)
			mySpssTextExtractor.setIndexingMode(true);	

		if (log.isEnabledFor(Level.INFO))
			log.info("starting extractor initialisation...");
		mySpssTextExtractor.init();
		summary.add("Extractor Initialisation for mode=" + mode + " completed in " + TimeUtil.getElapsedTime(date));
		if (log.isEnabledFor(Level.INFO))
			log.info(summary.get(summary.size() - 1));
	
		
		// Adds the one-line timing summary to the local final repository path.
		TASummary.addSummary(summary, localFinalRepositoryPath);
	}

	/**
	 * Reads the SPSSML and the base and user type files from the filesystem, initialises the
	 * applier for the given language and then closes all three streams.
	 */
	private void initConceptTypingApplier(String inputSpssmlLocation, String inputTypeBaseLocation, String inputTypeUserLocation, String lang) {
		myConceptTypingApplier = new ConceptTypingApplier();
		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(inputSpssmlLocation)));
		InputStream inputTypeBaseStream = new BufferedInputStream(fs.readFile(new Path(inputTypeBaseLocation)));
		InputStream inputTypeUserStream = new BufferedInputStream(fs.readFile(new Path(inputTypeUserLocation)));
		myConceptTypingApplier.initWithXtrEnvir( inputSpssmlStream, inputTypeBaseStream, inputTypeUserStream, lang );
		IOUtils.close(new Closeable[]{inputSpssmlStream});
		IOUtils.close(new Closeable[]{inputTypeBaseStream});
		IOUtils.close(new Closeable[]{inputTypeUserStream});
	}

	/**
	 * Gives the stream the static shared objects, so every mapper's stream uses the same
	 * extractor, dictionary, rules and applier, plus this instance's task id and settings.
	 */
	protected Map<String, Object> getCustomContextInfo() {
		Map<String, Object> _map = new HashMap<String, Object>();
		_map.put("TASKID", new Integer(taskId));
		_map.put("spssTextDictionary", myDictionary);
		_map.put("spssConceptTypingApplier", myConceptTypingApplier);
		_map.put("spssTextExtractor", mySpssTextExtractor);
		_map.put("spssTextSynoRulesManager", mySynoRulesManager);
		_map.put("extractionSolution", extractionSolution.toString());
		_map.put("extractionSolutionCurrentPass", currentPass.toString());
		_map.put("outputFormat", outputFormat.toString());
		_map.put("saveResultInRepository", bSaveResultInRepository);
		
		return _map;
	}


	protected ExecutionStream getStream() {
		return this.exec;
	}

	/**
	 * Emits each KeyedRecord under its own key combined with this task's id. Records without a key
	 * are not emitted.
	 */
	protected void drainChannel(RecordChannel channel) {
		RecordIterator it = channel.getRecordIterator();

		while (it.hasNext()) {
			Record r = it.next();
			if (r instanceof KeyedRecord) {
				KeyedRecord kRec = (KeyedRecord) r;
				if (kRec instanceof KeyedRecord) {
					outputEmitter.emit(new DualKey(kRec.getKey(), taskId), new BinRecord(kRec));
				} else {
					outputEmitter.emit(new DualKey("out", taskId), new BinRecord(kRec));
				}
			}
		}
	}

	/**
	 * The value is compared with tadsReadyZipHdfsLocationStatic in init to decide whether to
	 * rebuild.
	 */
	private String getTadsReadyZipHdfsLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tadsReadyZipHdfsLocation = sc.getParameters().getParameter("tadsReadyZipHdfsLocation");
			if (tadsReadyZipHdfsLocation != null) {
				return tadsReadyZipHdfsLocation.getValueAs(StringParamValue.class).getValue();
			}
		}
		return null;
	}

	/**
	 * Used only as the destination of the extractor timing summary.
	 */
	private String getLocalFinalReposirotyPath(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tadsReadyZipHdfsLocation = sc.getParameters().getParameter("LocalFinalRepositoryPath");
			if (tadsReadyZipHdfsLocation != null) {
				return tadsReadyZipHdfsLocation.getValueAs(StringParamValue.class).getValue();
			}
		}
		return null;
	}
		
	/**
	 * Defaults to false when no component sets debugMode.
	 */
	private boolean getDebugMode(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter debugMode = sc.getParameters().getParameter("debugMode");
			if (debugMode != null) {
				return debugMode.getValueAs(BoolParamValue.class).getValue();
			}
		}
		return false;
	}
		
	/**
	 * Only "concept" changes extractor behaviour in initExtractor, and a two-pass fallback
	 * overrides whatever is returned here.
	 */
	private String getTaMode(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tamode = sc.getParameters().getParameter("mode");
			if (tamode != null) {
				return tamode.getValueAs(StringParamValue.class).getValue();
			}
		}
		return null;
	}

	/**
	 * Splits on commas without trimming, so "A, B" gives "A" and " B". Callers use index 0 as the
	 * main language.
	 */
	private String[] getTaLanguages(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter lang = sc.getParameters().getParameter("languages");
			if (lang != null) {
				String _lang = lang.getValueAs(StringParamValue.class).getValue();
				return _lang.split(",");
			}
		}
		return null;
	}

		
	/**
	 * Returns the raw name that init turns into an ExtractionSolution constant.
	 */
	private String getExtractionSolution(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter param = sc.getParameters().getParameter("extractionSolution");
			if (param != null) {
				return param.getValueAs(StringParamValue.class).getValue();
			}
		}
		return null;
	}

	/**
	 * Defaults to true when no component sets saveResultInRepository.
	 */
	private boolean getSaveResultInRepository(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter param = sc.getParameters().getParameter("saveResultInRepository");
			if (param != null) {
				return param.getValueAs(BoolParamValue.class).getValue();
			}
		}
		return true;
	}

	/**
	 * Passed on unchanged through getCustomContextInfo under the key "outputFormat".
	 */
	private String getOutputFormat(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter param = sc.getParameters().getParameter("outputFormat");
			if (param != null) {
				return param.getValueAs(StringParamValue.class).getValue();
			}
		}
		return null;
	}

	/**
	 * Builds the shared synonym rules from the loaded SPSSML, here always called with a null term
	 * normalizer.
	 */
	private void initSynonymRulesManager(SPSSMLRawBean bean, TermNormalizer termNormalizer) throws GrouperException {
		mySynoRulesManager = new SynoRulesManager();
		mySynoRulesManager.initFromSPSSML(bean,termNormalizer);
	}
}
