/*
 * Runs Text Analytics extraction inside a map task. init loads the mapper execution stream from
 * the job properties. Then, under a static lock, it makes sure one SPSSTextExtractor, Dictionary
 * and SynoRulesManager are shared by every mapper instance in the JVM. These are rebuilt only when
 * none exists yet or when the stream names a different tads_ready.zip location.
 * getCustomContextInfo hands the shared objects to the stream components, and drainChannel
 * forwards their keyed records. onComplete lowers a reference count, and the last mapper to finish
 * releases the extractor and its local folder.
 */
package com.qualara.ta.job.extraction;

import com.ibm.spss.textanalytics.Language;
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
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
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
import com.qualara.utilities.config.Config;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * MapReduce mapper for Text Analytics job
 */
public class TAExtractionMapper extends PollMapperBase<BinRecord, BinRecord> {
	private static final Logger log = Logger.getLogger(TAExtractionMapper.class);
	/**
	 * Reference count of mapper instances attached to the shared extractor; it is raised in init
	 * and lowered in onComplete, both under mySpssTextExtractorLock.
	 */
	private static int nbActiveThreadsUsingExtractor = 0;
	private static SPSSTextExtractor mySpssTextExtractor = null;
	private static final Object mySpssTextExtractorLock = new Object();
	/**
	 * Location the current shared extractor was built from; init compares each new mapper's
	 * location with it to decide whether to rebuild.
	 */
	private static String tadsReadyZipHdfsLocationStatic = "";
	private static Dictionary myDictionary = null;
	private static SynoRulesManager mySynoRulesManager = null;
	/**
	 * Local folder of the shared extractor's data; the last mapper deletes it in onComplete.
	 */
	private static String sharedTadsLocalPath = null;
	/**
	 * Handed to components as saveResultInRepositoryNbOccsThreshold; init sets it false only when
	 * a threshold above 1 is requested but no externalDicts folder exists.
	 */
	private static Boolean bSaveResultInRepositoryNbOccsThreshold = Boolean.valueOf(true);
	
	private ExecutionStream exec;
	
	/**
	 * Per-instance path; it ends in /idx or /xtr once this instance has built the extractor, and
	 * stays null in instances that reuse an existing one.
	 */
	String tadsLocalPath = null;

	/**
	 * Output key prefix
	 */
	private static final String COMBINED_OUTPUT_KEY = "out";

	/**
	 * Inits the required variables according to given {@code context}.
	 * @param context - task context for Hadoop
	 */
	@Override
	public void init(TaskContext context) {
		try {
	        super.init(context);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug(jobProperties);
			}
			// The mapper stream is read from the file named by the execution.xml.mapper job
			// property.
			exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.mapper", fs);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Computing mapper E-XML: " + exec.toXmlString());
			}
			fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
			//Initialize the AE engine
			MapReduceHelpers.initEngine(context);

			// All static extractor state is read and written inside this lock, so concurrent
			// mappers in one JVM build it at most once for a given location.
			synchronized (mySpssTextExtractorLock) {
				nbActiveThreadsUsingExtractor++;
				if (log.isEnabledFor(Level.INFO)) {
					log.info("mapper attaches shared SpssTextExtractor : total=" + nbActiveThreadsUsingExtractor);
				}
				String tadsReadyZipHdfsLocation = getTadsReadyZipHdfsLocation(exec);
				
				// Rebuild when nothing is loaded yet or the requested location differs from the
				// one in use; a second mapper asking for the same location skips this block and
				// reuses the extractor, dictionary and synonym manager.
				if ((null == mySpssTextExtractor)
						|| ((mySpssTextExtractor != null) && (false == tadsReadyZipHdfsLocation.equals(tadsReadyZipHdfsLocationStatic)))) {
					tadsReadyZipHdfsLocationStatic = tadsReadyZipHdfsLocation;
					Date date = new Date();
					// get RuntimeMode from job configuration
					String mode = getTaMode(exec);
					// get TA Language from job configuration
					String[] langModules = getTaLanguages(exec);
					

					// Initialize the dictionary
					myDictionary = new Dictionary(Language.valueOf(langModules[0]));
					
					// TA Runtime initialisation : extractor
					if(null != tadsReadyZipHdfsLocation) {
						//Copy tads_ready.zip to local FS         
						String workingDirectory = TAProperties.LOCAL_FS_TEMP_DIR;
	
						// Copy the file from HDFS TADs_ready to the local FS
						String tadsReadyZipHdfsFullPath = tadsReadyZipHdfsLocation + File.separator + "tads_ready.zip";             
	
						// A random UUID gives each rebuild its own folder under LOCAL_FS_TEMP_DIR,
						// so successive archives are unpacked into distinct places.
						tadsLocalPath = workingDirectory + "/xtr-mapper-tads-"+UUID.randomUUID();  
						String tadsReadyLocalZipLocation = tadsLocalPath + File.separator + "tads_ready.zip";
						 
						// create local folder
						java.io.File file = new java.io.File(tadsLocalPath);
						file.mkdirs();
	
						// Create the local file used to copy the content of tads_ready.zip 
						OutputStream tadsReadyLocalZipOuputStream = new BufferedOutputStream(new FileOutputStream(tadsReadyLocalZipLocation));
	
						// Read hdfs tads_ready.zip file       
						InputStream tadsReadyHdfsZipInputStream = new BufferedInputStream(fs.readFile(new Path(tadsReadyZipHdfsFullPath)));
	             
						// Copy the HDFS content into the local Zip file
						IOUtils.copyStream(tadsReadyHdfsZipInputStream, tadsReadyLocalZipOuputStream,
								Config.getInt("read.buffer.size", 1024), true);
	
						// Close the streams
						IOUtils.close(tadsReadyHdfsZipInputStream);
						// Closing the buffered output stream flushes it, so the local archive is
						// complete on disk before ZipUtils unpacks it.
						IOUtils.close(tadsReadyLocalZipOuputStream);
	
						// Unzip the tads_ready.zip
						ZipUtils.doUnzip(tadsReadyLocalZipLocation, tadsLocalPath);
					}					              
					// A threshold above 1 selects the idx layout with external concept
					// dictionaries; with the default of 1, the xtr subfolder of the unpacked
					// archive is used.
					if (getNbOccsThreshold(exec) > 1) {
						Path hdfsdictsPath = new Path(tadsReadyZipHdfsLocation).appendPart("externalDicts");
						// Only the first entry of the comma-separated languages list names the
						// concepts_ folder, matching the language used for the dictionary.
						Path localdictsPath = new Path(tadsLocalPath).appendPart("idx").appendPart("textAnalytics").appendPart("externalDicts").appendPart("concepts_"+langModules[0]);
						// copy directory only if it has been previously uploaded
						FileUtils.deletePath(localdictsPath.asString(), true);
						// Any existing copy is deleted and the folder is recreated empty, so files
						// from an earlier copy are not mixed with the new ones.
						java.io.File f = new java.io.File(localdictsPath.asString());
						f.mkdirs();
						// Without uploaded dictionaries, the code falls back to the xtr layout,
						// forces concept-only extraction and records that thresholded results are
						// not saved.
						if (fs.exists(hdfsdictsPath)) {
							copyHdfsDirectoryToLocal(hdfsdictsPath, localdictsPath, langModules[0]);
							bSaveResultInRepositoryNbOccsThreshold = Boolean.valueOf(true);
							// Appending to tadsLocalPath changes the root directory handed to
							// initExtractor below.
							tadsLocalPath = tadsLocalPath + "/idx";
						} else {
							tadsLocalPath = tadsLocalPath + "/xtr";
							mode = "concept";
							bSaveResultInRepositoryNbOccsThreshold = Boolean.valueOf(false);
						}
					} else {
						tadsLocalPath = tadsLocalPath + "/xtr";
					}             
					
					if (log.isEnabledFor(Level.INFO)) {
						log.info("init extractor with " + tadsLocalPath);
					}
	
					// A mode equal to "concept" in any case extracts concepts only; any other
					// value extracts all.
					initExtractor(mode, tadsLocalPath);
					// Records the /idx or /xtr subfolder, which onComplete deletes when the last
					// mapper finishes.
					sharedTadsLocalPath = tadsLocalPath;
					if (log.isEnabledFor(Level.INFO)) {
						log.info("init extractor completed in " + TimeUtil.getElapsedTime(date));
					}
					// Synonym rules come from the SPSSML named by the groupingInputSpssmlLocation
					// parameter, and they are rebuilt together with the extractor.
					String inputSpssmlLocation = getXtrMapperInputSpssmlLocation(exec);             
					InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(inputSpssmlLocation)));           
					SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(inputSpssmlStream);             
					IOUtils.close(inputSpssmlStream);              
					// No term normalizer is supplied, so the synonym manager is initialised from
					// the SPSSML bean alone.
					initSynonymRulesManager(bean, null);
					if (log.isEnabledFor(Level.INFO)) {
						log.info("Extractor initialisation (entire initialisation) completed in " + TimeUtil.getElapsedTime(date));
					}
				}
			}
	    } catch (Exception e) {
	        if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Fail starting execution ", e);
			}
	        // Any failure, checked or unchecked, is rethrown unchecked, wrapped in an
	        // IllegalStateException.
	        throw new IllegalStateException(e);
	    }
	    
	}

	/**
	 * Copies each entry returned by readFolder into localdictsPath, one file at a time, through a
	 * buffer sized by read.buffer.size (default 1024).
	 */
	private void copyHdfsDirectoryToLocal(Path hdfsdictsPath, Path localdictsPath, String lang) throws IOException {
		List<Path> lexternalDicts = fs.readFolder(hdfsdictsPath);
		for( Path externalDict:lexternalDicts ) {            
			// The same entry string is appended to hdfsdictsPath below to locate the source file,
			// so source and target share one name.
			Path outputPath = localdictsPath.appendPart(externalDict.asString());                  
            // Create the local file used to copy the content of the hdfs file 
            OutputStream dictOuputStream = new BufferedOutputStream(new FileOutputStream(outputPath.asString()));

            // Read dict hdfs file                    
            InputStream dictInputStream = new BufferedInputStream(fs.readFile(hdfsdictsPath.appendPart(externalDict.asString())));
                 
            // Copy the HDFS content into the local dict file
            IOUtils.copyStream(dictInputStream, dictOuputStream, com.qualara.utilities.config.Config.getInt("read.buffer.size", 1024), true);
 
            // Close the streams
            IOUtils.close(dictInputStream);
            IOUtils.close(dictOuputStream);
		}
	}

	/**
	 * Returns the groupingInputSpssmlLocation of the first component, in stream order, that
	 * declares it, or null when none does.
	 */
	private String getXtrMapperInputSpssmlLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter("groupingInputSpssmlLocation");
			if (resourceLocation != null) {
				String ssl = ((StringParamValue) resourceLocation.getValueAs(StringParamValue.class)).getValue();
				return ssl;
			}
		}
		return null;
	}

	@Override
	public void onComplete() {
		// Uses the same lock as init, so detaching and releasing cannot interleave with a rebuild.
		synchronized (mySpssTextExtractorLock) {
			if (log.isEnabledFor(Level.INFO)) {
				log.info("TextExtractionMapper completed");
			}
			nbActiveThreadsUsingExtractor--;
			if (log.isEnabledFor(Level.INFO)) {
				log.info("mapper detaches shared SpssTextExtractor : total=" + nbActiveThreadsUsingExtractor);
			}
			// Only the last mapper to finish drops the extractor reference and deletes its local
			// data; the dictionary and synonym manager references are left as they are.
			if (0 == nbActiveThreadsUsingExtractor) {
				if (log.isEnabledFor(Level.INFO)) {
					log.info("release SpssTextExtractor shared by mappers");
				}
				mySpssTextExtractor = null;
				if (sharedTadsLocalPath != null) {
					FileUtils.deletePath(sharedTadsLocalPath,true);
					sharedTadsLocalPath = null;
				}
			}
		}
	}

	/**
	 * Builds a new shared extractor rooted at tadsPath with the stream's languages, no compilation
	 * and the stream's debug flag, then initialises it; init calls this only while holding the
	 * lock, because it assigns the static field.
	 */
	private void initExtractor(String mode, String tadsPath) throws ExtractorException {
		mySpssTextExtractor = new SPSSTextExtractor();
		mySpssTextExtractor.setRootDir(tadsPath);
		// init TA runtime
		String[] langModules = getTaLanguages(exec);
		mySpssTextExtractor.setModuleLangs(langModules);
		mySpssTextExtractor.setCompil(SPSSTextExtractor.CompilationMode.none);
		if (mode.equalsIgnoreCase("concept")) {
			mySpssTextExtractor.setExtract(mode);
		} else {
			mySpssTextExtractor.setExtract("all");
		}
		// set debug mode from job Configuration
		mySpssTextExtractor.setDebug(getDebugMode(exec));
		if (log.isEnabledFor(Level.INFO)) {
			log.info("starting extractor initialisation...");
		}
		mySpssTextExtractor.init();
	}

	@Override
	protected Map<String, Object> getCustomContextInfo() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("TASKID", new Integer(taskId));
		map.put("spssTextDictionary", myDictionary);
		map.put("spssTextExtractor", mySpssTextExtractor);
		map.put("spssTextSynoRulesManager", mySynoRulesManager);
		map.put("saveResultInRepositoryNbOccsThreshold", bSaveResultInRepositoryNbOccsThreshold);
		return map;
	}

	@Override
	protected ExecutionStream getStream() {
		return exec;
	}

	@Override
	protected void drainChannel(RecordChannel channel) {
		// Each KeyedRecord is emitted under a DualKey of its own key and this task's id, wrapped
		// in a BinRecord; records of any other type are not emitted.
		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			Record r = (Record) it.next();
			if (r instanceof KeyedRecord) {
				KeyedRecord kRec = (KeyedRecord) r;
                if (kRec instanceof KeyedRecord) {
					outputEmitter.emit(new DualKey(kRec.getKey(), taskId), new BinRecord(kRec));
				} else {
					outputEmitter.emit(new DualKey(COMBINED_OUTPUT_KEY, taskId), new BinRecord(kRec));
				}
			}
		}
	}

	/**
	 * Returns the tadsReadyZipHdfsLocation of the first component that declares it, or null when
	 * none does.
	 */
	private String getTadsReadyZipHdfsLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tadsReadyZipHdfsLocation = sc.getParameters().getParameter("tadsReadyZipHdfsLocation");
			if (tadsReadyZipHdfsLocation != null) {
				String trzhl = ((StringParamValue) tadsReadyZipHdfsLocation.getValueAs(StringParamValue.class)).getValue();
				return trzhl;
			}
		}
		return null;
	}

	/**
	 * Returns the debugMode flag of the first component that declares it, or false when none does.
	 */
	private boolean getDebugMode(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter debugMode = sc.getParameters().getParameter("debugMode");
			if (debugMode != null) {
				boolean dm = ((BoolParamValue) debugMode.getValueAs(BoolParamValue.class)).getValue().booleanValue();
				return dm;
			}
		}
		return false;
	}
	
	/**
	 * Returns the mode of the first component that declares it, or null when none does.
	 */
	private String getTaMode(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tamode = sc.getParameters().getParameter("mode");
			if (tamode != null) {
				String mode = ((StringParamValue) tamode.getValueAs(StringParamValue.class)).getValue();
				return mode;
			}
		}
		return null;
	}

	/**
	 * Splits the languages value on commas without trimming; for example, "a,b" gives two module
	 * entries, and "a" is the one that drives the dictionary and the external dictionary folder.
	 */
	private String[] getTaLanguages(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter lang = sc.getParameters().getParameter("languages");
			if (lang != null) {
				String langs = ((StringParamValue) lang.getValueAs(StringParamValue.class)).getValue();
				return langs.split(",");
			}
		}
		return null;
	}
	
	/**
	 * Reads the IntParamValue as a Long and narrows it to int; when no component sets it, returns
	 * 1, which keeps init on the plain xtr layout.
	 */
	private int getNbOccsThreshold(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter nbOccsThreshold = sc.getParameters().getParameter("nbOccsThreshold");
			if (nbOccsThreshold != null) {
				long v = ((Long) ((IntParamValue) nbOccsThreshold.getValueAs(IntParamValue.class)).getValue()).longValue();        
				return (int)v;
			}
		}
		return 1;
	}	

	/**
	 * 
	 * @param bean SPSSML <TARuntimeSpec> parsed bean for synonym manager initialisation
	 * @param termNormalizer supplied term normalizer, may be {@code null}
	 * @throws GrouperException re-thrown by mySynoRulesManager.initFromSPSSML
	 */
	private void initSynonymRulesManager(SPSSMLRawBean bean, TermNormalizer termNormalizer) throws GrouperException {
		// Each rebuild replaces the static manager with a new one.
		mySynoRulesManager = new SynoRulesManager();
		mySynoRulesManager.initFromSPSSML(bean, termNormalizer);
	}
}
