/*
 * Builds and runs one map-reduce job that reads per-document concept lists from an asbf file under
 * the project path and writes term-link data to a temporary asbf file plus its data model XML.
 * build drives the whole flow. It creates a TATermLinkJob whose reducer count follows the
 * execution plan, then fills the job's properties through the handle* helpers: shared data,
 * containers, input data, random seed, and the serialized mapper and reducer streams. Finally it
 * registers a cancel hook, runs the job to completion and returns the two output paths. build must
 * set coocDataPath and coocDataModelPath before handleAFStreams, because updateOutput reads them
 * there.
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
import com.qualara.ae.sharedobjectmodel.stats.MapReduceJobStats;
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
import com.qualara.ta.job.termlink.TATermLinkJob;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each call to build overwrites the path, write-component and stats fields, so getJobStats
 * reflects only the most recent build on an instance.
 */
public class TermLinksJobBuilder {

    private final static Logger log = Logger.getLogger(TermLinksJobBuilder.class);

    /**
     * Receives one Cancelable from build just before the job starts; calling its cancel forwards
     * to JobRunner.cancel for that job.
     */
    private Function1Unit<Cancelable> cancelHandler;
    /**
     * Supplies the input data path and the input data model path; both are resolved against the
     * project path in build and handleInputData.
     */
    private ConceptAndNbDocsListPerDocOutput coocInput;
    /**
     * Null until build reaches a CategoryBuilderPlan; updateOutput reads it to point the
     * replacement writer at the asbf destination.
     */
    private Path coocDataPath;
    /**
     * Sibling of coocDataPath in the same "cooc" temp folder; it receives the data model of the
     * written data.
     */
    private Path coocDataModelPath;
    private DirectorShellBase shell;
    /**
     * Holds the component of the last OutputDataComponent that updateOutput replaced, or null when
     * the post-execution had none.
     */
    private StreamComponent writeComponent;
    /**
     * Assigned only when jobRunner.run returns normally; if run throws, it keeps whatever value it
     * had before.
     */
    private MapReduceJobStats stats;

    public TermLinksJobBuilder(ConceptAndNbDocsListPerDocOutput coocInput, DirectorShellBase shell, Function1Unit<Cancelable> cancelHandler) {
        this.coocInput = coocInput;
        this.shell = shell;
        this.cancelHandler = cancelHandler;
    }

    /**
     * Only a CategoryBuilderPlan is accepted; any other plan ends in TA_INVALID_EXECUTION_PLAN.
     * Any exception raised while preparing or running the job is logged and rethrown as
     * TA_EXECUTION_FAILED.
     */
    public TermLinksOutput build(final ShellContext setting, FileSystemProvider fs,
            AslRuntime aslRuntime, final ExecutionTracker tracker) {
        Path projectPath = setting.getExecutionInfo().getContextPath();
        // Temp folders and property files for this job are keyed by the suffixed id; an execution
        // id "42" becomes "42-cooc".
        String executionId = setting.getExecutionInfo().getExecutionId() + "-cooc";
        final DirectorCode execution = (DirectorCode)setting.getExecution();
        final ExecutionPlan plan = execution.getExecutionPlan();
        // The anonymous subclass decides the reducer count from the plan captured here, rather
        // than from anything inside the job.
        final TATermLinkJob coocJob = new TATermLinkJob(setting.getExecutionInfo()
                .getUser(), tracker, false) {
            // The checks run in a fixed order. A MapReduceExecutionPlan without a reduce stream
            // gives 0. Otherwise a hint that is non-null and positive wins: a hint of 8 gives 8. A
            // hint of 0 or null falls through to the cluster's reduce capacity, or to -1 when
            // sysInfo is null.
            @Override
            public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
                // check the plan here if the reduce stream is available - we do not have to run reducers
                if (plan instanceof MapReduceExecutionPlan) {
                    if (((MapReduceExecutionPlan)plan).getReduceStream() == null) {
                        if (log.isEnabledFor(Level.DEBUG)) {
                            log.debug("The map-reduce job will not use a reduce phase.");
                        }
                        return 0;
                    }
                }
                // check if the number of reduces has been specified through the JobDimension interface (and accepted by the AF layer)
                if (plan instanceof JobDimension) {
                    Integer numRed = ((JobDimension)plan).getNumReducersHint();
                    if (numRed != null && numRed > 0) {
                        if (log.isEnabledFor(Level.DEBUG)) {
                            log.debug("Setting number of reducers: " + numRed);
                        }
                        return numRed;
                    }
                }
                // otherwise use the system capacity
                return sysInfo != null ? sysInfo.getReduceCapacity() : -1;
            }
        };
        // The plan is set on the job before the type check, so the job carries it even when build
        // then rejects the plan.
        coocJob.setExecutionPlan(plan);
        if (plan instanceof CategoryBuilderPlan) {
            try {
                // ========================================================================
                // Some default related to the analytic execution
                CategoryBuilderPlan dp = (CategoryBuilderPlan)plan;
                // Temp folder of this execution
                Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath,
                        executionId);
                // define cooccurrences path
                coocDataPath = fullTempLocation.appendPart("cooc").appendPart("data.asbf");
                // Both outputs land in the same folder, e.g. <temp>/cooc/data.asbf and
                // <temp>/cooc/data.xml.
                coocDataModelPath =  fullTempLocation.appendPart("cooc").appendPart("data.xml");
                // create and add properties
                JobProperties jobProps = coocJob.getProperties();

                // ========================================================================
                // Shared Data
                handleSharedData(fs, dp, fullTempLocation.appendPart(execution.getTempLocationName()), jobProps);
                // ========================================================================
                // Containers
                handleContainers(execution, jobProps);
                // The job's input data model comes from the cooc input, resolved against the
                // project path, not from the setting's input data model.
                jobProps.put("input.data.model", projectPath.concat(coocInput.getDataModelPath()).asString());
                // ========================================================================
                // Input data
                handleInputData(setting, projectPath, coocJob);
                // ========================================================================
                // random seed settings
                handleRandomSeed(setting, jobProps);
                // The JobRunner chosen here is the one the cancel hook below captures, so
                // cancellation targets the same runner that runs the job.
                MapReduceSelector mapReduceSelector =
                    ServiceRegistrar.get().getService(MapReduceSelector.class);
                final JobRunner jobRunner = mapReduceSelector.selectMapReduce(setting, coocJob);
                // Get additional map-reduce properties
                JobHelpers.setMapReduceProperties(jobProps, setting, executionId);
                // ========================================================================
                // Write serialized streams
                // Export Transformation Stream as execution.xml.mapper
                // and as dependent variables track if it is not null
                handleAFStreams(setting, aslRuntime, fs, projectPath, executionId,
                        execution, jobProps);
                // ========================================================================
                // run job

                PathService ps = ServiceRegistrar.get().getService(PathService.class);
                // Both paths were assigned above, so these debug lines always show the values
                // handed to the replacement writer.
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("TA coocurrences path " + coocDataPath);
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("TA coocurrences data model path " + coocDataModelPath);
                }
                // we need to set up the output path here; the output will not be used at all
                // but release the files on finish
                Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath,
                        executionId).appendPart("job");

                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Prepare job output at: " + outputPath.toString());
                }
                // makeFullTempLocation is called with the same arguments as for fullTempLocation,
                // so the job output sits in <temp>/job next to <temp>/cooc. The term-link data
                // itself goes to coocDataPath through the datawrite component; this folder is
                // where the job's messages are read from afterwards.
                coocJob.setOutputPath(outputPath.asString());

                // Add job resources
                coocJob.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));
                // mark time of job start
                long jobStartTimestamp = System.currentTimeMillis();
                // The start time in epoch milliseconds goes into the job properties and is also
                // the base for the duration logged after the run.
                jobProps.put("jobstarter.timestamp",
                        String.valueOf(jobStartTimestamp));
                if (log.isEnabledFor(Level.INFO)) {
                    log.info("Launching job at: "
                            + new Date(jobStartTimestamp).toString());
                }
                // The hook is registered before run starts, so a cancel requested while the job is
                // running reaches jobRunner.cancel(coocJob).
                cancelHandler.apply(new Cancelable() {
                    public void cancel() {
                        jobRunner.cancel(coocJob);
                    }
                });
                // run it and wait to complete
                try {
                     // run blocks until the job finishes, and build returns only after that.
                     stats = jobRunner.run(coocJob, tracker, null);
                } finally {
                    // The finally block forwards the job's messages from its output path to the
                    // tracker, whether run succeeded or threw.
                    JobHelpers.notifyJobMessages(coocJob.getOutputPath(), tracker);
                }
                if (log.isEnabledFor(Level.INFO))
                    log.info("Job executed in: "
                            + (System.currentTimeMillis() - jobStartTimestamp) + " ms");

                // The result holds only the two paths fixed before the run; run statistics are
                // available separately through getJobStats.
                return new TermLinksOutput(coocDataPath, coocDataModelPath);
            } catch (Exception e) {
                if (log.isEnabledFor(Level.ERROR))
                    log.error("ERROR on hadoop job", e);
                // Every exception in the try block is wrapped here, including LocExceptions raised
                // by the helpers, so callers see a single failure message.
                throw new LocException(TAMessages.TA_EXECUTION_FAILED, e);
            }
        }
        // Reached only when the plan is not a CategoryBuilderPlan.
        throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);
    }

    /**
     * Returns null until a build has completed a run successfully.
     */
    public MapReduceJobStats getJobStats(){
        return stats;
    }
    /**
     * Assembles the mapper stream from the pre-execution members, leaving out input-data
     * components, followed by the plan's map-stream components with their ids prefixed. The plan's
     * reduce stream is combined with the rewritten post-execution, and the mapper stream, the
     * reducer stream and the reducer input data model are written to files registered in the job
     * properties.
     */
    private ExecutionStream handleAFStreams(ShellContext setting,
		AslRuntime aslRuntime, FileSystemProvider fs, Path projectPath,
		String executionId, final DirectorCode execution,
		JobProperties jobProps) {
		// build calls this only after confirming the plan is a CategoryBuilderPlan.
		final CategoryBuilderPlan execPlan = (CategoryBuilderPlan) execution.getExecutionPlan();

        ExecutionStream mapStream = execPlan.getMapStream();
        // The instance initializer copies the execution's input locations into the mapper
        // execution before any members are added.
        LocalExecution mapperExecution = new LocalExecution() {
            {
                this.inputLocations = execution.getInputLocations();
            }
        };
        // Input-data components are left out; the job reads the location that handleInputData
        // added instead.
        for (Code code : execution.getPreExecution().getMembers()) {
            if (!(code instanceof InputDataComponent)) {
                mapperExecution.add(code);
            }
        }
        if (mapStream != null) {
            for (StreamComponent c : mapStream.getComponents()) {
                // Each map component is copied and its id prefixed, so a component "tok" becomes
                // "mapper-stream-tok" inside the mapper execution.
                ComponentCode code = new ComponentCode(new StreamComponent(c) {
                    {
                        this.id = "mapper-stream-" + this.id;
                    }
                });
                mapperExecution.add(code);
            }
        }
        ExecutionStream mapperPlan = mapperExecution.toExecutionStream();
        ExecutionStream reducerPlan = execPlan.getReduceStream();

        LocalExecution reducerStream = new LocalExecution(reducerPlan);
        // add output for cooc task
        shell.computeOutputLocations(execution.getPostExecution(), jobProps);
        // This step depends on coocDataPath and coocDataModelPath having been set in build before
        // this method is called.
        Tuple2<LocalExecution,StreamComponent> updateOutput = updateOutput(execution.getPostExecution(), coocDataPath, coocDataModelPath);
        LocalExecution postExec = updateOutput._1();
        writeComponent = updateOutput._2();
        // The rewritten post-execution is combined with the reduce stream and registered under the
        // "output.formatter.stream" key.
        shell.computeOutput(postExec,
                reducerStream, "output.formatter.stream", jobProps, false);

        // The mapper stream is serialized to a file under the project and execution id, and the
        // job properties record it under "execution.xml.mapper".
        PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper",
                jobProps, projectPath, executionId, fs);
        String name = mapperPlan.getName();
        if (name != null)
            jobProps.put("mapper.execution.name", name);
        ExecutionInfo info = setting.getExecutionInfo();
        // The data model the mapper execution produces from the setting's input model becomes the
        // reducer's input model; it is written only when one can be derived.
        DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(
                mapperExecution, info.getUser(), info.getContextPath(),
                setting.getInputDataModel(), aslRuntime);
        if (reducerInputDataModel != null)
            PropertyUtils.writeFileDataModel(reducerInputDataModel,
                    "input.data.model.reducer", jobProps,
                    setting.getExecutionInfo().getContextPath(), executionId, fs);

        // Export Transformation Stream as execution.xml.reducer
        // and as dependent variables track if it is not null
        PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer",
                jobProps, projectPath, executionId, fs);
        // The reducer name property is set only when the reduce stream has a name, the same rule
        // as for the mapper name.
        name = reducerPlan.getName();
        if (name != null)
            jobProps.put("reducer.execution.name", name);
        return mapperPlan;
    }

    // Replaces each output data component with an asbf writer to the given paths
    private Tuple2<LocalExecution,StreamComponent> updateOutput(LocalExecution execution, final Path dataPath, final Path dataModelPath) {
        // The copy keeps the execution's other settings, and clearing its members lets the loop
        // rebuild them in their original order. Members that are not output components are kept
        // unchanged. With several output components, each is replaced, and the returned component
        // is the last original one.
        LocalExecution result = new LocalExecution(execution);
        StreamComponent writeComponent = null;
        result.getMembers().clear();
        for (Code member : execution.getMembers()) {
            if (member instanceof OutputDataComponent) {
                writeComponent = ((OutputDataComponent) member).getComponent();
                // The replacement is a "datawrite" component. Its writer class name is taken from
                // the asbf writer instance that IODataService creates, with an empty config
                // struct. The data and data model destinations are passed as URIs.
                member = new OutputDataComponent(new StreamComponent() { {
                    this.componentId = "datawrite";
                    this.moduleId = "datawrite";
                    // writer
                    Parameter clasParam = new Parameter("class", new StringParamValue(
                            ServiceRegistrar
                                    .get().getService(IODataService.class)
                                    .createWriter("asbf")
                                    .getClass().getName()
                    ));
                    Parameter configParam = new Parameter("config", new StructParamValue());
                    Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));
                    this.parameters = new Parameters(
                            Parameter.makeStringParam("dataDestination", dataPath.asUri()),
                            Parameter.makeStringParam("dataModelDestination", dataModelPath.asUri()),
                            writerParam
                    );
                } });
            }
            result.add(member);
        }
        return new Tuple2(result, writeComponent);
    }

    /**
     * The job's seed comes from the context seed through RandomSeeder, not from the clock.
     */
    private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {
        RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
        jobProps.put("random.seed", rnd.nextIntSeed());
    }

    /**
     * Registers the cooc data file as the job input, parsed by the asbf parser. The parser
     * settings are a nested Properties under "parser", and the location is tagged with the
     * executing user. Every LocInfo that flatten returns is added to the job.
     */
    private void handleInputData(ShellContext setting, Path projectPath, TATermLinkJob coocJob) {

        Path coocPath = projectPath.concat(coocInput.getDataPath());
        Properties props = new Properties();
        Properties parser = new Properties();
        parser.setProperty("class", "com.qualara.ae.asbfparser.AsbfParser");

        props.put("parser", parser);
        FileLocInfo locInfo = new FileLocInfo(coocPath, null, props);
        locInfo = locInfo.withUser(setting.getExecutionInfo().getUser());
        Collection<LocInfo> ins = locInfo.flatten();
        coocJob.addInputLocations(ins);
    }

    /**
     * Writes the setting's input data model to a property file only when it is non-null; otherwise
     * the properties are left unchanged.
     */
    private void handleInputDataModel(ShellContext setting, FileSystemProvider fs,
            Path projectPath, String executionId, JobProperties jobProps) {
        DataModel idm = setting.getInputDataModel();
        if (idm != null)
            PropertyUtils.writeFileDataModel(idm, "input.data.model",
                    jobProps, projectPath, executionId, fs);
    }

    /**
     * Only exported containers become properties, keyed by container name with the location as
     * value; a later container with the same name replaces an earlier one.
     */
    private void handleContainers(DirectorCode execution, JobProperties jobProps) {
    	Collection<ContainerData> outputContainers = execution
        		.getOutputContainers();
        for (ContainerData containerData : outputContainers) {
            if (containerData.isExport()) {
                jobProps.put(containerData.getName(),
                        containerData.locationAsString());
            }
        }
    }

    /**
     * The plan can provide a mapper and a reducer (name, stream) pair. Each provided pair is
     * written to a file of that name under sharedDataPath, and its name and path are recorded in
     * the job properties. A null pair adds nothing.
     */
    private void handleSharedData(FileSystemProvider fs, CategoryBuilderPlan dp,
            Path sharedDataPath, JobProperties jobProps) {
        // The shared-data folder is created even when the plan supplies neither mapper nor reducer
        // shared data.
        fs.createFolder(sharedDataPath, true);
        if (dp instanceof MapperSharedData) {
            MapperSharedData shared = (MapperSharedData)dp;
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
            ReducerSharedData shared = (ReducerSharedData)dp;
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
