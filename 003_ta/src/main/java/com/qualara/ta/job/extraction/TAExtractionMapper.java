/*
 * Runs text extraction as a map task. init reads an execution stream from the job properties and
 * takes its settings from the parameters of that stream's components. Under a class-wide lock, it
 * then attaches to a shared extraction environment keyed by the ready-zip location and pass, first
 * creating one if none can be attached. getCustomContextInfo hands that environment's dictionary,
 * extractor, typing applier and synonym rules manager to the stream, along with the settings.
 * drainChannel emits keyed output records as BinRecords, and onComplete detaches under the same
 * lock. init must run before the other calls, because they read fields it sets.
 */
package com.qualara.ta.job.extraction;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StaticFollowLeadManagerForAQL;
import com.ibm.spss.textanalytics.StaticLeadTypeManagerForAQL;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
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
import com.qualara.ta.common.TAProperties;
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

public class TAExtractionMapper extends PollMapperBase<BinRecord, BinRecord> {
	private static final Logger log = LogManager.getLogger(TAExtractionMapper.class);
	/**
	 * Static, so one lock covers every instance in the JVM: it serialises attach, create and
	 * detach on ExtractionEnvirProvider and the reset of the static lead-type managers.
	 */
	private static final Object mySpssTextExtractorLock = new Object();
	/**
	 * Static and overwritten by each init, so all instances in the same JVM see the value read
	 * last; it is true until a stream sets it.
	 */
	private static boolean bSaveResultInRepository = true;

	private ExecutionStream exec;
	/**
	 * Taken from the "extractionSolution" parameter; it is passed to environment creation and
	 * reported as a string in the context map.
	 */
	private TAProperties.ExtractionSolution extractionSolution = null;
	private String outputFormat = null;
	private ExtractionEnvir myExtractionEnvir = null;
	private String tadsReadyZipHdfsLocation = null;
	/**
	 * Taken from "extractionSolutionCurrentPass"; together with the ready-zip location it
	 * identifies the environment to attach and detach.
	 */
	private ExtractionSolution currentPass;

	@Override
	public void init(TaskContext context) {
		try {
			// Base initialisation runs before the inherited jobProperties and fs are used to read
			// the stream below.
			super.init(context);
			if (log.isEnabled(Level.DEBUG))
				log.debug("TaExtractionMapper init" + jobProperties);


			// Loads the stream from the file named by the "execution.xml.mapper" property; every
			// setting below comes from this stream.
			exec = PropertyUtils.readFileExecutionStream(jobProperties,
					"execution.xml.mapper", fs);
			if (log.isEnabled(Level.DEBUG))
				log.debug("Computing mapper E-XML: " + exec.toXmlString());


			final String sessionName = getSessionName(exec);
			// Enum valueOf throws when the parameter is absent (null name) or names no constant;
			// the catch below turns that into IllegalStateException.
			extractionSolution = ExtractionSolution.valueOf(getExtractionSolution(exec));
			outputFormat = getOutputFormat(exec);


			bSaveResultInRepository = getSaveResultInRepository(exec);


			// Both the compile mode and the current pass are null when no component carries their
			// parameter.
			final SPSSTextExtractor.CompilationMode taCompilMode = getTaCompilMode(exec);
			currentPass = getCurrentPass(exec);
			final String mode = getTaMode(exec);
			// The value is split on commas, for example "en,fr" gives ["en", "fr"], and only
			// element 0 is used below.
			final String[] langModules = getTaLanguages(exec);

			// Replaces the file system used to read the stream with the registered provider;
			// loadCsv reads through this one.
			fs = (FileSystemProvider) ServiceRegistrar.get().getService(
					FileSystemProvider.class);
			MapReduceHelpers.initEngine(context);

			synchronized (mySpssTextExtractorLock) {

				if (log.isEnabled(Level.DEBUG))
					log.debug("mySpssTextExtractorLock start");


				tadsReadyZipHdfsLocation = getTadsReadyZipHdfsLocation(exec);
				// For example, a location "/x/ready" gives "/x/ready/externalDicts", the parent of
				// the per-language CSV folders.
				final Path hdfsExtDictsPath = new Path(tadsReadyZipHdfsLocation)
						.appendPart("externalDicts");


				// Compile mode none means an already compiled extractor is reused; for any pass
				// except do1pass, the static lead-type maps are reloaded first so they match this
				// location's dictionaries.
				if (taCompilMode == SPSSTextExtractor.CompilationMode.none) {
					if (log.isEnabled(Level.INFO))
						log.info("reuse extractor with  mode=" + mode
								+ " currentPass=" + currentPass.toString() + " path=" + tadsReadyZipHdfsLocation);
					if (currentPass != ExtractionSolution.do1pass) {
						reloadUdfMaps(hdfsExtDictsPath, langModules[0]);
					}
				}

				// A null result means there is nothing to attach to for this location and pass, so
				// this mapper builds it; because this runs inside the lock, no other instance here
				// can build it at the same time.
				myExtractionEnvir = ExtractionEnvirProvider.attachMapper(
						tadsReadyZipHdfsLocation, currentPass, taCompilMode);

				if (myExtractionEnvir == null) {
					if (log.isEnabled(Level.DEBUG))
						log.debug("Create a new ExtractionEnvir("
								+ tadsReadyZipHdfsLocation + "/"
								+ currentPass + ")");


					// Read only so it can be logged.
					String modelerinstalldir = System.getenv("MODELERSERVER");
					if (log.isEnabled(Level.DEBUG))
						log.debug("modelerinstalldir (ie MODELERSERVER): " + modelerinstalldir);


					//Get path to final repository
					final String localFinalRepositoryPath = getLocalFinalReposirotyPath(exec);
					final String inputTypeBaseLocation = getTypeBaseLocation(exec);
					final String inputTypeUserLocation = getTypeUserLocation(exec);

					//Get mapper input XML SPSSML location
					final String inputSpssmlLocation = getXtrMapperInputSpssmlLocation(exec);

					// The first language must match a Language constant name exactly, or valueOf
					// throws.
					ExtractionEnvirProvider.createExtractionEnvir(
							tadsReadyZipHdfsLocation, currentPass, mode,
							Language.valueOf(langModules[0]), extractionSolution,
							sessionName, localFinalRepositoryPath,
							inputSpssmlLocation, hdfsExtDictsPath,
							inputTypeBaseLocation, inputTypeUserLocation);

					// Attaches with compile mode none so the environment just created is reused,
					// not compiled again.
					myExtractionEnvir = ExtractionEnvirProvider.attachMapper(
							tadsReadyZipHdfsLocation, currentPass,
							SPSSTextExtractor.CompilationMode.none);
				}
				if (log.isEnabled(Level.DEBUG))
					log.debug("mySpssTextExtractorLock out");
			}

		} catch (Exception e) {
			if (log.isEnabled(Level.DEBUG))
				log.debug("Fail starting execution ", e);
			// Any failure stops the task start as an unchecked exception; the cause is logged only
			// at DEBUG.
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Clears both static managers, then refills them from the language's CSVs, lead type first and
	 * follow-lead second. For lang "en", the files are
	 * externalDicts/core_en/leadtype_mapping_table_en.csv and followlead_mapping_table_en.csv.
	 */
	private void reloadUdfMaps(Path hdfsExtDictsPath, String lang) throws IOException {
		if (log.isEnabled(Level.INFO))	
			log.info("reloadUdfMaps");
		//For lead type UDF
		StaticFollowLeadManagerForAQL.clearIfSingle();
		StaticLeadTypeManagerForAQL.clearIfSingle();

		Path leadtypePath = hdfsExtDictsPath.appendPart("core_" + lang).
				appendPart("leadtype_mapping_table_" + lang +".csv");
		Map<String, String> map = loadCsv(leadtypePath);
		StaticLeadTypeManagerForAQL.init(map);
		Path leadfollowPath = hdfsExtDictsPath.appendPart("core_" + lang).
				appendPart("followlead_mapping_table_" + lang +".csv");
		map = loadCsv(leadfollowPath);
		StaticFollowLeadManagerForAQL.init(map);
	}

	/**
	 * Builds a map from column 0 to column 1 of each data row. With duplicate keys the later row
	 * wins, because HashMap.put replaces the value. A row with fewer than two columns makes
	 * List.get throw.
	 */
	private Map<String, String> loadCsv(Path csvPath) throws FileSystemException, IOException {
		// open the csv file
		// we will be reading the file once
		if (log.isEnabled(Level.DEBUG))
			log.debug("loadCsv: " + csvPath.asUri());
		Map<String, String> result = new HashMap<>();
		CSVParser csvParser = new CSVParser();
		csvParser.open(fs.readFile(csvPath));
		// first row is the header, skip it
		List<String> rec = csvParser.next();
		while ((rec = csvParser.next()) != null) {
			result.put(rec.get(0), rec.get(1));
		}
		csvParser.close();
		return result;
	}

	/**
	 * Returns the mode from the first component that has "taAqlCompil", so later components cannot
	 * override it; the value must name a CompilationMode constant.
	 */
	private SPSSTextExtractor.CompilationMode getTaCompilMode(
			final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter(
					"taAqlCompil");
			if (resourceLocation != null) {
				return SPSSTextExtractor.CompilationMode.valueOf((String) (resourceLocation
						.getValueAs(StringParamValue.class)).getValue());
			}
		}
		return null;
	}
	
	/**
	 * Same first-match lookup as the compile mode, for the pass that this mapper runs.
	 */
	private ExtractionSolution getCurrentPass(
			final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter(
					"extractionSolutionCurrentPass");
			if (resourceLocation != null) {
				return ExtractionSolution.valueOf((String) (resourceLocation
						.getValueAs(StringParamValue.class)).getValue());
			}
		}
		return null;
	}

	@Override
	public void onComplete() {
		if (log.isEnabled(Level.INFO))
			log.info("TextExtractionMapper completed");

		synchronized (mySpssTextExtractorLock) {
			ExtractionEnvirProvider.detachMapper(tadsReadyZipHdfsLocation, currentPass);
		}
	}

	@Override
	protected Map<String, Object> getCustomContextInfo() {
		Map<String, Object> map = new HashMap<String, Object>();
		// The task id is boxed as an Integer.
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

	@Override
	protected ExecutionStream getStream() {
		return exec;
	}

	@Override
	protected void drainChannel(RecordChannel channel) {
		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			Record r = (Record) it.next();
			// Records that are not KeyedRecord are skipped and produce no output.
			if (r instanceof KeyedRecord) {
				KeyedRecord kRec = (KeyedRecord) r;
				if (kRec instanceof KeyedRecord) {
					outputEmitter.emit(new DualKey(kRec.getKey(), taskId),
							new BinRecord(kRec));
				} else {
					outputEmitter.emit(new DualKey("out", taskId), new BinRecord(
							kRec));
				}
			}
		}
	}

	/**
	 * As in the other lookups below, the first component that carries the parameter supplies the
	 * value, and null means no component has it.
	 */
	private String getTadsReadyZipHdfsLocation(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tadsReadyZipHdfsLocation = sc.getParameters()
					.getParameter("tadsReadyZipHdfsLocation");
			if (tadsReadyZipHdfsLocation != null) {
				return (String) (tadsReadyZipHdfsLocation
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

	private String getLocalFinalReposirotyPath(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter localFinalRepositoryPath = sc.getParameters()
					.getParameter("LocalFinalRepositoryPath");
			if (localFinalRepositoryPath != null) {
				return (String) (localFinalRepositoryPath
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

	private String getTaMode(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter tamode = sc.getParameters().getParameter("mode");
			if (tamode != null) {
				return (String) (tamode.getValueAs(StringParamValue.class))
						.getValue();
			}
		}
		return null;
	}

	/**
	 * Returns null when "languages" is absent; init then fails when it indexes element 0.
	 */
	private String[] getTaLanguages(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter lang = sc.getParameters().getParameter("languages");
			if (lang != null) {
				return ((String) (lang.getValueAs(StringParamValue.class))
						.getValue()).split(",");
			}
		}
		return null;
	}

	private String getExtractionSolution(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter param = sc.getParameters().getParameter(
					"extractionSolution");
			if (param != null) {
				return (String) (param.getValueAs(StringParamValue.class))
						.getValue();
			}
		}
		return null;
	}

	/**
	 * Defaults to true when no component has the parameter, which matches the field's starting
	 * value.
	 */
	private boolean getSaveResultInRepository(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter param = sc.getParameters().getParameter(
					"saveResultInRepository");
			if (param != null) {
				return (Boolean) (param.getValueAs(BoolParamValue.class))
						.getValue();
			}
		}

		return true;

	}

	private String getOutputFormat(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter param = sc.getParameters().getParameter("outputFormat");
			if (param != null) {
				return (String) (param.getValueAs(StringParamValue.class))
						.getValue();
			}
		}
		return null;
	}

	private String getSessionName(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter param = sc.getParameters().getParameter("sessionName");
			if (param != null) {
				return (String) (param.getValueAs(StringParamValue.class))
						.getValue();
			}
		}
		return null;
	}

	/**
	 * Reads the "groupingInputSpssmlLocation" parameter; init passes it to environment creation as
	 * the mapper's input SPSSML location.
	 */
	private String getXtrMapperInputSpssmlLocation(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter(
					"groupingInputSpssmlLocation");
			if (resourceLocation != null) {
				return (String) (resourceLocation
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

	private String getTypeBaseLocation(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter(
					"typeBaseLocation");
			if (resourceLocation != null) {
				return (String) (resourceLocation
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

	private String getTypeUserLocation(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter(
					"typeUserLocation");
			if (resourceLocation != null) {
				return (String) (resourceLocation
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

	/**
	 * Defaults to false when no component has "debugMode".
	 */
	private boolean getDebugMode(final ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter debugMode = sc.getParameters().getParameter("debugMode");
			if (debugMode != null) {
				return (Boolean) (debugMode.getValueAs(BoolParamValue.class))
						.getValue();
			}
		}
		return false;
	}

}
