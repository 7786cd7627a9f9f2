/*
 * Builds, configures and runs the TextLink links map-reduce job, then returns where its asbf data
 * and data model are written. build first requires a CategoryBuilderPlan, then fills the job's
 * JobProperties in a fixed order: shared data, exported containers, input data model, input
 * location, random seed, map-reduce settings and finally the mapper and reducer streams. The
 * output paths are kept in fields because build sets them before handleAFStreams runs, and
 * updateOutput then uses them in the writer it puts in place of each output data component. The
 * job runs with a cancel hook handed to the caller, and the two paths come back in a
 * TLLinksOutput.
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
import com.qualara.ta.job.tllink.TATLLinkJob;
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
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class encapsulates the code to build and run the TextLink MapReduce job.
 */
public class TLLinksJobBuilder {

    private static final Logger log = Logger.getLogger(TLLinksJobBuilder.class);
    /**
     * Gives the data path and data model path of the job input, both resolved against the project
     * path of each build call.
     */
    private TLLinksMRInput tlLinkInput;

    private DirectorShellBase shell;
    /**
     * Receives a Cancelable before the job starts, so the caller can stop the running job through
     * the selected JobRunner.
     */
    private Function1Unit<Cancelable> cancelableListener;

    /**
     * Set by build and read by handleAFStreams, through updateOutput, and by the returned
     * TLLinksOutput, so each build call overwrites them.
     */
    private Path tlLinkDataPath;
    private Path tlLinkDataModelPath;
    /**
     * Holds the component of the last output data component that updateOutput replaced, or null
     * when the post execution had none.
     */
    private StreamComponent writeComponent;



    public TLLinksJobBuilder(TLLinksMRInput tlLinkInput, DirectorShellBase shell,
            Function1Unit<Cancelable> cancelableListener) {
        super();
        this.tlLinkInput = tlLinkInput;
        this.shell = shell;
        this.cancelableListener = cancelableListener;
    }

    /**
     * Builds the tllinks job.
     */
    public TLLinksOutput build(final ShellContext setting, FileSystemProvider fs, AslRuntime aslRuntime,
            final ExecutionTracker tracker) {

        Path projectPath = setting.getExecutionInfo().getContextPath();
        // The execution id with "-tllink" appended names this job's temp location and is passed to
        // every helper that writes job files.
        String executionId = setting.getExecutionInfo().getExecutionId() + "-tllink";

        final DirectorCode execution = (DirectorCode) setting.getExecution();

        ExecutionPlan plan = execution.getExecutionPlan();

        // The reducer count is chosen in this order. It is 0 when the plan is a
        // MapReduceExecutionPlan with no reduce stream, which makes the job map-only. Otherwise it
        // is a positive JobDimension hint. Failing both, it is the cluster's reduce capacity, or
        // -1 when no system info is given. For example, a hint of 0 or null falls through to the
        // capacity.
        final TATLLinkJob tlLinksJob = new TATLLinkJob(setting.getExecutionInfo().getUser(), tracker, false) {
            @Override
            public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
                if (plan instanceof MapReduceExecutionPlan && ((MapReduceExecutionPlan) plan).getReduceStream() == null) {
                    if(log.isEnabledFor(Level.DEBUG)){
                    log.debug("The map-reduce job will not use a reduce phase.");
                    }
                    return 0;
                } else if (plan instanceof JobDimension) {
                    Integer numRed = ((JobDimension) plan).getNumReducersHint();
                    if (numRed != null && numRed > 0) {
                        if(log.isEnabledFor(Level.DEBUG)){
                        log.debug("Setting number of reducers: " + numRed);
                        }
                        return numRed;
                    }
                }
                return sysInfo != null ? sysInfo.getReduceCapacity() : -1;
            }
        };

        tlLinksJob.setExecutionPlan(plan);
        // This check sits outside the try, so a wrong plan raises TA_INVALID_EXECUTION_PLAN
        // directly, before any folder or file is created.
        final CategoryBuilderPlan cbPlan;
        if (plan instanceof CategoryBuilderPlan) {
            cbPlan = (CategoryBuilderPlan) plan;
        } else {
            throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);
        }
        try {

            // A single temp root holds the tllink output, the shared data folder and the job
            // output folder.
            Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);

            // Both outputs go in a "tllink" subfolder: the records as data.asbf and their data
            // model as data.xml.
            tlLinkDataPath = fullTempLocation.appendPart("tllink").appendPart("data.asbf");
            tlLinkDataModelPath = fullTempLocation.appendPart("tllink").appendPart("data.xml");

         // build the parameters to pass to the job
            // start with the mapper and reducer shared data
            JobProperties jobProps = tlLinksJob.getProperties();

            // Shared data is placed in a subfolder named by the execution's temp location name.
            handleSharedData(fs, cbPlan, fullTempLocation.appendPart(execution.getTempLocationName()),
                    jobProps);

            // handle output containers
            handleContainers(execution, jobProps);

            // input data model
            jobProps.put("input.data.model", projectPath.concat(tlLinkInput.getDataModelPath()).asString());

            // input
            handleInputData(projectPath, tlLinksJob);

            // The seed is derived from the context seed, so a repeated context seed yields the
            // same "random.seed" value.
            handleRandomSeed(setting, jobProps);

            MapReduceSelector mrSelector = ServiceRegistrar.get().getService(MapReduceSelector.class);
            JobRunner jobRunner = mrSelector.selectMapReduce(setting, tlLinksJob);

                JobHelpers.setMapReduceProperties(jobProps, setting, executionId);

            // This must come after the tllink paths are set, because updateOutput builds the
            // datawrite component from them.
            handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, execution, jobProps);

            PathService ps = ServiceRegistrar.get().getService(PathService.class);
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("TA TextLink Links path " + tlLinkDataPath);
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("TA TextLink Links data model path " + tlLinkDataModelPath);
            }

            // The job's own output folder is a "job" subfolder of the same temp root, separate
            // from the tllink data files.
            Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId).appendPart("job");

            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Prepare job output at: " + outputPath.toString());
            }

            tlLinksJob.setOutputPath(outputPath.asString());

            // Resources are loaded from jobProps, so this call follows every property set above.
            tlLinksJob.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));

            final long jobStartTimestamp = System.currentTimeMillis();
            // The start time is stored in the job properties and also used below to log the run's
            // duration.
            jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));

            if (log.isEnabledFor(Level.INFO)) {
                log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
            }

            // The hook is registered before run, so a cancel request made while the job is running
            // reaches jobRunner.cancel for this job.
            cancelableListener.apply(new Cancelable() {
                @Override
                public void cancel() {
                    jobRunner.cancel(tlLinksJob);
                }
            });

            try {
                jobRunner.run(tlLinksJob, tracker, null);
            } finally {
                // The finally block reports job messages to the tracker even when run throws.
                JobHelpers.notifyJobMessages(tlLinksJob.getOutputPath(), tracker);
            }

            if (log.isEnabledFor(Level.INFO)) {
                log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
            }

        } catch (Exception e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("ERROR on hadoop job", e);
            }
            throw new LocException(TAMessages.TA_EXECUTION_FAILED, e);
        }
        // The paths are returned as computed; whether the files exist depends on the job having
        // written them.
        return new TLLinksOutput(tlLinkDataPath, tlLinkDataModelPath);
    }

    /**
     * Configure the execution streams for the job. The mapper and reducer plans are written to files that are
     * shared with the mappers and reducers.
     *
     * @param setting job execution information
     *
     * @return the mapper execution stream
     */
    private ExecutionStream handleAFStreams(final ShellContext setting, final AslRuntime aslRuntime,
            final FileSystemProvider fs, final Path projectPath, String executionId, final DirectorCode execution,
            final JobProperties jobProps) {

        // process mapper and reducer streams
        final CategoryBuilderPlan execPlan = (CategoryBuilderPlan) execution.getExecutionPlan();

        // The mapper execution is made of the pre-execution members followed by the map stream
        // components, and it keeps the execution's input locations.
        ExecutionStream mapStream = execPlan.getTextLinkLinksMapStream();
        final LocalExecution mapperExecution = new LocalExecution(new ComponentCode[]{}) {
            {
                // An instance initializer of the anonymous LocalExecution copies the input
                // locations into the inherited field.
                inputLocations = execution.getInputLocations();
            }
        };

        for (Code code : execution.getPreExecution().getMembers()) {
             // Input data components are left out; the job's input is set separately by
             // handleInputData as an asbf file location.
             if(! (code instanceof InputDataComponent))
             mapperExecution.add(code);
        }

        if (mapStream != null) {
            for (StreamComponent c : mapStream.getComponents()) {
                // Each map stream component is wrapped with its id prefixed, so an id "tok"
                // becomes "mapper-stream-tok".
                ComponentCode code = new ComponentCode(new StreamComponent(c) {
                    {
                        id = "mapper-stream-" + id;
                    }
                });
                mapperExecution.add(code);
            }
        }

        ExecutionStream mapperPlan = mapperExecution.toExecutionStream();

        ExecutionStream reducerPlan = execPlan.getTextLinkLinksReduceStream();
        // The reduce stream is used unchanged and is wrapped only so it can be combined with the
        // post execution below.
        LocalExecution reducerStream = new LocalExecution(reducerPlan);


        // Output locations are computed from the original post execution before updateOutput
        // copies it and swaps its output components.
        shell.computeOutputLocations(execution.getPostExecution(), jobProps);
         Tuple2<LocalExecution,StreamComponent> updateOutput = updateOutput(execution.getPostExecution(),tlLinkDataPath,tlLinkDataModelPath);
         final LocalExecution postExec = updateOutput._1();
         writeComponent = updateOutput._2();


        // The rewritten post execution and the reducer stream are combined under the
        // "output.formatter.stream" property.
        shell.computeOutput(postExec, reducerStream, "output.formatter.stream", jobProps,
                false);

        // The mapper plan is written to a file and registered under "execution.xml.mapper"; its
        // name is added only when it is non-null.
        PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId,
                fs);
        String name =  mapperPlan.getName();
        if (name != null )
            jobProps.put("mapper.execution.name", name);
        
        ExecutionInfo info = setting.getExecutionInfo();
        // The reducer's input model is the output model of the mapper execution, computed from the
        // context's input data model, and it is written only when one results.
        DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(),
                info.getContextPath(), setting.getInputDataModel(), aslRuntime);
        if (reducerInputDataModel != null) {
            PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer", jobProps,
                    setting.getExecutionInfo().getContextPath(), executionId, fs);
        }
        PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer", jobProps, projectPath, executionId,
                fs);
        String name1 =  reducerPlan.getName();
        if (name1 != null )
            jobProps.put("reducer.execution.name", name1);
        // The returned mapper stream is not used by build; the mapper and reducer plans reach the
        // job through the files written above.
        return mapperPlan;
    }

    /**
     * Copies the post execution, replacing each output data component with an asbf writer to the given paths.
     */
    private Tuple2<LocalExecution, StreamComponent>updateOutput(LocalExecution execution,Path dataPath,Path dataModelPath )
    {
        // The copy's members are cleared and re-added in the original order, so each replaced
        // output keeps its position and other members pass through as they are.
        LocalExecution res = new  LocalExecution(execution);
        StreamComponent writeComponent = null;
        res.getMembers().clear();
        for (Object member : execution.getMembers()) {
            if (member instanceof OutputDataComponent) {
                writeComponent = ((OutputDataComponent) member).getComponent();
                // The replacement datawrite component writes to dataPath and dataModelPath as
                // URIs. Its "writer" struct holds the class name of the asbf writer and an empty
                // config.
                member = new OutputDataComponent(new StreamComponent(){{
                    componentId = "datawrite";
                    moduleId = "datawrite";
                     IODataService ioDataService = ServiceRegistrar.get().getService(IODataService.class);
                     // A writer is created only to read its class name for the "class" parameter.
                     Parameter clasParam = new Parameter("class", new StringParamValue(ioDataService.createWriter("asbf").getClass().getName()));
                     Parameter configParam = new Parameter("config", new StructParamValue());
                     Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));
                    parameters = new Parameters(Parameter.makeStringParam("dataDestination", dataPath.asUri()),
                            Parameter.makeStringParam("dataModelDestination", dataModelPath.asUri()), writerParam);
                }});
            }
            res.add((Code) member);
        }
        return new Tuple2<LocalExecution, StreamComponent>(res, writeComponent);
    }

    private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {
        RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
        jobProps.put("random.seed", rnd.nextIntSeed());
    }

    /**
     * The job input is one file location at the project path plus the input data path. A nested
     * "parser" Properties selects AsbfParser through its "class" key.
     */
    private void handleInputData(Path projectPath, TATLLinkJob tllinkJob) {
        Path conceptsPath = projectPath.concat(tlLinkInput.getDataPath());
        Collection<LocInfo> ins = new ArrayList<LocInfo>();
        Properties props = new Properties();
        Properties parser = new Properties();
        parser.setProperty("class", "com.qualara.ae.asbfparser.AsbfParser");
        props.put("parser", parser);
        ins.add(new FileLocInfo(conceptsPath, null, props));
        tllinkJob.addInputLocations(ins);
    }

    private void handleInputDataModel(ShellContext setting, FileSystemProvider fs, Path projectPath, String executionId,
            JobProperties jobProps) {
        DataModel idm = setting.getInputDataModel();
        if (idm != null) {
            PropertyUtils.writeFileDataModel(idm, "input.data.model", jobProps, projectPath, executionId, fs);
        }
    }

    /**
     * Only containers marked for export are passed on, each as a property whose key is the
     * container name and whose value is its location string.
     */
    private void handleContainers(DirectorCode execution, JobProperties jobProps) {
        // process the output containers.
        Collection<ContainerData> outputContainers = execution.getOutputContainers();
        for (ContainerData containerData : outputContainers) {
            if (containerData.isExport())
                jobProps.put(containerData.getName(), containerData.locationAsString());
        }
    }

    private void handleSharedData(FileSystemProvider fs, CategoryBuilderPlan dp, Path sharedDataPath,
            JobProperties jobProps) {
        // The folder is created before either file is written; a plan may supply mapper data,
        // reducer data, both or neither.
        fs.createFolder(sharedDataPath, true);

        if (dp instanceof MapperSharedData) {
            MapperSharedData shared = (MapperSharedData) dp;
            // Each share is written under the shared data folder using its own name, and both its
            // name and full path are put in the job properties.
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
