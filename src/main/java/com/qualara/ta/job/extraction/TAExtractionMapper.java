/*
 * Sets up a mapper task around a shared text extraction environment, then forwards the records its
 * execution stream produces. init reads the execution stream named by the job properties and pulls
 * its settings from component parameters. It picks a one or two pass run and, when the compilation
 * mode is none, may reload the static lookup maps. It then attaches to the environment kept for
 * the zip location and pass, creating it first when none is attached. All attach, create, reload
 * and detach steps share one static lock, so every instance of this class in the JVM runs them in
 * turn. getCustomContextInfo, drainChannel and onComplete depend on the fields init sets, so init
 * must succeed first.
 */
package com.qualara.ta.job.extraction;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StaticFollowLeadManagerForAQL;
import com.ibm.spss.textanalytics.StaticLeadTypeManagerForAQL;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor.CompilationMode;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.exception.FileSystemException;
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
import com.qualara.ta.ExtractionEnvir;
import com.qualara.ta.ExtractionEnvirProvider;
import com.qualara.ta.common.TAProperties.ExtractionSolution;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This Mapper class extracts entities from input documents.
 */
public class TAExtractionMapper extends PollMapperBase<BinRecord, BinRecord> {
	private static final Logger log = LogManager.getLogger(TAExtractionMapper.class);
	/**
	 * Static, so every instance of this class shares it; it guards the shared extraction
	 * environment and the static lead/follow-lead managers.
	 */
	private static final Object mySpssTextExtractorLock = new Object();
	/**
	 * Static, so all instances share one value, and each init overwrites it with its own stream's
	 * setting.
	 */
	private static boolean bSaveResultInRepository = true;

	/**
	 * Read once in init; the getters scan it for parameters and getStream returns it.
	 */
	private ExecutionStream exec;
	private ExtractionSolution extractionSolution = null;
	private String outputFormat = null;
	private ExtractionEnvir myExtractionEnvir = null;

	/**
	 * With currentPass, this is the key for attachMapper in init and detachMapper in onComplete,
	 * so the two calls pair up.
	 */
	private String tadsReadyZipHdfsLocation = null;
	
	/**
	 * Pass this task really runs, which is do2pass only when the job asked for it and the
	 * externalDicts folder exists.
	 */
	private ExtractionSolution currentPass;
	/**
	 * Initialize the Mapper
	 */
	@Override
	public void init(TaskContext context) {
		try {

			super.init(context);

			if (log.isEnabled(Level.DEBUG)) {
				log.debug("TaExtractionMapper init" + jobProperties);
			}
			
			// The stream XML comes from the job property "execution.xml.mapper" and is read
			// through fs as it stands before the registry lookup below.
			exec = PropertyUtils.readFileExecutionStream(jobProperties,
					"execution.xml.mapper", fs);

			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Computing mapper E-XML: " + exec.toXmlString());
				
			}

			String sessionName = getSessionName(exec);
			
			// Enum.valueOf throws on a missing (null) or unknown name, and the catch below turns
			// that into an IllegalStateException.
			extractionSolution = ExtractionSolution.valueOf(getExtractionSolution(exec));
			
			outputFormat = getOutputFormat(exec);
			
			// Defaults to true when no component carries saveResultInRepository.
			bSaveResultInRepository = getSaveResultInRepository(exec);
			
			// Null when no component has taAqlCompil, and then the reuse branch below is skipped.
			CompilationMode taCompilMode = getTaCompilMode(exec);
			
			String mode = getTaMode(exec);	
			
			// Split on commas without trimming, and only element 0 is used below; a missing
			// parameter gives null, so indexing it fails inside the catch.
			String[] langModules = getTaLanguages(exec);

			// From here on fs is the registered provider, which computeCurrentPath and loadCsv
			// use.
			fs = (FileSystemProvider) ServiceRegistrar.get().getService(
					FileSystemProvider.class);

			MapReduceHelpers.initEngine(context);

			// Attach, create and re-attach must run as one step, or two mappers could both find no
			// environment and both create one.
			synchronized (mySpssTextExtractorLock) {
				if (log.isEnabled(Level.DEBUG)) {
					log.debug("mySpssTextExtractorLock start");
				}

				tadsReadyZipHdfsLocation = getTadsReadyZipHdfsLocation(exec);
				Path hdfsExtDictsPath = new Path(tadsReadyZipHdfsLocation)
						.appendPart("externalDicts");
				
				// Example: do2pass with <location>/externalDicts present gives do2pass; do2pass
				// without it, or do1pass, gives do1pass.
				currentPass = computeCurrentPath(extractionSolution, hdfsExtDictsPath);
				
				/*
				 *  compilation mode none: the extractor is reused, only the
				 *  UDF maps are reloaded when running a second pass
				 */
				if ( taCompilMode == CompilationMode.none) {
					
					if (log.isEnabled(Level.INFO)) { 
						log.info("reuse extractor with  mode=" + mode
								+ " currentPass=" + currentPass.toString()
								+ " path=" + tadsReadyZipHdfsLocation );
					}
					// With do1pass nothing is reloaded; on a second pass the tables for the first
					// language are loaded from externalDicts.
					if (currentPass != ExtractionSolution.do1pass) {
						reloadUdfMaps(hdfsExtDictsPath, langModules[0]);
					}
				}
				// A null result is taken to mean no environment is attached for this location and
				// pass, so one is built below.
				myExtractionEnvir = ExtractionEnvirProvider.attachMapper(
						this.tadsReadyZipHdfsLocation,currentPass);
				if (myExtractionEnvir == null){
					if (log.isEnabled(Level.DEBUG)) {
						log.debug("Create a new ExtractionEnvir(" + this.tadsReadyZipHdfsLocation + "/" + currentPass + ")");
					}
					String nttdataBaseDir = null;
					String modelerinstalldir = System
							.getenv("MODELERSERVER");
					if (log.isEnabled(Level.DEBUG)) {
						log.debug("modelerinstalldir (ie MODELERSERVER): " + modelerinstalldir);
					}
					// The nttdata base is the MODELERSERVER environment variable's path with
					// "nttdata" appended.
					nttdataBaseDir = new Path(modelerinstalldir)
							.appendPart("nttdata").asString();
					if (log.isEnabled(Level.DEBUG)) {
						log.debug("nttdataBaseDir: " + nttdataBaseDir);
					}
					String nttdataWorkdir = getNttDataWorkDir(exec);
					String localFinalRepositoryPath = getLocalFinalReposirotyPath(exec);
					String inputTypeBaseLocation = getTypeBaseLocation(exec);
					String inputTypeUserLocation = getTypeUserLocation(exec);
					String inputSpssmlLocation = getXtrMapperInputSpssmlLocation(exec);
					
					// Language.valueOf throws when the first language name is not a Language
					// constant, which fails init.
					ExtractionEnvirProvider.createExtractionEnvir(this.tadsReadyZipHdfsLocation, 
									currentPass, mode, 
									Language.valueOf(langModules[0]), extractionSolution, sessionName,
									localFinalRepositoryPath, inputSpssmlLocation, hdfsExtDictsPath,
									inputTypeBaseLocation, inputTypeUserLocation, nttdataBaseDir, 
									nttdataWorkdir);
					// Attaches again by the same key so that the field points at the environment
					// just created.
					myExtractionEnvir = ExtractionEnvirProvider.attachMapper(this.tadsReadyZipHdfsLocation,currentPass);
				}
				
				if (log.isEnabled(Level.DEBUG)) {
					log.debug("mySpssTextExtractorLock out");
				}
			}

		} catch (Exception e) {
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Fail starting execution ", e);
			}
			// Any failure in init, including missing or bad parameters, surfaces as an
			// IllegalStateException wrapping the cause; the cause is logged only at DEBUG.
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Returns do2pass only if both the requested solution is do2pass and hdfsExtDictsPath exists
	 * on fs; every other case gives do1pass.
	 */
	private ExtractionSolution computeCurrentPath (
			ExtractionSolution extractionSolution, Path hdfsExtDictsPath) {

		/*
		 * 1 Pass or 2 Pass depending on extractionSolution at job start and the
		 * presence of externalDicts
		 */
		ExtractionSolution currentPass = null;
		if (extractionSolution.equals(ExtractionSolution.do2pass)) {
			if (fs.exists(hdfsExtDictsPath)) {
				currentPass = ExtractionSolution.do2pass;
			} else {
				currentPass = ExtractionSolution.do1pass;
			}
		} else {
			currentPass = ExtractionSolution.do1pass;
		}
		return currentPass;
	}
	
	/**
	 * Clears both static AQL managers, then fills them from two CSV tables under
	 * externalDicts/core_<lang>; for a language L these are leadtype_mapping_table_L.csv and
	 * followlead_mapping_table_L.csv.
	 */
	private void reloadUdfMaps (Path hdfsExtDictsPath,
			String lang)
			throws IOException {
		
		if (log.isEnabled(Level.INFO)) { 
			log.info("reloadUdfMaps");
		}
		
        StaticFollowLeadManagerForAQL.clearIfSingle();
        StaticLeadTypeManagerForAQL.clearIfSingle();
        
        Path p = hdfsExtDictsPath.appendPart("core_" + lang)
        		.appendPart("leadtype_mapping_table_" + lang + ".csv");
		// The lead type table is loaded first; if reading it throws, the follow-lead manager's
		// init is never reached and the IOException goes to init.
		Map<String,String> map = loadCsv(p);
		StaticLeadTypeManagerForAQL.init(map);

		p = hdfsExtDictsPath.appendPart("core_" + lang)
        		.appendPart("followlead_mapping_table_" + lang + ".csv");
		map=loadCsv(p);
		StaticFollowLeadManagerForAQL.init(map);
		
	}
	
	/**
	 * csvPath is (a hdfs path)/file.csv
	 * @param csvPath
	 * @return map of csv file
	 * @throws FileSystemException
	 * @throws IOException
	 */
	private Map<String,String> loadCsv(Path csvPath) 
			throws FileSystemException, IOException {
        if (log.isEnabled(Level.DEBUG)) { 
            log.debug("loadCsv: " + csvPath.asUri());
        }
        // The first row is dropped as a header and each later row maps column 0 to column 1; a
        // repeated key keeps its last row, and a row with fewer than two fields throws from
        // List.get.
        Map<String,String> result = new HashMap<String,String>();
        CSVParser csvParser = new CSVParser();
        csvParser.open(fs.readFile(csvPath));
        List<String> rec;
        rec = csvParser.next(); //skip header
        while ((rec=csvParser.next())!=null) {
        	result.put(rec.get(0), rec.get(1));
        }
        csvParser.close();
        
        return result;
	}
	
	/**
	 * Like the other getters, it takes the first component that has the parameter and returns null
	 * when none does; an unknown mode name makes CompilationMode.valueOf throw.
	 */
	private CompilationMode getTaCompilMode(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter(
					"taAqlCompil");

			if (resourceLocation != null) {
				String mode = ((StringParamValue) resourceLocation
						.getValueAs(StringParamValue.class)).getValue();
				return CompilationMode.valueOf(mode) ;
			}

		}
		return null;
	}

	@Override
	public void onComplete(){
		// Detaches with the same location and pass key that init attached with, under the same
		// lock, so the shared environment's attach and detach calls match.
		if (log.isEnabled(Level.INFO)) {
			log.info("TextExtractionMapper completed");
		}
		
		synchronized (mySpssTextExtractorLock) {
			ExtractionEnvirProvider.detachMapper(tadsReadyZipHdfsLocation, currentPass);
		}
	}

	/**
	 * Needs a completed init, since it reads myExtractionEnvir and currentPass, and the
	 * outputFormat parameter must be present, since toString is called on it.
	 */
	protected Map<String, Object> getCustomContextInfo() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("TASKID", new Integer(taskId));		
		map.put("spssTextDictionary", myExtractionEnvir.getDictionary());
		map.put("spssConceptTypingApplier", myExtractionEnvir.getConceptTypingApplier());
		map.put("spssTextExtractor", myExtractionEnvir.getExtractor());
		map.put("spssTextSynoRulesManager", myExtractionEnvir.getSynoRulesManager());		
		map.put("extractionSolution", extractionSolution.toString());
		map.put("extractionSolutionCurrentPass", currentPass.toString());
		map.put("outputFormat", outputFormat.toString());
		map.put("saveResultInRepository", bSaveResultInRepository);
		return map;
	}

	/**
	 * @return the local copy of the execution stream
	 */
	@Override
	protected ExecutionStream getStream() {
		return exec;
	}

	@Override
	protected void drainChannel(RecordChannel channel) {
		// Null records are skipped. A keyed record is emitted under its own key paired with
		// taskId; any other record goes under "out" paired with taskId, each wrapped in a
		// BinRecord.
		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {

			Record r = (Record) it.next();

			if (r != null) {
				if (r instanceof KeyedRecord<?>) {
					outputEmitter
							.emit(new DualKey(((KeyedRecord<?>) r).getKey(),
									taskId), new BinRecord(r));
				} else {
					outputEmitter.emit(new DualKey("out", taskId),
							new BinRecord(r));
				}
			}
		}
	}

	/**
	 * Returns the string value of the first component with tadsReadyZipHdfsLocation, or null when
	 * no component has it.
	 */
	private String getTadsReadyZipHdfsLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tadsReadyZipHdfsLocation = sc.getParameters()
					.getParameter("tadsReadyZipHdfsLocation");

			if (tadsReadyZipHdfsLocation != null) {
				return ((StringParamValue) tadsReadyZipHdfsLocation
						.getValueAs(StringParamValue.class)).getValue();
			}

		}
		return null;
	}

	/**
	 * Reads the parameter "LocalFinalRepositoryPath", with a capital L, and returns null if it is
	 * absent.
	 */
	private String getLocalFinalReposirotyPath(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter localFinalRepositoryPath = sc.getParameters()
					.getParameter("LocalFinalRepositoryPath");

			if (localFinalRepositoryPath != null) {
				return ((StringParamValue) localFinalRepositoryPath
						.getValueAs(StringParamValue.class)).getValue();
			}

		}
		return null;
	}
	
	private String getTaMode(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tamode = sc.getParameters().getParameter("mode");

			if (tamode != null) {
				return ((StringParamValue) tamode
						.getValueAs(StringParamValue.class)).getValue();
			}

		}
		return null;
	}

	/**
	 * Example: "A,B" gives ["A", "B"], while "A, B" gives ["A", " B"] because split does not trim.
	 */
	private String[] getTaLanguages(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter lang = sc.getParameters().getParameter("languages");

			if (lang != null) {
				return ((String) ((StringParamValue) lang
						.getValueAs(StringParamValue.class)).getValue()
						).split(",");
			}

		}
		return null;
	}
	
	private String getExtractionSolution(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tamode = sc.getParameters().getParameter(
					"extractionSolution");

			if (tamode != null) {
				return ((StringParamValue) tamode
						.getValueAs(StringParamValue.class)).getValue();
			}

		}
		return null;
	}

	/**
	 * Unlike the string getters, it falls back to true rather than null when no component has the
	 * parameter.
	 */
	private boolean getSaveResultInRepository(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tamode = sc.getParameters().getParameter(
					"saveResultInRepository");

			if (tamode != null) {
				return (Boolean) ((BoolParamValue)tamode
						.getValueAs(BoolParamValue.class)).getValue();
			}

		}
		return true;
	}
	
	private String getOutputFormat(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tamode = sc.getParameters().getParameter("outputFormat");

			if (tamode != null) {
				return ((StringParamValue) tamode
						.getValueAs(StringParamValue.class)).getValue();
			}

		}
		return null;
	}
	
	private String getSessionName(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tamode = sc.getParameters().getParameter("sessionName");

			if (tamode != null) {
				return ((StringParamValue) tamode
						.getValueAs(StringParamValue.class)).getValue();
			}

		}
		return null;
	}
	
	private String getNttDataWorkDir(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tamode = sc.getParameters().getParameter("nttDataWorkDir");

			if (tamode != null) {
				return ((StringParamValue) tamode
						.getValueAs(StringParamValue.class)).getValue();
			}

		}
		return null;
	}
	
	/**
	 * The location from input/mapper data location
	 * 
	 * @param exec
	 *            the local copy of the execution stream
	 * 
	 * @return the spssmlconfdir
	 */
	private String getXtrMapperInputSpssmlLocation(ExecutionStream exec) {
		// The parameter read here is "groupingInputSpssmlLocation"; null is returned when absent.
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter(
					"groupingInputSpssmlLocation");

			if (resourceLocation != null) {
				return ((StringParamValue) resourceLocation
						.getValueAs(StringParamValue.class)).getValue();
			}

		}
		return null;
	}
	
	/**
	 * The type base location 
	 * 
	 * @param exec
	 *            the local copy of the execution stream
	 * 
	 * @return the type base location
	 */
	private String getTypeBaseLocation(ExecutionStream exec) {
		// First component with typeBaseLocation wins; null when absent, and that null is passed on
		// to createExtractionEnvir.
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter(
					"typeBaseLocation");

			if (resourceLocation != null) {
				return ((StringParamValue) resourceLocation
						.getValueAs(StringParamValue.class)).getValue();
			}

		}
		return null;
	}
	
	/**
	 * The type user location
	 * 
	 * @param exec
	 *            the local copy of the execution stream
	 * 
	 * @return the type user location
	 */
	private String getTypeUserLocation(ExecutionStream exec) {
		// First component with typeUserLocation wins; null when absent, and that null is passed on
		// to createExtractionEnvir.
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter(
					"typeUserLocation");

			if (resourceLocation != null) {
				return ((StringParamValue) resourceLocation
						.getValueAs(StringParamValue.class)).getValue();
			}

		}
		return null;
	}

	/**
	 * Reads the debugMode parameter
	 * 
	 * @param exec
	 * @return true if debugMode activated
	 */
	@SuppressWarnings("unused")
	private boolean getDebugMode(ExecutionStream exec) {
		// First component with debugMode decides the result; false when no component has it.
		for (StreamComponent sc : exec.getComponents()) {
			Parameter debugMode = sc.getParameters().getParameter("debugMode");

			if (debugMode != null) {
				return (Boolean) (((BoolParamValue) debugMode
						.getValueAs(BoolParamValue.class)).getValue());
			}

		}
		return false;
	}
	

}
