/*
 * Builds, configures and runs a text-analytics extraction map-reduce job from a shell context,
 * then returns the six temp-data paths the job was pointed at. build accepts only a
 * TextAnalyticsPlan and fills the job's JobProperties through the private helpers in a fixed
 * order: shared data, exported containers, input data model, input locations, random seed, runner
 * selection, map-reduce properties, then stream files. handleAFStreams merges pre-execution code
 * with the map stream and returns that merged stream, which build scans for the resources zip
 * location. Before the job runs, the constructor's callback receives a Cancelable that stops the
 * job through the selected runner.
 */
package com.qualara.ta;

import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.aslcodegen.ComponentCode;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.InputDataComponent;
import com.qualara.ae.aslcodegen.LocalExecution;
import com.qualara.ae.aslcodegen.struct.ContainerData;
import com.qualara.ae.executionshelldef.ExecutionInfo;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.executionshelldef.ShellContext;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.AnalyticExecutionHelpers;
import com.qualara.ae.mapreduce.common.JobHelpers;
import com.qualara.ae.mapreduce.common.RandomSeeder;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.ae.orchestrator.utils.OrchestratorUtils;
import com.qualara.ae.pathservice.PathService;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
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
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.i18n.TAMessages;
import com.qualara.ta.job.extraction.TAExtractionJob;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtractionJobBuilder {

	private final static Logger log = LogManager.getLogger(ExtractionJobBuilder.class);
	
	/**
	 * Receives a Cancelable wrapping the selected job runner just before each job is launched;
	 * build calls apply on it with no null check, so it must be set.
	 */
	private Function1Unit<Cancelable> cancelCallback;
	
	public ExtractionJobBuilder(Function1Unit<Cancelable> cancelCallback) {
		this.cancelCallback = cancelCallback;
	}
	
	/**
	 * Every exception inside the TextAnalyticsPlan branch, including those from the helpers and
	 * from the job run, is logged and rethrown as a LocException with TA_EXECUTION_FAILED wrapping
	 * the cause. Any other plan type fails with TA_INVALID_EXECUTION_PLAN before anything is
	 * written. Because result is assigned only at the end of the successful path and every other
	 * path throws, a normal return is never null.
	 */
	public ExtractionOutput build(ShellContext setting, FileSystemProvider fs, AslRuntime aslRuntime, final ExecutionTracker tracker,
            TAProperties.ExtractionSolution xtrSolution, final TAProperties.ExtractionSolution currentPass) {
		
        Path projectPath = setting.getExecutionInfo().getContextPath();
        // The "-xtr" suffix gives this job an id of its own, so temp locations and property files
        // are keyed differently from the base execution; an id "e1" becomes "e1-xtr".
        String executionId = setting.getExecutionInfo().getExecutionId() + "-xtr";
        
        DirectorCode execution = setting.getExecution();
        final ExecutionPlan plan = execution.getExecutionPlan();
        // The anonymous subclass captures plan, so the reducer decision below always uses the same
        // plan that is also set on the job.
        TAExtractionJob xtrJob = new TAExtractionJob(setting.getExecutionInfo().getUser(),tracker, true, xtrSolution, currentPass) {

            // Decides in order. A MapReduceExecutionPlan with no reduce stream gives 0, making the
            // job map-only. Otherwise a positive hint from a JobDimension plan wins: a hint of 4
            // returns 4, while a null or 0 hint falls through. Failing both, the system reduce
            // capacity is used.
            @Override
            public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
                // check if the map-reduce job should run with or without a reduce phase
                if (plan instanceof MapReduceExecutionPlan && 
                        ((MapReduceExecutionPlan) plan).getReduceStream() == null) {
                    if (log.isEnabled(Level.DEBUG)) {
                        log.debug("The map-reduce job will not use a reduce phase.");
                    }
                    return 0;
                }
                
                // see if the plan specifies a reducer hint
                if (plan instanceof JobDimension) {
                    Integer numRed  = ((JobDimension) plan).getNumReducersHint();
                    if (numRed != null && numRed > 0) {
                        if (log.isEnabled(Level.DEBUG)) {
                            log.debug("Setting number of reducers: " + numRed);
                        }
                        return numRed;
                    }
                } 
                
                // no hint - use the reduce capacity of the system, if known
                int nbreducer = sysInfo != null ? sysInfo.getReduceCapacity() : -1;
                if (log.isEnabled(Level.DEBUG)) {
                    log.debug("Setting number of reducers (sysInfo): " + nbreducer);
                }
                return nbreducer;
            }
            
        };
        
        xtrJob.setExecutionPlan(plan);
        
        ExtractionOutput result = null;
        
        if (plan instanceof TextAnalyticsPlan) {
            try {
                final TextAnalyticsPlan dp = (TextAnalyticsPlan) plan;
                // Temp root for this execution id. Shared data goes in a subfolder named by the
                // execution's temp location name, and the job output goes in a "job" folder under
                // the same root.
                Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);
                // jobProps is the job's own property set, so every helper below writes directly
                // into the configuration the job is given.
                JobProperties jobProps = xtrJob.getProperties();
                
                // handle shared data
                handleSharedData(fs, dp, fullTempLocation.appendPart(execution.getTempLocationName()), jobProps);
                
                // handle output containers
                handleContainers(execution, jobProps);

                // handle input data model
                handleInputDataModel(setting, fs, projectPath, executionId, jobProps);
                
                // handle input locations
                handleInputData(xtrJob,execution);
                
                // handle the random seed
                handleRandomSeed(setting, jobProps);
                
                // prepare the Job runner
                final JobRunner jobRunner = ServiceRegistrar.get()
                        .getService(MapReduceSelector.class)
                        .selectMapReduce(setting,xtrJob);
                
                // set other required properties
                JobHelpers.setMapReduceProperties(jobProps, setting, executionId);
                
                // Writes the mapper and reducer stream files and the reducer input data model,
                // recording them in jobProps. The returned merged mapper stream is used only to
                // find the resources zip location further down.
                ExecutionStream mapperPlan = handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, execution, jobProps);
                
                PathService ps = ServiceRegistrar.get().getService(PathService.class);
                
                // Each of the three outputs is a CSV paired with a .datamodel file. All six sit
                // directly in the per-execution temp data folder resolved by PathService and are
                // anchored at the project path.
                Path conceptsPath = projectPath.concat(ps.getProjectTempDataLocation(executionId).appendPart("concepts.csv"));
                Path conceptsDMPath = projectPath.concat(ps.getProjectTempDataLocation(executionId).appendPart("concepts.datamodel"));
                Path wordsPath = projectPath.concat(ps.getProjectTempDataLocation(executionId).appendPart("words.csv"));
                Path wordsDMPath = projectPath.concat(ps.getProjectTempDataLocation(executionId).appendPart("words.datamodel"));
                Path normalizedNonLingsPath = projectPath.concat(ps.getProjectTempDataLocation(executionId).appendPart("nonlingnormalized.csv"));
                Path normalizedNonLingsDMPath = projectPath.concat(ps.getProjectTempDataLocation(executionId).appendPart("nonlingnormalized.datamodel"));
                
                // The same Path objects written under these ta.* keys are later returned in
                // ExtractionOutput, so the paths given to the job and the paths handed back to the
                // caller cannot diverge.
                jobProps.put("ta.concepts.path", conceptsPath.asString());
                jobProps.put("ta.concepts.datamodel.path", conceptsDMPath.asString());
                jobProps.put("ta.words.path", wordsPath.asString());
                jobProps.put("ta.words.datamodel.path", wordsDMPath.asString());
                jobProps.put("ta.nonlingnormalized.path", normalizedNonLingsPath.asString());
                jobProps.put("ta.nonlingnormalized.datamodel.path", normalizedNonLingsDMPath.asString());
                
                if (log.isEnabled(Level.INFO)) {
                	log.info("TA concepts path " + conceptsPath);
                }
                if (log.isEnabled(Level.INFO)) {
                	log.info("TA concepts data model path " + conceptsDMPath);
                }
                if (log.isEnabled(Level.INFO)) {
                	log.info("TA words path " + wordsPath);
                }
                if (log.isEnabled(Level.INFO)) {
                	log.info("TA words data model path " + wordsDMPath);
                }
                if (log.isEnabled(Level.INFO)) {
                	log.info("TA nonlingnormalized path " + normalizedNonLingsPath);
                }
                if (log.isEnabled(Level.INFO)) {
                	log.info("TA nonlingnormalized data model path " + normalizedNonLingsDMPath);
                }
                    
                
                // Now handle the output path
                Path outputPath = OrchestratorUtils
                        .makeFullTempLocation(projectPath,executionId)
                        .appendPart("job");
                
                if (log.isEnabled(Level.DEBUG)) {
                    log.debug("Prepare job output at: " + outputPath.toString());
                }
                
                // After the run, notifyJobMessages is given this same output path together with
                // the tracker.
                xtrJob.setOutputPath(outputPath.asString());
                
                // location of the resources zip in HDFS, taken from the mapper stream components
                String zipLocation = this.getTadsReadyZipHdfsLocation(mapperPlan);
				// getTadsReadyZipHdfsLocation returns null when no mapper component carries the
				// parameter, and that null is passed to setResources unchanged.
				xtrJob.setResources(zipLocation, AnalyticExecutionHelpers.loadResources(jobProps, null));
                
                long jobStartTimestamp = System.currentTimeMillis();
                // Stored as decimal milliseconds since the epoch. The local copy is also reused
                // below to log the elapsed time.
                jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));
                
                if (log.isEnabled(Level.INFO)) {
                    log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
                }

                // run the map-reduce job
                cancelCallback.apply(new Cancelable() {
                    @Override
                    public void cancel() {
                        // Cancellation goes through the runner chosen for this job. Because the
                        // callback is applied before run is called, the caller holds the
                        // Cancelable for the whole run.
                        jobRunner.cancel(xtrJob);
                    }
                });
                
				// The finally block reports job messages to the tracker even when run throws. The
				// exception still propagates to the catch below and becomes a TA_EXECUTION_FAILED
				// LocException.
				try {
					jobRunner.run(xtrJob, tracker, null);
				} finally {
					JobHelpers.notifyJobMessages(xtrJob.getOutputPath(),
							tracker);
				}
                
                if (log.isEnabled(Level.INFO)) {
                    log.info("Job executed in: " + (System.currentTimeMillis()-jobStartTimestamp) + " ms");
                }

                // Reached only after run returns normally.
                result = new ExtractionOutput( 
                		conceptsPath, 
                		conceptsDMPath, 
                		wordsPath, 
                		wordsDMPath, 
                		normalizedNonLingsPath, 
                		normalizedNonLingsDMPath);
                
            }
            catch (Exception e) {
                if (log.isEnabled(Level.ERROR)) {
                    log.error("ERROR on hadoop job", e);
                }
                
                throw new LocException(TAMessages.TA_EXECUTION_FAILED, e);
            }
        }
        else {
            // Thrown outside the try block, so it is not wrapped as an execution failure.
            throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);
        }
        
        return result;
	}
	
	/**
	 * Scans the components in order and returns the string value of the first one carrying a
	 * tadsReadyZipHdfsLocation parameter; any later components with that parameter are ignored.
	 * Returns null when no component has it.
	 */
	private String getTadsReadyZipHdfsLocation(ExecutionStream exec){
		Parameter tadsReadyZipHdfsLocation;
		String zipLocationHDFS = null;
		for(StreamComponent sc:exec.getComponents()){
			tadsReadyZipHdfsLocation = sc.getParameters().getParameter("tadsReadyZipHdfsLocation");
			if(tadsReadyZipHdfsLocation != null){
				zipLocationHDFS = ((StringParamValue) tadsReadyZipHdfsLocation
					.getValueAs(StringParamValue.class)).getValue();
				break;
			}
		}
		return zipLocationHDFS;
	}
    
    /**
     * Complete handling of AF streams.
     * 
     * @param setting the shell context
     * @param aslRuntime the ASL runtime, used for generating the data model
     * @param fs the file-system provider
     * @param projectPath the project path
     * @param executionId the execution ID
     * @param execution the execution (DirectorCode)
     * @param jobProps the job properties
     */
    private ExecutionStream handleAFStreams(ShellContext setting,AslRuntime aslRuntime, FileSystemProvider fs, Path projectPath, String executionId, DirectorCode execution, JobProperties jobProps) {

        // build checks only for TextAnalyticsPlan, so a plan that is not also a
        // MapReduceExecutionPlan fails here with a ClassCastException, which build reports as
        // TA_EXECUTION_FAILED.
        MapReduceExecutionPlan execPlan = (MapReduceExecutionPlan)execution.getExecutionPlan();

        ExecutionStream mapStream = execPlan.getMapStream();

        // here we merge the pre-execution steps and the map stream components,
        // keeping the input locations of the execution
        LocalExecution mapperExecution = new LocalExecution(new ComponentCode[0]){{inputLocations = execution.getInputLocations();}};

        // Pre-execution members are added first, so map stream components follow them in the
        // merged stream. InputDataComponents are dropped, while the execution's input locations
        // are kept on the merged execution itself.
        for (Code code : execution.getPreExecution().getMembers()) {
            // input data components are left out of the mapper execution
            if(!(code instanceof InputDataComponent)){
                mapperExecution.add(code);
            }
        }
        // add the map stream components with a prefixed id
        if (mapStream != null) {
            // Each component is wrapped in a new StreamComponent built from c, and its id is
            // prefixed inside that new object's initializer; a component "tok" becomes
            // "mapper-stream-tok".
            for (StreamComponent c : mapStream.getComponents()) {
                ComponentCode code = new ComponentCode(new StreamComponent(c){{
                    id = "mapper-stream-" + id;
                }});
                mapperExecution.add(code);
            }
        }
        ExecutionStream mapperPlan = mapperExecution.toExecutionStream();
        ExecutionStream reducerPlan = execPlan.getReduceStream();

        // The mapper stream is written under the "execution.xml.mapper" name, and its name
        // property is stored only when non-null.
        PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);
        String name = mapperPlan.getName();
        if (name != null){
            jobProps.put("mapper.execution.name", name);
        }
        ExecutionInfo info = setting.getExecutionInfo();
        // Derived from the merged mapper execution and the setting's input data model. It is
        // written even when there is no reduce stream and skipped only when null.
        DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(), info.getContextPath(), setting.getInputDataModel(), aslRuntime);
        if (reducerInputDataModel != null){
            // The ExecutionInfo context path is the same value build passed in as projectPath.
            PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer", jobProps, setting.getExecutionInfo().getContextPath(), executionId, fs);
        }

        // A null reduce stream is the same condition under which getNumberOfReducers returns 0, so
        // in that case no reducer stream file is written.
        if (reducerPlan != null) {
            PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer", jobProps, projectPath, executionId, fs);
            String name1 = reducerPlan.getName();
            if (name1 != null){
                jobProps.put("reducer.execution.name", name1);
            }
        }
        
        return mapperPlan;
    }
    

    /**
     * Set the random seed in the Hadoop job properties
     * 
     * @param setting the shell context
     * @param jobProps the hadoop job properties
     */
    private void handleRandomSeed(ShellContext setting,JobProperties jobProps) {

        // Only the single value from nextIntSeed is stored, under "random.seed".
        RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
        jobProps.put("random.seed", rnd.nextIntSeed());
    }
    

    /**
     * Hands the execution's input locations to the job. handleAFStreams also attaches the same
     * locations to the merged mapper execution.
     */
    private void handleInputData (TAExtractionJob xtrJob,DirectorCode execution) {

        Collection<LocInfo> inputData = execution.getInputLocations();
        xtrJob.addInputLocations(inputData);
    }

    /**
     * When the setting has no input data model, no "input.data.model" file or entry is written.
     */
    private void handleInputDataModel(ShellContext setting, FileSystemProvider fs, Path projectPath, String executionId, JobProperties jobProps) {

        DataModel idm = setting.getInputDataModel();
        if (idm != null) {
            PropertyUtils.writeFileDataModel(idm,
                    "input.data.model", jobProps, projectPath, executionId, fs);
        }
    }

    /**
     * Only containers flagged as export are added to jobProps, keyed by container name with the
     * container's location string as the value.
     */
    private void handleContainers(DirectorCode execution,JobProperties jobProps){

        Collection<ContainerData> outputContainers = execution.getOutputContainers();
        for (ContainerData containerData : outputContainers) {
            if (containerData.isExport()) {
                jobProps.put(containerData.getName(), containerData.locationAsString());
            }
        }
    }

    /**
     * The shared folder is created even when the plan supplies no shared data. Mapper and reducer
     * shared data are handled independently: each is written as a file named by the tuple's first
     * element, and that name and path are recorded in jobProps. If both use the same name, they
     * target the same path, and the reducer file is written second.
     */
    private void handleSharedData(FileSystemProvider fs, TextAnalyticsPlan dp,Path sharedDataPath,JobProperties jobProps) {

        fs.createFolder(sharedDataPath, true);

        if (dp instanceof MapperSharedData) {
            MapperSharedData shared = (MapperSharedData)dp;
            Tuple2<String, InputStream> mapperSharedData = shared.getMapperSharedData();
            if (mapperSharedData != null){
                String shareName = mapperSharedData._1();
                Path mapperPath = sharedDataPath.appendPart(shareName);
                jobProps.put("mapper.shared.data.name", shareName);
                jobProps.put("mapper.shared.data.path", mapperPath.asString());
                fs.createFile(mapperSharedData._2(), mapperPath, true);
            }
        }
        if (dp instanceof ReducerSharedData) {
            ReducerSharedData shared = (ReducerSharedData)dp;
            Tuple2<String, InputStream> reducerSharedData = shared.getReducerSharedData();
            if (reducerSharedData != null){
                String shareName = reducerSharedData._1();
                Path reducerPath = sharedDataPath.appendPart(shareName);
                jobProps.put("reducer.shared.data.name",shareName);
                jobProps.put("reducer.shared.data.path", reducerPath.asString());
                fs.createFile(reducerSharedData._2(), reducerPath, true);
            }
        }
    }
}
