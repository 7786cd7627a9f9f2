/*
 * Configures and runs one map-reduce job for a CategoryBuilderPlan and returns the data and
 * data-model paths the job's writer is pointed at. The constructor keeps the input paths, the
 * shell and a cancel callback, and build then does the work. It derives temp paths, fills the job
 * properties in a fixed order (shared data, exported containers, input data model, input location,
 * random seed, map-reduce settings, then mapper and reducer streams) and runs the job
 * synchronously. handleAFStreams depends on build having set the two output path fields first,
 * because updateOutput aims the replacement writer at them.
 */
package com.qualara.ta;

import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.aslcodegen.ComponentCode;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.InputDataComponent;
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
import com.qualara.analyticframework.directorapi.plans.ta.CategoryBuilderPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.MapReduceSelector;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.JobRunner;
import com.qualara.ta.i18n.TAMessages;
import com.qualara.ta.job.categorybuilder.TACategoryBuilderJob;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CategoryBuilderJobBuilder {
	
	private static final Logger log = LogManager
			.getLogger(CategoryBuilderJobBuilder.class);

	/**
	 * Paths here are relative; build and handleInputData join them onto the execution's context
	 * path.
	 */
	private CategoryBuilderMRInput categoryBuilderInput ;
	private DirectorShellBase shell ;
	/**
	 * Handed a Cancelable wrapping the job runner just before launch, so the caller can stop the
	 * running job.
	 */
	private Function1Unit<Cancelable> cancelableCallback ;
	
	/**
	 * Set by build before handleAFStreams runs, since updateOutput writes the reducer output here;
	 * the same value is returned in CategoryBuilderOutput.
	 */
	private Path categoryBuilderDataPath ;
	private Path categoryBuilderDataModelPath ;
	/**
	 * Holds the original output component that updateOutput swapped for the datawrite writer.
	 */
	private StreamComponent writeComponent ;

	
	

	public CategoryBuilderJobBuilder (CategoryBuilderMRInput categoryBuilderInput, DirectorShellBase shell,
			 Function1Unit<Cancelable> cancelableCallback){

		this.categoryBuilderInput = categoryBuilderInput ;
		this.shell = shell ;
		this.cancelableCallback = cancelableCallback ;
	}

	/**
	 * Fails with TA_INVALID_EXECUTION_PLAN for any plan that is not a CategoryBuilderPlan, and
	 * wraps every exception raised while preparing or running the job in TA_EXECUTION_FAILED.
	 */
	public CategoryBuilderOutput  build(ShellContext setting, FileSystemProvider fs,
			AslRuntime aslRuntime ,ExecutionTracker tracker ) {

		Path projectPath = setting.getExecutionInfo().getContextPath();
		// The suffix gives this job its own temp locations; for example, execution id abc yields
		// abc-categorybuilder.
		String executionId = setting.getExecutionInfo().getExecutionId() + "-categorybuilder";
		
		DirectorCode execution = (DirectorCode) setting.getExecution();
		ExecutionPlan plan = execution.getExecutionPlan() ;
		// The reducer count is chosen in this order. It is 0 for a MapReduceExecutionPlan with no
		// reduce stream, then a positive JobDimension hint, then the cluster's reduce capacity, or
		// -1 when no system info is given. A hint of null or 0 falls through to the capacity.
		TACategoryBuilderJob job2 = new TACategoryBuilderJob(setting.getExecutionInfo().getUser(), tracker,true) {
			public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
				// This check comes first, so a plan without a reduce stream runs map-only even if
				// it also carries a reducer hint.
				if (plan instanceof MapReduceExecutionPlan) {
					if (((MapReduceExecutionPlan) plan).getReduceStream() == null) {
						if (log.isEnabled(Level.DEBUG)) {
							log.debug("The map-reduce job will not use a reduce phase.");
						}
						return 0;
					}
				}
				if (plan instanceof JobDimension) {
					
					Integer numRed = ((JobDimension) plan).getNumReducersHint();
					if (numRed != null && numRed > 0) {
						if (log.isEnabled(Level.DEBUG)) {
							log.debug("Setting number of reducers: "
									+ numRed);
						}
						return numRed;
					}
				}
				return sysInfo != null ? sysInfo.getReduceCapacity() : -1;
			}
		};
		
		job2.setExecutionPlan(plan);
		

		if (plan instanceof CategoryBuilderPlan) {

			try {
				CategoryBuilderPlan dp = (CategoryBuilderPlan) plan;
			

				// Recomputed further down for the job output path; both calls use the same project
				// path and execution id.
				Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(
						projectPath, executionId);

				// Data and data model share the categorybuilder folder under the temp location, as
				// data.asbf and data.xml.
				categoryBuilderDataPath = fullTempLocation.appendPart(
						"categorybuilder").appendPart("data.asbf");
				categoryBuilderDataModelPath = fullTempLocation.appendPart(
						"categorybuilder").appendPart("data.xml");

				JobProperties jobProps = job2.getProperties();
				// Shared data goes into a subfolder named after the execution's temp location
				// name.
				handleSharedData(fs, dp,
						fullTempLocation.appendPart(execution
								.getTempLocationName()),
						jobProps);
			
				handleContainers(execution, jobProps);

				// The input data model path is the project path joined with the relative
				// data-model path from categoryBuilderInput.
				jobProps.put("input.data.model", projectPath.concat(
						categoryBuilderInput.getDataModelPath()).asString());
				handleInputData(projectPath, job2);
				handleRandomSeed(setting, jobProps);

				
				

				// The runner is chosen for this specific job through the registered
				// MapReduceSelector; the cancel hook below captures it.
				final JobRunner jobRunner = ((MapReduceSelector) ServiceRegistrar
						.get().getService(MapReduceSelector.class))
						.selectMapReduce(setting, job2);
				
				JobHelpers.setMapReduceProperties(jobProps, setting, executionId);
				// Must follow the path assignments above, because the output rewrite inside reads
				// categoryBuilderDataPath and categoryBuilderDataModelPath.
				handleAFStreams(setting, aslRuntime, fs, projectPath, executionId,
						execution,
						jobProps);
				PathService ps = ServiceRegistrar.get().getService(
						PathService.class);

				if (log.isEnabled(Level.DEBUG))
					log.debug("TA Category Builder path "
							+ categoryBuilderDataPath);
				if (log.isEnabled(Level.DEBUG))
					log.debug("TA Category Builder data model path "
							+ categoryBuilderDataModelPath);

				// The job output folder is job under the same temp location; notifyJobMessages
				// later reads job messages from it.
				Path outputPath = OrchestratorUtils.makeFullTempLocation(
						projectPath, executionId).appendPart("job");

				if (log.isEnabled(Level.DEBUG)) {
					log.debug("Prepare job output at: "
							+ outputPath.toString());
				}
				job2.setOutputPath(outputPath.asString());

				// Resources are loaded from jobProps after the stream and data properties are
				// written; the start timestamp is added only after this call.
				job2.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));
				
				long jobStartTimestamp = System.currentTimeMillis();
				// Milliseconds since the epoch, stored as a decimal string.
				jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));
				
				if (log.isEnabled(Level.INFO)) log.info("Launching job at: " + new Date(jobStartTimestamp).toString());

				// Registered before run so that a cancel issued during the run reaches
				// jobRunner.cancel for this job.
				cancelableCallback.apply(new Cancelable() {
					public void cancel() {
						jobRunner.cancel(job2);
					}
				});
				// The finally block reports job messages from the output path to the tracker even
				// when run throws.
				try
				{
					jobRunner.run(job2, tracker, null);
				}
				finally
				{
					JobHelpers.notifyJobMessages(job2.getOutputPath(), tracker);
				}
				if (log.isEnabled(Level.INFO)) log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
				
				CategoryBuilderOutput dataOutput = new CategoryBuilderOutput(categoryBuilderDataPath, categoryBuilderDataModelPath);
				

				return dataOutput;
			} catch (Exception e) {
				if (log.isEnabled(Level.ERROR))
					log.error("ERROR on hadoop job", e);
				throw new LocException(TAMessages.TA_EXECUTION_FAILED, e);
			}
		}
		else
		{
			throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);

		}

	}

	/**
	 * Builds the mapper stream from the pre-execution members plus the plan's map stream, and
	 * takes the reducer stream from the plan. It rewrites the post-execution output to the
	 * datawrite writer and gives it to the shell with the reducer. Finally it writes both streams
	 * and the reducer's input data model into files referenced by jobProps.
	 */
	private ExecutionStream handleAFStreams(ShellContext setting, AslRuntime aslRuntime,
			FileSystemProvider fs, Path projectPath,
			String executionId, DirectorCode execution,
			JobProperties jobProps) {

		CategoryBuilderPlan execPlan = (CategoryBuilderPlan) execution.getExecutionPlan();

		ExecutionStream mapStream = execPlan.getCategoryBuilderMapStream();
		

		// The instance initializer copies the execution's input locations into the mapper
		// execution.
		LocalExecution mapperExecution = new LocalExecution() {
			{
				inputLocations = execution.getInputLocations();
			}
		};

		for ( Code code : execution.getPreExecution().getMembers() )
		{
			// Input data components are left out; the job reads its input from the file location
			// that handleInputData adds.
			if ( !( code instanceof InputDataComponent ) )
			{
				mapperExecution.add(code);
			}
		}
		
		if ( mapStream != null )
		{
			for ( StreamComponent c : mapStream.getComponents() )
			{
				// Each map component is rebuilt through the StreamComponent(c) constructor, and
				// the new component's id is prefixed; for example, id tok becomes
				// mapper-stream-tok.
				ComponentCode code = new ComponentCode( new StreamComponent( c )
				{
					{
						id = "mapper-stream-" + id;
					}
				} );
				mapperExecution.add(code);
			}
		}
		ExecutionStream mapperPlan = mapperExecution.toExecutionStream();

		ExecutionStream reducerPlan = execPlan.getCategoryBuilderReduceStream();
		LocalExecution reducerStream = new LocalExecution( reducerPlan );

		// Setting the Reducer's output to write to a temporary location. This
		// will be
		// used by the update stream to bring output to the writer component.
		shell.computeOutputLocations( execution.getPostExecution(), jobProps);
		
		// Relies on build having set both output paths; the result pairs the rewritten
		// post-execution with the replaced output component.
		Tuple2<LocalExecution,StreamComponent> updateOutput =  updateOutput(execution.getPostExecution(),
				categoryBuilderDataPath, categoryBuilderDataModelPath) ;

		LocalExecution postExec = updateOutput._1() ;
		writeComponent = updateOutput._2() ;
		
		// The reducer stream and rewritten post-execution are combined under the
		// output.formatter.stream property.
		shell.computeOutput(  postExec  ,reducerStream,"output.formatter.stream", jobProps, false);

		PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps,projectPath, executionId, fs);
		String name = mapperPlan.getName();
		// The execution name property is only set when the stream has a name.
		if ( name != null )
		{
			jobProps.put( "mapper.execution.name", name );
		}

		// Writing the Reducer's input data model, which is the same as the
		// Mapper's output data model, to a path that will be accessible by
		// the Reducer.
		ExecutionInfo info = setting.getExecutionInfo();
		// The reducer input model is computed from the mapper execution's output; nothing is
		// written when it comes back null.
		DataModel reducerInputDataModel = (com.qualara.datamodel.DataModel) OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(),
				info.getContextPath(), setting.getInputDataModel(),aslRuntime  );
		if ( reducerInputDataModel != null )
		{
			PropertyUtils.writeFileDataModel(reducerInputDataModel,
					"input.data.model.reducer", jobProps,
					setting.getExecutionInfo().getContextPath(), executionId,
					fs);
		}

		PropertyUtils.writeFileExecutionStream(reducerPlan,
				"execution.xml.reducer", jobProps, projectPath, executionId, fs);
		String name1 = reducerPlan.getName();
		if ( name1 != null )
		{
			jobProps.put( "reducer.execution.name", name1 );
		}
		
		return mapperPlan;
	}
	
	
	/**
	 * Returns a copy of the execution whose members are re-added in order, with every
	 * OutputDataComponent replaced by a datawrite component writing ASBF to the given paths. The
	 * tuple's second value is the last replaced component, or null when there is none.
	 */
	private Tuple2<LocalExecution,StreamComponent> updateOutput(LocalExecution execution, Path dataPath,
			Path dataModelPath){
		
		LocalExecution res = new LocalExecution(execution) ;
		StreamComponent writeComponent = null ;
		// The copy's member list is cleared so it holds only the members re-added by the loop
		// below.
		res.getMembers().clear();
		for(Code member : execution.getMembers()){
			
			if  (member instanceof OutputDataComponent){
				
				writeComponent =  ((OutputDataComponent)member).getComponent() ;
				
				member = new OutputDataComponent(new StreamComponent() {
					{
						componentId = "datawrite";
						moduleId = "datawrite";
						
						// The writer class name comes from whatever class IODataService creates
						// for the asbf format, and the writer is given an empty config struct.
						Parameter clasParam = new Parameter("class", new StringParamValue(ServiceRegistrar
								.get().getService(IODataService.class)
								.createWriter("asbf").getClass().getName()));
						Parameter configParam = new Parameter("config", new StructParamValue(
								new Parameter[] {}));
						Parameter writerParam = new Parameter("writer", new StructParamValue(
								new Parameter[] { clasParam, configParam }));

						// Destinations are passed as URIs built from the two paths.
						parameters = new Parameters(new Parameter[] {
								Parameter.makeStringParam("dataDestination", dataPath.asUri()),
								Parameter.makeStringParam(
										"dataModelDestination", dataModelPath.asUri()),
								writerParam });
					}
				});		
			}
			res.add(member);
		}
	
		return new Tuple2<LocalExecution,StreamComponent>(res,writeComponent)	;
	}
	


	/**
	 * The seed is taken from a RandomSeeder built on the context seed and stored under
	 * random.seed.
	 */
	private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {

		RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
		jobProps.put("random.seed", rnd.nextIntSeed());
	}

	/**
	 * Adds a single file location at the project path joined with the input data path. Its
	 * properties carry a parser entry naming AsbfParser.
	 */
	private void handleInputData(Path projectPath,TACategoryBuilderJob catBuilerJob) {
	
		Path conceptsPath = projectPath.concat(categoryBuilderInput.getDataPath());

		Collection<LocInfo> ins = new ArrayList<LocInfo>();

		Properties props = new Properties();
		
		Properties parser = new Properties()  ;
		parser.setProperty("class", "com.qualara.ae.asbfparser.AsbfParser");
	
		// The nested Properties is stored with put because setProperty accepts only String values.
		props.put("parser", parser)	;
		ins.add(new FileLocInfo(conceptsPath, null, props));
		catBuilerJob.addInputLocations( ins );
	}

	/**
	 * Writes the input data model file and its property only when the context has a data model.
	 */
	private void handleInputDataModel(ShellContext setting,
			final FileSystemProvider fs, Path projectPath, String executionId,
			JobProperties jobProps) {

		DataModel idm = setting.getInputDataModel();
		if (idm != null) {
			PropertyUtils.writeFileDataModel(idm, "input.data.model", jobProps, projectPath, executionId, fs);
		}

	}

	
	/**
	 * Only containers flagged for export are added, each mapped from its name to its location
	 * string.
	 */
	private void handleContainers( DirectorCode execution, JobProperties jobProps )
	{
		Collection<ContainerData> outputContainers = execution.getOutputContainers();
		Iterator<ContainerData> itOutputContainers = outputContainers.iterator();
		
		while( itOutputContainers.hasNext() )
		{
			ContainerData containerData  = itOutputContainers.next();
			if( containerData.isExport() )
			jobProps.put( containerData.getName(), containerData.locationAsString() );
		}
	}

	
	/**
	 * The shared-data folder is created whether or not the plan supplies shared data. For each of
	 * the mapper and reducer sides, a non-null tuple's stream is written to folder/name, and the
	 * name and path are recorded in jobProps.
	 */
	private void handleSharedData(FileSystemProvider fs,
			CategoryBuilderPlan dp, final Path sharedDataPath,
			JobProperties jobProps) {

		fs.createFolder(sharedDataPath, true);
		
		if (dp instanceof MapperSharedData) {
			MapperSharedData shared = (MapperSharedData) dp;
			Tuple2<String, InputStream> mapperSharedData = shared
					.getMapperSharedData();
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
			Tuple2<String, InputStream> reducerSharedData = shared
					.getReducerSharedData();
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
