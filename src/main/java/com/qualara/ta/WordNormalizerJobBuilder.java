/*
 * Runs one iteration of a word-normalizer map-reduce job over the output of a previous step and
 * returns the paths of the asbf data and XML data model that it writes. build checks that the plan
 * is a text-analytics plan, then fills the job properties in a fixed order: shared data, exported
 * containers, input data model, input locations and random seed, then the runner's map-reduce
 * settings and the mapper and reducer streams. handleAFStreams depends on the data paths that
 * build stores in fields first, because updateOutput points the reducer's writer at them. Before
 * the job runs, the caller's callback receives a Cancelable that forwards to the chosen runner.
 */
package com.qualara.ta;

import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.aslcodegen.ComponentCode;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.LocalExecution;
import com.qualara.ae.aslcodegen.OutputDataComponent;
import com.qualara.ae.aslcodegen.struct.ContainerData;
import com.qualara.ae.executionshelldef.ExecutionInfo;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.executionshelldef.ShellContext;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.mapreduce.common.AnalyticExecutionHelpers;
import com.qualara.ae.mapreduce.common.JobHelpers;
import com.qualara.ae.mapreduce.common.RandomSeeder;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.ae.orchestrator.director.DirectorShellBase;
import com.qualara.ae.orchestrator.utils.OrchestratorUtils;
import com.qualara.ae.pathservice.PathService;
import com.qualara.ae.sharedobjectmodel.locations.FileLocInfo;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.MapReduceExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.ta.TextAnalyticsPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.MapReduceSelector;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.JobRunner;
import com.qualara.ta.i18n.TAMessages;
import com.qualara.ta.job.wordnormalizer.WordNormalizerJob;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helps building and executing WordNormalizerJob.
 */

public class WordNormalizerJobBuilder {

	private static final Logger log = LogManager.getLogger(WordNormalizerJobBuilder.class);

	/**
	 * Result of an earlier step, used here as input: its data path becomes the job's input
	 * locations and its data model path becomes the "input.data.model" property.
	 */
	private WordNormalizerOutput wordNormalizerInput;
	private DirectorShellBase shell;
	/**
	 * Called once per build, just before the job runs, with a handle that cancels this job.
	 */
	private Function1Unit< Cancelable > f;
	/**
	 * Assigned by build before handleAFStreams runs, since updateOutput aims the asbf writer at
	 * this path and the one below.
	 */
	private Path wordNormalizerDataPath;
	private Path wordNormalizerDataModelPath;
	/**
	 * Set by handleAFStreams to the writer component that updateOutput replaced, or null if the
	 * post-execution had none.
	 */
	private StreamComponent writeComponent;

	public WordNormalizerJobBuilder(WordNormalizerOutput wordNormalizerInput, DirectorShellBase shell, Function1Unit< Cancelable > f) {
		this.wordNormalizerInput = wordNormalizerInput;
		this.shell = shell;
		this.f = f;
	}

	/**
	 * Execute the Map Reduce job for word normalizer
	 */
	public WordNormalizerOutput build(final ShellContext setting, FileSystemProvider fs, AslRuntime aslRuntime, ExecutionTracker tracker, int numIter) {

		final Path projectPath = setting.getExecutionInfo().getContextPath();
		// Suffixing the iteration number gives each run its own id, e.g. "abc-wordNormalizer-2",
		// which names its temp location and is passed to the property writers.
		String executionId = setting.getExecutionInfo().getExecutionId() + "-wordNormalizer-" + numIter;
		final DirectorCode execution = (DirectorCode) setting.getExecution();
		final ExecutionPlan plan = execution.getExecutionPlan();

		WordNormalizerJob wordNormalizerJob = new WordNormalizerJob(setting.getExecutionInfo().getUser(), tracker, true) {
			// Picks the reducer count: 0 for a map-reduce plan with no reduce stream, else a
			// positive JobDimension hint, else the system's reduce capacity, else -1; a hint of 0
			// or null falls through to the capacity.
			public int getNumberOfReducers(MapReduceSystemInfo systemInfo) {
				if (plan instanceof MapReduceExecutionPlan && ((MapReduceExecutionPlan) plan).getReduceStream() == null) {
					if (log.isEnabled(Level.DEBUG)) {
						log.debug("The map-reduce job will not use a reduce phase.");
					}
					return 0;
				}

				if (plan instanceof JobDimension) {
					Integer numRed = ((JobDimension) plan).getNumReducersHint();
					if (numRed != null && numRed.intValue() > 0) {
						if (log.isEnabled(Level.DEBUG)) {
							log.debug("Setting number of reducers: " + numRed);
						}
						return numRed;
					}
				}
				if (systemInfo != null) {
					return systemInfo.getReduceCapacity();
				}
				return -1;
			}
		};
		wordNormalizerJob.setExecutionPlan(plan);
		// Checked before the try, so an unsupported plan raises TA_INVALID_EXECUTION_PLAN rather
		// than being wrapped as an execution failure.
		if (!(plan instanceof TextAnalyticsPlan)) {
			throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);
		}
		try {
			TextAnalyticsPlan dp = (TextAnalyticsPlan) plan;
			Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);
			// Data and data model share one "wordnormalizer" folder under this run's temp
			// location; these fields must be set before handleAFStreams.
			wordNormalizerDataPath = fullTempLocation.appendPart("wordnormalizer").appendPart("data.asbf");
			wordNormalizerDataModelPath = fullTempLocation.appendPart("wordnormalizer").appendPart("data.xml");
			JobProperties jobProps = wordNormalizerJob.getProperties();

			// Shared data goes into a subfolder named by the execution's temp location name.
			handleSharedData(fs, dp, fullTempLocation.appendPart(execution.getTempLocationName()), jobProps);
			handleContainers(execution, jobProps);
			// Points the mapper at the data model that the previous output wrote.
			jobProps.put("input.data.model", wordNormalizerInput.getDataModelPath().asString());
			handleInputData(setting, fs, projectPath, wordNormalizerJob);
			handleRandomSeed(setting, jobProps);

			MapReduceSelector mrSelector = (MapReduceSelector) ServiceRegistrar.get().getService(MapReduceSelector.class);
			// The runner comes from the registered selector and is reused below both to run the
			// job and to cancel it.
			final JobRunner jobRunner = mrSelector.selectMapReduce(setting, wordNormalizerJob);

			JobHelpers.setMapReduceProperties(jobProps, setting, executionId);

			@SuppressWarnings("unused")
			ExecutionStream res = handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, execution, jobProps);
			
			PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
			if (log.isEnabled(Level.INFO)) {
				log.info( "TA Word Normalizer path " + wordNormalizerDataPath );
			}
			if (log.isEnabled(Level.INFO)) {
				log.info( "TA Word Normalizer data model path " + wordNormalizerDataModelPath );
			}
			
			// Built the same way as fullTempLocation, with "job" appended.
			Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);
			outputPath = outputPath.appendPart("job");
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Prepare job output at: " + outputPath.toString());
			}
			wordNormalizerJob.setOutputPath(outputPath.asString());
			// Resources are loaded from the properties gathered so far; only the start timestamp
			// is added afterwards.
			wordNormalizerJob.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));

			long jobStartTimestamp = System.currentTimeMillis();
			jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));
			if (log.isEnabled(Level.INFO)) {
				log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
			}
			// Registered before run so that cancelling while the job executes reaches
			// jobRunner.cancel.
			f.apply(new Cancelable() {
				public void cancel() { jobRunner.cancel(wordNormalizerJob); }
			});
			try {
				jobRunner.run(wordNormalizerJob, tracker, null);
			} finally {
				// In finally so the job's messages reach the tracker even when the run throws.
				JobHelpers.notifyJobMessages(wordNormalizerJob.getOutputPath(), tracker);
			}
			if (log.isEnabled(Level.INFO)) {
				log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
			}
	
			// The result has the same type as the constructor's input, so it can feed a new
			// builder for the next iteration.
			return new WordNormalizerOutput(wordNormalizerDataPath, wordNormalizerDataModelPath);
		} catch (Exception e) {
			if (log.isEnabled(Level.ERROR) ) {
				log.error("ERROR on hadoop job", e);
			}
			throw new LocException(TAMessages.TA_EXECUTION_FAILED, e);
		}
	}

	/**
	 * Copies the map stream into a local execution, reshapes the post-execution to write asbf to
	 * this run's paths, chains it onto the reducer stream, then writes the mapper stream, the
	 * reducer's input data model and the reducer stream into jobProps.
	 */
	private ExecutionStream handleAFStreams(ShellContext setting, AslRuntime aslRuntime, FileSystemProvider fs, Path projectPath, String executionId, DirectorCode execution, JobProperties jobProps) {
		TextAnalyticsPlan execPlan = (TextAnalyticsPlan) execution.getExecutionPlan();
		
		//Mapper
		ExecutionStream mapStream = execPlan.getWordNormalizerMapStream();
		// Starts empty but carries the execution's input locations, so the mapper reads the same
		// inputs.
		LocalExecution mapperExecution = new LocalExecution(new ComponentCode[] {}) {{inputLocations = execution.getInputLocations();}};
		if(mapStream != null) {
			for(StreamComponent c : mapStream.getComponents())
				mapperExecution.add(new ComponentCode(new StreamComponent(c) {{ id = "mapper-stream-" + id; }}));
		}
		ExecutionStream mapperPlan = mapperExecution.toExecutionStream();
		
		//Sort & Reduce
		ExecutionStream reducerPlan = execPlan.getWordNormalizerReducerStream();
		LocalExecution reducerStream = new LocalExecution(reducerPlan);
				
		//create the reducer stream
		shell.computeOutputLocations(execution.getPostExecution(), jobProps);
		Tuple2< LocalExecution, StreamComponent > updateOutput= updateOutput(execution.getPostExecution(), wordNormalizerDataPath, wordNormalizerDataModelPath);
		LocalExecution postExec = updateOutput._1();
		writeComponent = updateOutput._2();
		shell.computeOutput(postExec, reducerStream, "output.formatter.stream", jobProps, true);
		
		//write the mapper
		PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);
		String name = mapperPlan.getName();
		if (name != null) {
			jobProps.put("mapper.execution.name", name);
		}
		
		//write the input data model for the reducer
		ExecutionInfo info = setting.getExecutionInfo();
		// The reducer's input model is derived from what the mapper execution outputs given the
		// setting's input data model; nothing is written when it is null.
		DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(), info.getContextPath(), setting.getInputDataModel(), aslRuntime);
		if(reducerInputDataModel != null) {
			PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer", jobProps, setting.getExecutionInfo().getContextPath(), executionId, fs);
		}
		
		//write the reducer
		PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer", jobProps, projectPath, executionId, fs);
		String name1 = reducerPlan.getName();
		if (name1 != null) {
			jobProps.put("reducer.execution.name", name1);
		}
		
		return mapperPlan;
	}
	
	/**
	 * Rebuilds the execution's members in their original order, replacing each OutputDataComponent
	 * with a writer that always emits asbf to the given paths. If there are several, the returned
	 * component is the last one replaced; with none, it is null.
	 */
	private Tuple2< LocalExecution, StreamComponent > updateOutput(LocalExecution execution, final Path dataPath, final Path dataModelPath) {
		LocalExecution res = new LocalExecution(execution);
		StreamComponent writeComponent = null;
		res.getMembers().clear();
		for(Object member : execution.getMembers()) {
			Code c = (Code) member;
			if (c instanceof OutputDataComponent) {
				writeComponent = ((OutputDataComponent) c).getComponent();
				c = new OutputDataComponent(new StreamComponent() {{
							//Forcing the writer to be asbf
							componentId = "datawrite";
							moduleId = "datawrite";
							// The writer class name is taken from an asbf writer instance created
							// by the registered IODataService.
							Parameter clasParam = new Parameter("class", new StringParamValue(((IODataService) ServiceRegistrar.get().getService(IODataService.class)).createWriter("asbf").getClass().getName()));
							Parameter configParam = new Parameter("config", new StructParamValue(new Parameter[] {}));
							Parameter writerParam = new Parameter("writer", new StructParamValue(new Parameter[] { clasParam, configParam })); 
							parameters = new Parameters(new Parameter[] {
									Parameter.makeStringParam("dataDestination", dataPath.asUri()), 
									Parameter.makeStringParam("dataModelDestination", dataModelPath.asUri()), 
									writerParam	});
						}});
			}
			res.add(c);
		}
		return new Tuple2<LocalExecution, StreamComponent>(res, writeComponent);
	}

	private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {
		RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
		// The seed is drawn from a RandomSeeder built on the setting's context seed.
		jobProps.put("random.seed", rnd.nextIntSeed());
	}
	
	@SuppressWarnings("serial")
	private void handleInputData(ShellContext setting, FileSystemProvider fs, Path projectPath, WordNormalizerJob wordNormalizerJob) {
		Path wordNormalizerPath = wordNormalizerInput.getDataPath();
		final Properties props = new Properties();
		Properties parser = new Properties();
		parser.setProperty("class", "com.qualara.ae.asbfparser.AsbfParser");
		props.put("parser", parser);
		// the parser is hardcoded to asbf
		if(fs.exists(wordNormalizerPath)) {
			FileLocInfo locInfo = new FileLocInfo(wordNormalizerPath, null, props);
			locInfo = locInfo.withUser(setting.getExecutionInfo().getUser());
			// flatten expands the single file location into the LocInfo entries the job accepts.
			Collection<LocInfo> ins = locInfo.flatten();
			wordNormalizerJob.addInputLocations(ins);
		}
	}
	
	/**
	 * Writes the setting's input data model under "input.data.model", the same key that build sets
	 * directly; nothing is written when the model is null.
	 */
	private void handleInputDataModel(ShellContext setting, FileSystemProvider fs, final Path projectPath, String executionId, JobProperties jobProps) {
		DataModel idm = setting.getInputDataModel();
		if (idm != null) {
			PropertyUtils.writeFileDataModel(idm, "input.data.model", jobProps, projectPath, executionId, fs);
		}
	}
			
	/**
	 * Only exported containers are passed on, each as a property mapping the container name to its
	 * location string.
	 */
	private void handleContainers(DirectorCode execution, JobProperties jobProps) {
		Collection<ContainerData> outputContainers = execution.getOutputContainers();
		for (ContainerData containerData: outputContainers) {
			if (containerData.isExport()) {
				jobProps.put(containerData.getName(), containerData.locationAsString());
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void handleSharedData(FileSystemProvider fs, TextAnalyticsPlan dp, Path sharedDataPath, JobProperties jobProps) {
		fs.createFolder(sharedDataPath, true);//if necessary, for the shared library
		if(dp instanceof MapperSharedData) {
			MapperSharedData shared = (MapperSharedData) dp;
			Tuple2< String, InputStream > mapperSharedData = shared.getMapperSharedData();
			if(mapperSharedData != null) {
				String shareName = mapperSharedData._1();
				Path mapperPath = sharedDataPath.appendPart(shareName);
				jobProps.put("mapper.shared.data.name", shareName);
				jobProps.put("mapper.shared.data.path", mapperPath.asString());
				fs.createFile(mapperSharedData._2(), mapperPath, true);
			}
		}
		if(dp instanceof ReducerSharedData) {
			ReducerSharedData shared = (ReducerSharedData) dp;
			Tuple2< String, InputStream > reducerSharedData = shared.getReducerSharedData();
			if(reducerSharedData != null) {
				String shareName = reducerSharedData._1();
				Path reducerPath = sharedDataPath.appendPart(shareName);
				jobProps.put("reducer.shared.data.name", shareName);
				jobProps.put("reducer.shared.data.path", reducerPath.asString());
				fs.createFile(reducerSharedData._2(), reducerPath, true);
			}
		}
	}

}
