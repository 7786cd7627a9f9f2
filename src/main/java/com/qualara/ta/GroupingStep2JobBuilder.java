/*
 * Prepares and runs the second grouping map-reduce job of a text-analytics execution, then returns
 * where its output landed. The constructor keeps the previous grouping output, the director shell
 * and a cancel callback; `build` does all the work. In `build`, the plan must be a
 * `TextAnalyticsPlan`. The method fixes the two output paths and fills the job properties from
 * shared data, export containers, input files, a random seed and the mapper and reducer streams.
 * It then runs the job and returns a `GroupingOutput` built from those paths. The output paths are
 * instance fields that `handleAFStreams` reads, so `build` must set them before calling it.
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
import com.qualara.ta.job.groupingstep2.GroupingStep2Job;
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
 * Each `build` call rewrites the path fields and `writeComponent`, so an instance holds state from
 * its latest build only.
 */
public class GroupingStep2JobBuilder {
	private static final Logger log = LogManager.getLogger(GroupingStep2JobBuilder.class);

	/**
	 * Its data path is the only job input, added in `handleInputData`.
	 */
	private GroupingOutput groupingStep2Input;    // the input need for second job
	private DirectorShellBase shell;		// to compute input and output of grouping
	/**
	 * Receives a `Cancelable` just before the job runs, so the caller can stop the running job
	 * through the selected runner.
	 */
	private Function1Unit<Cancelable> cancelableHandler;
	/**
	 * Set to `<temp>/groupingStep2/data.asbf` in `build`; `updateOutput` embeds it as the data
	 * destination of the replacement writer.
	 */
	private Path groupingStep2ModelDataPath;
	/**
	 * Same folder as the data, named `data.xml`; passed as the data model destination.
	 */
	private Path groupingStep2DataModelPath;
	
	/**
	 * Component of the post-execution output that `updateOutput` replaced; it stays null when the
	 * post-execution has no `OutputDataComponent`.
	 */
	private StreamComponent writeComponent;
	
	public GroupingStep2JobBuilder(GroupingOutput groupingStep2Input, DirectorShellBase shell, Function1Unit<Cancelable> cancelableHandler) {
		this.groupingStep2Input = groupingStep2Input;
		this.shell = shell;
		this.cancelableHandler = cancelableHandler;
	}
	
	public GroupingOutput build(ShellContext setting, FileSystemProvider fs, final AslRuntime aslRuntime, final ExecutionTracker tracker) {
		final Path projectPath = setting.getExecutionInfo().getContextPath();
		// The suffix gives this job its own temp location, separate from the parent execution's.
		final String executionId = setting.getExecutionInfo().getExecutionId() + "-groupingStep2";
		final DirectorCode execution = (DirectorCode)setting.getExecution();
		final ExecutionPlan plan = execution.getExecutionPlan();
		
		GroupingStep2Job job = new GroupingStep2Job(setting.getExecutionInfo().getUser(), tracker, true) {
			@Override
			public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
				if (plan instanceof MapReduceExecutionPlan) {
					if (((MapReduceExecutionPlan)plan).getReduceStream() == null) {
						if (log.isEnabled(Level.DEBUG))
							log.debug("The map-reduce job will not use a reduce phase.");
						
						return 0;
					}
				}

				if ((plan instanceof JobDimension)) {
					Integer numRed = ((JobDimension)plan).getNumReducersHint();
					if ((numRed != null) && (numRed.intValue() > 0)) {
						if (log.isEnabled(Level.DEBUG)) {
							log.debug("Setting number of reducers: " + numRed);
						}
						return numRed.intValue();
					} 
				}

				// Integer division, so a capacity of 1 yields 0 reducers.
				return sysInfo != null?sysInfo.getReduceCapacity() / 2:-1;
			}
		};
		job.setExecutionPlan(plan);
		
		// Any other plan type fails at once with an invalid-plan error, and no job is created or
		// run.
		if (plan instanceof TextAnalyticsPlan) {
			try {
				TextAnalyticsPlan dp = (TextAnalyticsPlan) plan;
				Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);

				// This is where we put both the data model and the data generated by the job
				groupingStep2ModelDataPath = fullTempLocation.appendPart("groupingStep2").appendPart("data.asbf");
				groupingStep2DataModelPath = fullTempLocation.appendPart("groupingStep2").appendPart("data.xml");

				JobProperties jobProps = job.getProperties();
				// Shared data files go under the temp location, in a subfolder named by the
				// execution's temp location name.
				handleSharedData(fs, dp, fullTempLocation.appendPart(execution.getTempLocationName()), jobProps);
				handleContainers(execution, jobProps);
				
				handleInputData(setting, fs, projectPath, job);

				handleRandomSeed(setting, jobProps);

				
				// The runner is looked up from the service registry for this setting and job; the
				// anonymous `Cancelable` below also uses it.
				final JobRunner jobRunner = 
						((MapReduceSelector)ServiceRegistrar.get().getService(MapReduceSelector.class)).selectMapReduce(setting, job);
				
				JobHelpers.setMapReduceProperties(jobProps, setting, executionId);
			
				// use the reducer execution to output also model data
				handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, execution, jobProps);

				PathService ps = (PathService)ServiceRegistrar.get().getService(PathService.class);
				
				if (log.isEnabled(Level.INFO)) log.info("TA Grouping Step2 path " + groupingStep2ModelDataPath);
				if (log.isEnabled(Level.INFO)) log.info("TA Grouping Step2 data model path " + groupingStep2DataModelPath);
				
				//   ===== run the job =============================================================
				Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId).appendPart("job");
				if (log.isEnabled(Level.DEBUG)) {
					log.debug("Prepare job output at: " + outputPath.toString());
				}
				job.setOutputPath(outputPath.asString());
				job.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));
	
				long jobStartTimestamp = System.currentTimeMillis();
				// The launch time is also stored in the job properties, as milliseconds since the
				// epoch.
				jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));
				if (log.isEnabled(Level.INFO)) {
					log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
				}
	
				// Registered before `run`, so a cancel request issued while the job is running
				// reaches `jobRunner.cancel`.
				cancelableHandler.apply(new Cancelable() {
					@Override
					public void cancel() {
						jobRunner.cancel(job);
					}
				});
	
				// The finally block reports job messages from the output path even when `run`
				// throws.
				try {
					jobRunner.run(job, tracker, null);
				}
				finally {
					// notify back job errors if any found
					JobHelpers.notifyJobMessages(job.getOutputPath(), tracker);
				}
	
				if (log.isEnabled(Level.INFO)) {
					log.info("Job executed in: " + (System.currentTimeMillis()-jobStartTimestamp) + " ms");
				}
				//   ===============================================================================
				
				return new GroupingOutput(groupingStep2ModelDataPath, groupingStep2DataModelPath, "GroupingStep2ReducerRecords");
			}

			catch (Exception e) {
				if (log.isEnabled(Level.ERROR)) {
					log.error("ERROR on hadoop job", e);
				}
				throw new LocException(TAMessages.TA_EXECUTION_FAILED, e, new Object[0]);
			}
		}
		else {
			throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);	
		}
	}

	/**
	 * Builds the mapper stream from the plan's grouping-step-2 map stream and rewrites the
	 * post-execution output. It stores the mapper stream, the reducer stream and the reducer input
	 * data model in the job properties. It returns the mapper stream, which `build` ignores.
	 */
	private ExecutionStream handleAFStreams(ShellContext setting, final AslRuntime aslRuntime, FileSystemProvider fs, Path projectPath, String executionId, final DirectorCode execution, JobProperties jobProps) {
        TextAnalyticsPlan execPlan = (TextAnalyticsPlan) execution.getExecutionPlan();
        
        ExecutionStream mapStream = execPlan.getGroupingStep2MapStream();
        // The instance initializer copies the execution's input locations into a mapper execution
        // that starts with no components.
        LocalExecution mapperExecution = new LocalExecution(new ComponentCode[0]) {{inputLocations = execution.getInputLocations();}};
        if (mapStream != null) {
        	for (StreamComponent c : mapStream.getComponents()) {
        		// Each component is copied with a prefixed id, so an id of `tok` becomes
        		// `mapper-stream-tok`; a null map stream leaves the mapper execution empty.
        		ComponentCode code = new ComponentCode(new StreamComponent(c){{id = "mapper-stream-" + id;}});
        		mapperExecution.add(code);
        	}
        }
        ExecutionStream mapperPlan = mapperExecution.toExecutionStream();
        
        ExecutionStream reducerPlan = execPlan.getGroupingStep2ReduceStream();
        LocalExecution reducerStream = new LocalExecution(reducerPlan);
              
		// Output locations are computed on the original post-execution before `updateOutput` swaps
		// its output component.
		shell.computeOutputLocations(execution.getPostExecution(), jobProps);
		Tuple2<LocalExecution, StreamComponent> updateOutput = updateOutput(execution.getPostExecution(), groupingStep2ModelDataPath, groupingStep2DataModelPath);
		LocalExecution postExec = updateOutput._1();
		writeComponent = updateOutput._2();
		// The reducer stream is combined with the rewritten post-execution, so the reducer writes
		// ASBF data to the grouping step 2 paths.
		shell.computeOutput(postExec, reducerStream, "output.formatter.stream", jobProps, false);

		PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);
        String name = mapperPlan.getName();
        if (name != null) {
        	jobProps.put("mapper.execution.name", name);
        }

		ExecutionInfo info = setting.getExecutionInfo();
        // The reducer's input model is the output model of the mapper execution applied to the
        // setting's input model; it is written only when non-null.
        DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(), info.getContextPath(), setting.getInputDataModel(), aslRuntime);
        if (reducerInputDataModel != null) {
            PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer", jobProps, setting.getExecutionInfo().getContextPath(), executionId, fs);        	
        }

        PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer", jobProps, projectPath, executionId, fs);
        String name1 = reducerPlan.getName();
        if (name1 != null) {
        	jobProps.put("reducer.execution.name", name1);
        }
        
        return mapperPlan;
	}
	
	/**
	 * Returns a copy of the execution whose `OutputDataComponent` members are replaced by a
	 * `datawrite` component. All other members keep their order. The returned component is the one
	 * replaced last, or null when none was found.
	 */
	private Tuple2<LocalExecution, StreamComponent> updateOutput(LocalExecution execution, final Path dataPath, final Path dataModelPath) {
		final LocalExecution res = new LocalExecution(execution);
		StreamComponent writeComponent = null;
		// The copy is emptied and refilled from the original's members, so the original execution
		// is not modified through `res`.
		res.getMembers().clear();
		for (Code o : execution.getMembers()) {
			if (o instanceof OutputDataComponent) {
				writeComponent = ((OutputDataComponent)o).getComponent();
				// replace the output with an ASBF writer targeting the given paths
				o = new OutputDataComponent(new StreamComponent(){{
					componentId = "datawrite";
					moduleId = "datawrite";
					// The writer class name is taken from whatever class the IO data service
					// returns for the `asbf` format.
					Parameter clasParam = new Parameter("class", new StringParamValue(ServiceRegistrar.get().getService(IODataService.class).createWriter("asbf").getClass().getName()));
					Parameter configParam = new Parameter("config", new StructParamValue());
					Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));
										
					parameters = new Parameters(Parameter.makeStringParam("dataDestination", dataPath.asUri())
,					 							Parameter.makeStringParam("dataModelDestination", dataModelPath.asUri())
												, writerParam);
				}});
			}
			res.add(o);
		}
		return new Tuple2<LocalExecution, StreamComponent>(res, writeComponent);
	}
	
	
	
	/**
	 * The seed comes from the context seed, so runs with the same context seed get the same job
	 * seed.
	 */
	private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {
		RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
		jobProps.put("random.seed", rnd.nextIntSeed());
	}



	/**
	 * Adds the previous grouping output as job input, parsed by the ASBF parser. If that path does
	 * not exist, no input location is added and no error is raised.
	 */
	private void handleInputData(ShellContext setting, FileSystemProvider fs, Path projectPath, GroupingStep2Job job) {
		Path groupingInputPath = groupingStep2Input.getDataPath();
		Properties props = new Properties();
		Properties parser = new Properties();
		// the input of this step is always read with the ASBF parser
    	parser.setProperty("class", "com.qualara.ae.asbfparser.AsbfParser");

    	props.put("parser", parser);

		if (fs.exists(groupingInputPath)) {
			FileLocInfo locInfo = new FileLocInfo(groupingInputPath, null, props);
			// Location entries are bound to the executing user before being flattened into the
			// job's input list.
			locInfo = locInfo.withUser(setting.getExecutionInfo().getUser());
			Collection<LocInfo> ins = locInfo.flatten();
			job.addInputLocations(ins);			
		}
			
	}	
	
	/**
	 * Writes the setting's input data model under the key `input.data.model` when one exists; a
	 * null model writes nothing.
	 */
	private void handleInputDataModel(ShellContext setting, FileSystemProvider fs, Path projectPath, String executionId, JobProperties jobProps) {
		DataModel idm = setting.getInputDataModel();
		if (idm != null) {
			PropertyUtils.writeFileDataModel(idm, "input.data.model", jobProps, projectPath, executionId, fs);
		}
	}

	/**
	 * Only containers flagged for export become properties, mapping container name to its location
	 * string; a later container with the same name overwrites an earlier one.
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
	 * The shared data folder is created even when the plan provides no shared data. Mapper and
	 * reducer data are handled independently: each stream is written to `<folder>/<shareName>`,
	 * and its name and path are recorded in the job properties. If both use the same name, they
	 * target the same file.
	 */
	private void handleSharedData(FileSystemProvider fs, TextAnalyticsPlan dp, Path sharedDataPath, JobProperties jobProps) {
		fs.createFolder(sharedDataPath, true);

		if (dp instanceof MapperSharedData) {
			MapperSharedData shared = (MapperSharedData)dp;

			Tuple2<String, InputStream> mapperSharedData = shared.getMapperSharedData();
			if (mapperSharedData != null) {
				String shareName = mapperSharedData._1();
				Path mapperPath = sharedDataPath.appendPart(shareName);

				jobProps.put("mapper.shared.data.name", shareName);
				jobProps.put("mapper.shared.data.path", mapperPath.asString());

				InputStream mapperData = mapperSharedData._2();
				fs.createFile(mapperData, mapperPath, true);
			}
		}

		if (dp instanceof ReducerSharedData) {
			ReducerSharedData shared = (ReducerSharedData)dp;

			Tuple2<String, InputStream> reducerSharedData = shared.getReducerSharedData();
			if (reducerSharedData != null) {
				String shareName = reducerSharedData._1();
				Path reducerPath = sharedDataPath.appendPart(shareName);

				jobProps.put("reducer.shared.data.name", shareName);
				jobProps.put("reducer.shared.data.path", reducerPath.asString());

				InputStream reducerData = reducerSharedData._2();
				fs.createFile(reducerData, reducerPath, true);
			}
		}
	}

}
