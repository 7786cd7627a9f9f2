/*
 * Prepares and runs one nested map-reduce job that normalizes words, taking the data file and data
 * model written by an earlier stage and returning the paths this job writes. build fills the job's
 * properties in a fixed order: shared data files, exported container locations, input data, random
 * seed, runner selection, mapper and reducer stream descriptions, then output path and resources,
 * before running the job to completion. handleAFStreams and updateOutput rewrite the plan's
 * post-execution so its output step writes an asbf data file and an XML data model under the
 * execution's temp folder. Those two paths live in fields that build sets before handleAFStreams
 * reads them. A cancel hook is handed to the caller's callback before the job starts.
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
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Builds and runs Word Normalizer Job
 */
public class WordNormalizerJobBuilder {

	private static final Logger log = Logger.getLogger(TLLinksJobBuilder.class);

	/**
	 * Input for Word Normalizer job
	 */
	private WordNormalizerOutput wordNormalizerInput;

	/**
	 * The shell that computes output locations and outputs
	 */
	private DirectorShellBase shell;

	/**
	 * Receives a Cancelable on each build call, just before the job runs, so the caller can stop
	 * the job through the selected runner.
	 */
	private Function1Unit<Cancelable> cancelableCallback;

	/**
	 * Set in build and then read by handleAFStreams through updateOutput, so build must assign it
	 * before the stream step; it is also returned as the result's data path.
	 */
	private Path wordNormalizerDataPath;

	/**
	 * Assigned together with the data path and used the same way, as the returned data model path.
	 */
	private Path wordNormalizerDataModelPath;

	/**
	 * The output component that the plan's post-execution held before updateOutput swapped in the
	 * asbf writer; assigned in handleAFStreams.
	 */
	private StreamComponent writeComponent;

	/**
	 * Only stores the collaborators; all work happens in build.
	 */
	public WordNormalizerJobBuilder(WordNormalizerOutput wordNormalizerInput,
			DirectorShellBase shell, Function1Unit<Cancelable> cancelableCallback) {
		super();

		this.wordNormalizerInput = wordNormalizerInput;
		this.shell = shell;
		this.cancelableCallback = cancelableCallback;
	}

	/**
	 * numIter keeps nested ids apart, e.g. execution id "abc" with numIter 2 gives
	 * "abc-wordNormalizer-2". A plan that is not a TextAnalyticsPlan raises
	 * TA_INVALID_EXECUTION_PLAN, and any exception thrown inside the try, including a failed run,
	 * is wrapped as TA_EXECUTION_FAILED.
	 */
	public WordNormalizerOutput build(ShellContext setting,
			FileSystemProvider fs, final AslRuntime aasAslRuntime, final ExecutionTracker tracker,
			int numIter) {

		//AF path to project (with execution)
		Path projectPath = setting.getExecutionInfo().getContextPath();

		//unique id of nested job
		String executionId = setting.getExecutionInfo().getExecutionId() + "-wordNormalizer-" + numIter;

		//the Director's data
		final DirectorCode execution = setting.getExecution();

		//the execution plan
		final ExecutionPlan plan = execution.getExecutionPlan();

		//Word Normalizer job to be run
		WordNormalizerJob wordNormalizerJob = new WordNormalizerJob(setting.getExecutionInfo().getUser(),
				tracker, false) {
			/**
			 * No reducers when the plan has no reduce stream; otherwise the plan's hint, else the cluster's capacity.
			 */
			@Override
			public int getNumberOfReducers(final MapReduceSystemInfo sysInfo) {
				// Checked in order: a map-reduce plan without a reduce stream gives 0; otherwise a
				// positive hint wins, so a hint of null or 0 falls through to the cluster's reduce
				// capacity, or -1 when no system info is given.
				if ((plan instanceof MapReduceExecutionPlan)
						&& ((MapReduceExecutionPlan) plan).getReduceStream() == null) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("The map-reduce job will not use a reduce phase.");
					}
					return 0;
				} else if (plan instanceof JobDimension) {
					Integer numRed = ((JobDimension) plan).getNumReducersHint();
					if (numRed != null && numRed > 0) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("Setting number of reducers: " + numRed);
						}
						return numRed;
					}
				}

				return sysInfo == null ? -1 : sysInfo.getReduceCapacity();
			}
		};
		// The plan is attached before its type is checked, so an invalid plan is still rejected
		// below.
		wordNormalizerJob.setExecutionPlan(plan);

		//check the plan is a TA plan
		if (plan instanceof TextAnalyticsPlan) {
			try {

				TextAnalyticsPlan dp = (TextAnalyticsPlan) plan;
				//full location to put execution, output
				Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);

				// The data file and data model share a "wordnormalizer" folder inside the
				// execution's temp location.
				wordNormalizerDataPath = fullTempLocation.appendPart("wordnormalizer").appendPart("data.asbf");
				wordNormalizerDataModelPath = fullTempLocation.appendPart("wordnormalizer").appendPart("data.xml");

				// Each handle step below adds its own keys to this one property set, which the
				// runner and resources then use.
				JobProperties jobProps = wordNormalizerJob.getProperties();


				//bind path to shared data
				handleSharedData(fs, dp,
						fullTempLocation.appendPart(execution.getTempLocationName()), jobProps);

				//export output containers' locations
				handleContainers(execution, jobProps);

				// The previous stage's data model is passed as a path property, while its data
				// file becomes an input location in handleInputData.
				jobProps.put("input.data.model", wordNormalizerInput.getDataModelPath().asString());
				//generate input data
				handleInputData(setting, fs, projectPath, wordNormalizerJob);

				//binds random seed property
				handleRandomSeed(setting, jobProps);

				//select mapReduce runner
				MapReduceSelector mapReduceSelector = ServiceRegistrar.get().getService(
						MapReduceSelector.class);

				// Kept final so the anonymous cancel hook below can reach the runner.
				final JobRunner jobRunner = mapReduceSelector.selectMapReduce(setting, wordNormalizerJob);

				//set mapreduce properties
				JobHelpers.setMapReduceProperties(jobProps, setting, executionId);

				//writes streams descriptions into file
				handleAFStreams(setting, aasAslRuntime, fs, projectPath, executionId, execution, jobProps);

				PathService ps = ServiceRegistrar.get().getService(PathService.class);
				if (log.isEnabledFor(Level.INFO))
					log.info("TA Word Normalizer path " + wordNormalizerDataPath);

				if (log.isEnabledFor(Level.INFO))
					log.info("TA Word Normalizer data model path " + wordNormalizerDataModelPath);

				// Rebuilt from the same project path and execution id, so the "job" folder sits
				// beside the "wordnormalizer" folder.
				final Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId).appendPart("job");

				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("Prepare job output at: " + outputPath.toString());
				}

				wordNormalizerJob.setOutputPath(outputPath.asString());

				// Resources are loaded only after all the properties above have been set.
				wordNormalizerJob.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));


				final long jobStartTimestamp = System.currentTimeMillis();
				// The start time is stored as a string property and also reused for the
				// elapsed-time log.
				jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));

				if (log.isEnabledFor(Level.INFO)) {
					log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
				}

				// Provide cancellation API
				cancelableCallback.apply(new Cancelable() {
					// Cancelling goes to the runner for this specific job; the hook is handed over
					// before run so it works while the job is running.
					@Override
					public void cancel() {
						jobRunner.cancel(wordNormalizerJob);
					}
				});
				// The finally block reports the job's messages to the tracker even when run
				// throws; the exception then reaches the outer catch.
				try {
					jobRunner.run(wordNormalizerJob, tracker, null);
				} finally {
					JobHelpers.notifyJobMessages(wordNormalizerJob.getOutputPath(), tracker);
				}

				if (log.isEnabledFor(Level.INFO)) {
					log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
				}

				// The result has the same type as the builder's input, so it can be passed as
				// input to another builder.
				return new WordNormalizerOutput(wordNormalizerDataPath, wordNormalizerDataModelPath);

			} catch (final Exception e) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("ERROR on hadoop job", e);
				}
				throw new LocException(TAMessages.TA_EXECUTION_FAILED, e);
			}
		} else {
			throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);
		}

	}

	/**
	 * Copies each component of the plan's word normalizer map stream under a prefixed id, e.g.
	 * "tok" becomes "mapper-stream-tok", and writes both the mapper and reducer streams to files
	 * under property keys. It also derives the reducer's input data model from the mapper
	 * execution and redirects the post-execution output to the word normalizer paths.
	 */
	private ExecutionStream handleAFStreams(ShellContext setting,
			AslRuntime aslRuntime, FileSystemProvider fs, Path projectPath,
			String executionId, final DirectorCode execution,
			JobProperties jobProps) {
		final TextAnalyticsPlan execPlan = (TextAnalyticsPlan) execution.getExecutionPlan();
		//wordNormalizer job's map stream

		ExecutionStream mapStream = execPlan.getWordNormalizerMapStream();


		// The anonymous subclass's initializer sets inputLocations to the director's input
		// locations.
		LocalExecution mapperExecution = new LocalExecution() {{
			inputLocations = execution.getInputLocations();
		}};

		// With no map stream the mapper execution stays empty but is still converted and written.
		if (mapStream != null) {
			for (final StreamComponent c : mapStream.getComponents()) {

				// The copy constructor keeps the original component's contents; only the id is
				// prefixed in the initializer.
				ComponentCode code = new ComponentCode(new StreamComponent(c) {
					{
						id = "mapper-stream-" + id;
					}
				});
				mapperExecution.add(code);
			}
		}

		ExecutionStream mapperPlan = mapperExecution.toExecutionStream();



		//wordNormalizer job's reduce stream
		ExecutionStream reducerPlan = execPlan.getWordNormalizerReducerStream();
		LocalExecution reducerStream = new LocalExecution(reducerPlan);

		// Output locations are computed from the original post-execution, before updateOutput
		// replaces its write component.
		shell.computeOutputLocations(execution.getPostExecution(), jobProps);



		Tuple2<LocalExecution, StreamComponent> updateOutput = updateOutput(execution.getPostExecution(), wordNormalizerDataPath, wordNormalizerDataModelPath);

		LocalExecution postExec = updateOutput._1();
		writeComponent = updateOutput._2();

		// The rewritten post-execution and the reducer stream are registered under the
		// "output.formatter.stream" key.
		shell.computeOutput(postExec, reducerStream, "output.formatter.stream", jobProps, false);


		PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);
		// The name property is set only when the stream has a name; the same rule applies to the
		// reducer below.
		String name = mapperPlan.getName();
		if (name != null)
			jobProps.put("mapper.execution.name", name);
		//generate and write data model
		ExecutionInfo info = setting.getExecutionInfo();
		// The reducer's input model is the output model of the mapper components applied to the
		// setting's input model; it is written only when non-null.
		DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(), info.getContextPath(), setting.getInputDataModel(), aslRuntime);

		if (reducerInputDataModel != null) {
			PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer", jobProps, setting.getExecutionInfo().getContextPath(), executionId, fs);
		}

		//write stream to path
		PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer", jobProps, projectPath, executionId, fs);
		//put stream name to properties
		String name1 = reducerPlan.getName();
		if (name1 != null)
			jobProps.put("reducer.execution.name", name1);
		//return the mapper stream
		return mapperPlan;
	}


	/**
	 * Builds a copy of the post-execution whose members keep the original order, with each
	 * OutputDataComponent replaced by an asbf "datawrite" component. It returns the copy and the
	 * last replaced original component, or null when there was none.
	 */
	private Tuple2<LocalExecution, StreamComponent> updateOutput(
			LocalExecution postExecution, Path dataPath, Path dataModelPath) {
		LocalExecution res = new LocalExecution(postExecution);
		StreamComponent writeComponent = null;
		// The copy's member list is cleared so the loop can rebuild it from the original list.
		res.getMembers().clear();

		for (Iterator<Code> iterator = postExecution.getMembers().iterator(); iterator.hasNext();) {
			Code o = iterator.next();
			if (o instanceof OutputDataComponent) {
				writeComponent = ((OutputDataComponent) o).getComponent();

				o = new OutputDataComponent(new StreamComponent() {
					{
						componentId = "datawrite";
						moduleId = "datawrite";

						// The writer class name is the runtime class of the writer that
						// IODataService creates for "asbf"; its config is an empty struct.
						Parameter clasParam = new Parameter("class",
								new StringParamValue(ServiceRegistrar.get().getService(IODataService.class).createWriter("asbf").getClass().getName()));
						Parameter configParam = new Parameter("config",
								new StructParamValue());
						Parameter writerParam = new Parameter("writer",
								new StructParamValue(clasParam, configParam));

						// Destinations are passed as URIs of the data and data model paths given
						// to this method.
						parameters = new Parameters(
								Parameter.makeStringParam("dataDestination", dataPath.asUri()),
								Parameter.makeStringParam("dataModelDestination", dataModelPath.asUri()),
								writerParam)
								;

					}
				});
			}
			res.add(o);
		}

		return new Tuple2<>(res, writeComponent);
	}




	/**
	 * The "random.seed" property is drawn from a RandomSeeder built on the context seed.
	 */
	private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {
		RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
		jobProps.put("random.seed", rnd.nextIntSeed());
	}

	/**
	 * Registers the previous stage's data file as an input location read with the asbf parser. If
	 * that file does not exist nothing is added and no error is raised here.
	 */
	private void handleInputData(ShellContext setting,
			FileSystemProvider fs, Path projectPath,
			WordNormalizerJob wordNormalizerJob) {

		Path wordNormalizerPath = wordNormalizerInput.getDataPath();

		Properties props = new Properties();


		// Parser properies
		{
			Properties parser = new Properties();
			// The parser settings are nested under the "parser" key of the location's properties.
			parser.setProperty("class", "com.qualara.ae.asbfparser.AsbfParser");
			props.put("parser", parser);
		}

		//check input data, add to the list of the input locations for mr plan
		if (fs.exists(wordNormalizerPath)) {
			FileLocInfo locInfo = new FileLocInfo(wordNormalizerPath, null, props);
			//add credentials for every input location
			locInfo = locInfo.withUser(setting.getExecutionInfo().getUser());
			//flatten locations for mapreduce
			Collection<LocInfo> ins = locInfo.flatten();
			// The location is flattened into a collection with the user attached before being
			// added to the job.
			wordNormalizerJob.addInputLocations(ins);
		}
	}

	/**
	 * Writes the setting's input data model under the "input.data.model" key, doing nothing when
	 * there is none.
	 */
	private void handleInputDataModel(ShellContext setting,
			FileSystemProvider fs, Path projectPath, String recipeId,
			JobProperties jobProps) {
		DataModel idm = setting.getInputDataModel();
		if (idm != null) {
			PropertyUtils.writeFileDataModel(idm, "input.data.model", jobProps, projectPath, recipeId, fs);
		}
	}

	/**
	 * Only containers flagged for export are published, keyed by container name, so a later
	 * container with a duplicate name overwrites an earlier one.
	 */
	private void handleContainers(DirectorCode execution, JobProperties jobProps) {
		Collection<ContainerData> outputContainers = execution.getOutputContainers();
		for (ContainerData containerData : outputContainers) {
			if (containerData.isExport()) {
				jobProps.put(containerData.getName(), containerData.locationAsString());
			}
		}
	}

	/**
	 * Creates the shared-data folder, then for each mapper or reducer share writes its stream to a
	 * file named after the share. Each share's name and path are recorded in the job properties.
	 */
	private void handleSharedData(FileSystemProvider fs, TextAnalyticsPlan dp,
			Path sharedDataPath, JobProperties jobProps) {
		//create location for shared data
		fs.createFolder(sharedDataPath, true);
		//process mapper's share
		if (dp instanceof MapperSharedData) {
			MapperSharedData shared = (MapperSharedData) dp;
			Tuple2<String, InputStream> mapperSharedData = shared.getMapperSharedData();
			if (mapperSharedData != null) {
				String shareName = mapperSharedData._1();
				// The share name becomes the file name inside the shared-data folder, e.g. "dict"
				// gives sharedDataPath/dict.
				Path mapperPath = sharedDataPath.appendPart(shareName);
				jobProps.put("mapper.shared.data.name", shareName);
				jobProps.put("mapper.shared.data.path", mapperPath.asString());
				fs.createFile(mapperSharedData._2(), mapperPath, true);
			}
		}
		//process reducer's shared data
		if (dp instanceof ReducerSharedData) {
			ReducerSharedData shared = (ReducerSharedData) dp;
			Tuple2<String, InputStream> reducerSharedData = shared.getReducerSharedData();

			if (reducerSharedData != null) {
				String shareName = reducerSharedData._1();
				// This follows the same layout as the mapper share, so a reducer share with the
				// same name as the mapper share gets the same path.
				Path reducerPath = sharedDataPath.appendPart(shareName);
				jobProps.put("reducer.shared.data.name", shareName);
				jobProps.put("reducer.shared.data.path", reducerPath.asString());
				fs.createFile(reducerSharedData._2(), reducerPath, true);
			}
		}
	}




}
