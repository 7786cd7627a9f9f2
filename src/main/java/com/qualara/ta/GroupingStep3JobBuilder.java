/*
 * Builds and runs the third grouping map-reduce job of a text analytics plan, then returns where
 * that job wrote its records and data model. build sets up a temp area under the context path,
 * keyed by the execution id plus "-groupingStep3". It fills the job properties through the handle
 * helpers: shared data, exported containers, input data, random seed, and the mapper and reducer
 * streams. It then runs the job with a runner picked by the MapReduceSelector service. The two
 * output path fields are set in build before handleAFStreams reads them through updateOutput, so
 * that order must hold.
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
import com.qualara.ta.job.groupingstep3.GroupingStep3Job;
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupingStep3JobBuilder {

	private static final Logger log = LogManager.getLogger(GroupingStep3JobBuilder.class);
	/**
	 * Output of an earlier grouping step; only its data path is read, in handleInputData, as this
	 * job's input.
	 */
	private GroupingOutput groupingStep3Input;
	private DirectorShellBase shell;
	/**
	 * Callback given a Cancelable just before the job runs, so the caller can cancel the job
	 * through the selected runner.
	 */
	private Function1Unit<Cancelable> f;
	/**
	 * Set in build; updateOutput points the rewritten data-write component at these two paths, and
	 * build returns them as the job's output.
	 */
	private Path groupingStep3ModelDataPath;
	private Path groupingStep3DataModelPath;

	public GroupingStep3JobBuilder(GroupingOutput groupingStep3Input, DirectorShellBase shell, Function1Unit<Cancelable> f) {
		this.groupingStep3Input = groupingStep3Input;
		this.shell = shell;
		this.f = f;
	}

	public GroupingOutput build(final ShellContext setting, FileSystemProvider fs, AslRuntime aslRuntime, final ExecutionTracker tracker) {
		final Path projectPath = setting.getExecutionInfo().getContextPath();
		String executionId = setting.getExecutionInfo().getExecutionId() + "-groupingStep3";
		DirectorCode execution = (DirectorCode) setting.getExecution();
		final ExecutionPlan plan = execution.getExecutionPlan();

		GroupingStep3Job groupingStep3Job = new GroupingStep3Job(setting.getExecutionInfo().getUser(), tracker, true) {

			// Picks the reducer count. It is 0 when the plan is a map-reduce plan with no reduce
			// stream (a map-only job). Otherwise it is a positive hint from a JobDimension plan,
			// or else half the cluster's reduce capacity (capacity 10 gives 5). It is -1 when no
			// system info is given.
			@Override
			public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
				if (plan instanceof MapReduceExecutionPlan && ((MapReduceExecutionPlan) plan).getReduceStream() == null) {
					if (log.isEnabled(Level.DEBUG)) {
						log.debug("The map-reduce job will not use a reduce phase.");
					}
					return 0;
				}
				if (plan instanceof JobDimension) {
					Integer numRed = ((JobDimension) plan).getNumReducersHint();
					// A null, zero or negative hint is ignored and falls through to the
					// capacity-based default.
					if (numRed != null && numRed > 0) {
						if (log.isEnabled(Level.DEBUG)) {
							log.debug("Setting number of reducers: " + numRed);
						}
						return numRed;
					}
				}
				// Integer division, so a reduce capacity of 1 yields 0 reducers.
				return sysInfo != null ? sysInfo.getReduceCapacity() / 2 : -1;
			}

		};

		groupingStep3Job.setExecutionPlan(plan);

		// Only a TextAnalyticsPlan can be run here; any other plan fails with the invalid-plan
		// error below.
		if (plan instanceof TextAnalyticsPlan) {
			try {
				TextAnalyticsPlan dp = ((TextAnalyticsPlan) plan);
				Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);
				// Data and data model share one "groupingStep3" folder. Both fields must be
				// assigned before handleAFStreams, which rewrites the output component to write
				// there.
				groupingStep3ModelDataPath = fullTempLocation.appendPart("groupingStep3").appendPart("data.asbf");
				groupingStep3DataModelPath = fullTempLocation.appendPart("groupingStep3").appendPart("data.xml");


				JobProperties jobProps = groupingStep3Job.getProperties();

				// Shared data goes into a subfolder named after the execution's temp location
				// name.
				handleSharedData(fs, dp, fullTempLocation.appendPart(execution.getTempLocationName()), jobProps);
				handleContainers(execution, jobProps);

				handleInputData(setting, fs, projectPath, groupingStep3Job);
				handleRandomSeed(setting, jobProps);

				// The runner is captured by the Cancelable registered below, so cancelling reaches
				// the same runner that runs the job.
				final JobRunner jobRunner = ((MapReduceSelector) ServiceRegistrar.get().getService(MapReduceSelector.class)).selectMapReduce(setting, groupingStep3Job);
				JobHelpers.setMapReduceProperties(jobProps, setting, executionId);
				handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, execution, jobProps);

				PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);

				if (log.isEnabled(Level.INFO)) {
					log.info("TA Grouping Step3 path " + groupingStep3ModelDataPath);
				}

				if (log.isEnabled(Level.INFO)) {
					log.info("TA Grouping Step3 data model path " + groupingStep3DataModelPath);
				}

				// Rebuilt from the same project path and execution id, so the job output folder
				// "job" sits beside the "groupingStep3" folder.
				Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId).appendPart("job");
				if (log.isEnabled(Level.DEBUG)) {
					log.debug("Prepare job output at: " + outputPath.toString());
				}

				groupingStep3Job.setOutputPath(outputPath.asString());

				// Resources are loaded from jobProps after all the handle steps have filled it.
				groupingStep3Job.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));
				long jobStartTimestamp = System.currentTimeMillis();
				// The start time is stored as a string property and also used to log the elapsed
				// run time.
				jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));

				if (log.isEnabled(Level.INFO)) {
					log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
				}

				// Registered before run so that a cancel issued while the job runs reaches the
				// runner.
				f.apply(new Cancelable() {
					@Override
					public void cancel() {
						jobRunner.cancel(groupingStep3Job);

					}
				});
				try {
					jobRunner.run(groupingStep3Job, tracker, null);
				} finally {
					JobHelpers.notifyJobMessages(groupingStep3Job.getOutputPath(), tracker);
				}

				if (log.isEnabled(Level.INFO)) {
					log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
				}

				// The third argument is a fixed label handed on with the two paths.
				return new GroupingOutput(groupingStep3ModelDataPath, groupingStep3DataModelPath, "GroupingStep3ReducerRecords");

			} catch (Exception e) {
				if (log.isEnabled(Level.ERROR)) {
					log.error("ERROR on hadoop job", e);
				}
				throw new LocException(TAMessages.TA_EXECUTION_FAILED, e);
			}

		} else {
			throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);
		}

	}

	/**
	 * Writes the mapper and reducer streams, and the reducer's input data model, to files
	 * referenced from jobProps. The mapper stream is rebuilt from the plan's grouping step3 map
	 * stream, with the execution's input locations. The reducer stream is used as the plan gives
	 * it, with the rewritten post-execution output appended under "output.formatter.stream". build
	 * ignores the returned mapper stream.
	 */
	private ExecutionStream handleAFStreams(ShellContext setting, AslRuntime aslRuntime, FileSystemProvider fs, final Path projectPath, String executionId,
			DirectorCode execution, JobProperties jobProps) {

		TextAnalyticsPlan execPlan = (TextAnalyticsPlan) execution.getExecutionPlan();
		ExecutionStream mapStream = execPlan.getGroupingStep3MapStream();

		LocalExecution mapperExecution = new LocalExecution(new ComponentCode[0]) {
			{
				inputLocations = execution.getInputLocations();
			}
		};
		// A null map stream leaves the mapper execution with no components.
		if (mapStream != null) {
			for (StreamComponent c : mapStream.getComponents())
				mapperExecution.add(new ComponentCode(new StreamComponent(c) {
					{
						// Each copied component gets a prefixed id, e.g. "tokenize" becomes
						// "mapper-stream-tokenize".
						id = "mapper-stream-" + id;
					}
				}));
		}
		ExecutionStream mapperPlan = mapperExecution.toExecutionStream();

		ExecutionStream reducerPlan = execPlan.getGroupingStep3ReduceStream();
		LocalExecution reducerStream = new LocalExecution(reducerPlan);

		// Output locations are computed from the original post-execution, before updateOutput
		// replaces its write component.
		shell.computeOutputLocations(execution.getPostExecution(), jobProps);
		Tuple2<LocalExecution, StreamComponent> updateOutput = updateOutput(execution.getPostExecution(), groupingStep3ModelDataPath, groupingStep3DataModelPath);
		LocalExecution postExec = updateOutput._1();
		shell.computeOutput(postExec, reducerStream, "output.formatter.stream", jobProps, false);

		PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);
		String mapperName = mapperPlan.getName();
		if (mapperName != null) {
			jobProps.put("mapper.execution.name", mapperName);
		}

		ExecutionInfo info = setting.getExecutionInfo();
		// The reducer's input model is what the mapper stream outputs from the context's input
		// data model; when that is null no model file is written.
		DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(), info.getContextPath(), setting.getInputDataModel(), aslRuntime);
		if (reducerInputDataModel != null)
			PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer", jobProps, setting.getExecutionInfo().getContextPath(), executionId, fs);

		PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer", jobProps, projectPath, executionId, fs);
		String reducerName = reducerPlan.getName();
		// The name properties are only set for streams that have a name.
		if (reducerName != null) {
			jobProps.put("reducer.execution.name", reducerName);
		}

		return mapperPlan;
	}

	/**
	 * Returns a copy of execution whose members are re-added in order. Each OutputDataComponent is
	 * swapped for a new "datawrite" component, which writes asbf data to dataPath and its data
	 * model to dataModelPath. The writer class comes from the IODataService's asbf writer. Also
	 * returns the original component that was replaced, or null if there was none.
	 */
	@SuppressWarnings("serial")
	private Tuple2<LocalExecution, StreamComponent> updateOutput(LocalExecution execution, Path dataPath, Path dataModelPath) {
		LocalExecution res = new LocalExecution(execution);
		StreamComponent writeComponent = null;
		res.getMembers().clear();
		Iterator<Code> iterator = execution.getMembers().iterator();
		while (iterator.hasNext()) {
			Code o = iterator.next();
			// cloning & resetting DataWrite component
			if (o instanceof OutputDataComponent) {
				// With several output components, the last one replaced is what gets returned.
				writeComponent = ((OutputDataComponent) o).getComponent();
				o = new OutputDataComponent(new StreamComponent() {
					{
						componentId = "datawrite";
						moduleId = "datawrite";
						Parameter clasParam = new Parameter("class", new StringParamValue(((IODataService) ServiceRegistrar.get().getService(IODataService.class)).createWriter("asbf")
								.getClass().getName()));
						Parameter configParam = new Parameter("config", new StructParamValue());
						Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));
						parameters = new Parameters(Parameter.makeStringParam("dataDestination", dataPath.asUri()), Parameter.makeStringParam("dataModelDestination", dataModelPath.asUri()),
								writerParam);
					}
				});
			}
			res.add(o);
		}
		return new Tuple2<LocalExecution, StreamComponent>(res, writeComponent);
	}

	/**
	 * Stores under "random.seed" an int seed drawn from a RandomSeeder built on the context seed.
	 */
	private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {
		RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
		jobProps.put("random.seed", rnd.nextIntSeed());
	}

	/**
	 * Adds the earlier grouping output as job input, read through AsbfParser via a nested "parser"
	 * property set. If that path does not exist, no input is added and the job gets no locations
	 * from here.
	 */
	private void handleInputData(ShellContext setting, FileSystemProvider fs, Path projectPath, GroupingStep3Job groupingStep3Job) {
		Path groupingInputPath = groupingStep3Input.getDataPath();
		Properties props = new Properties();
		Properties parser = new Properties();
		parser.setProperty("class", "com.qualara.ae.asbfparser.AsbfParser");
		props.put("parser", parser);
		if (fs.exists(groupingInputPath)) {
			FileLocInfo locInfo = new FileLocInfo(groupingInputPath, null, props);
			locInfo = locInfo.withUser(setting.getExecutionInfo().getUser());
			Collection<LocInfo> ins = locInfo.flatten();
			groupingStep3Job.addInputLocations(ins);
		}
	}

	/**
	 * Writes the context's input data model to a file referenced by "input.data.model"; a null
	 * model writes nothing.
	 */
	private void handleInputDataModel(ShellContext setting, FileSystemProvider fs, final Path projectPath, String executionId, JobProperties jobProps) {
		DataModel idm = setting.getInputDataModel();
		if (idm != null) {
			PropertyUtils.writeFileDataModel(idm, "input.data.model", jobProps, projectPath, executionId, fs);
		}
	}

	/**
	 * Only containers marked for export are published, each as a property keyed by its name with
	 * its location string.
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
	 * Creates the shared data folder, then handles the mapper and reducer shared data separately.
	 * For each plan mixin that has data, it writes the stream to a file named by the share name
	 * and records the name and path in jobProps. A null tuple writes nothing and sets no
	 * properties.
	 */
	private void handleSharedData(FileSystemProvider fs, TextAnalyticsPlan dp, Path sharedDataPath, JobProperties jobProps) {
		fs.createFolder(sharedDataPath, true);
		if (dp instanceof MapperSharedData) {
			final MapperSharedData shared = (MapperSharedData) dp;
			Tuple2<String, InputStream> mapperSharedData = shared.getMapperSharedData();
			if (mapperSharedData != null) {
				String shareName = mapperSharedData._1();
				Path mapperPath = sharedDataPath.appendPart(shareName);

				jobProps.put("mapper.shared.data.name", shareName);
				jobProps.put("mapper.shared.data.path", mapperPath.asString());

				fs.createFile(mapperSharedData._2(), mapperPath, true);
			}
		}

		if (dp instanceof ReducerSharedData) {
			ReducerSharedData shared = (ReducerSharedData) dp;
			Tuple2<String, InputStream> reducerSharedData = shared.getReducerSharedData();
			if (reducerSharedData != null) {
				String shareName = reducerSharedData._1();
				Path reducerPath = sharedDataPath.appendPart(shareName);

				jobProps.put("reducer.shared.data.name", shareName);
				jobProps.put("reducer.shared.data.path", reducerPath.asString());

				fs.createFile(reducerSharedData._2(), reducerPath, true);
			}
		}
	}

}
