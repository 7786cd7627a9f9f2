/*
 * Configures and runs one map-reduce job that reads the data named by coocInput and writes an asbf
 * data file plus an XML data model under a temp folder, returning those two paths. build() fixes
 * the setup order: the plan check, shared data files, exported containers, the input location, the
 * random seed, runner selection and map-reduce properties, then the mapper and reducer streams.
 * handleAFStreams swaps the post-execution output component for a datawrite component aimed at
 * coocDataPath and coocDataModelPath, so build must set both fields before calling it. A cancel
 * hook goes to the caller before the run, and the run's statistics are kept for getJobStats.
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TermLinksJobBuilder
{
    private static final Logger log = LogManager.getLogger(TermLinksJobBuilder.class);
    /**
     * Receives a Cancelable once the job runner is chosen, so the caller can stop the running job.
     */
    private Function1Unit<Cancelable> cancelCallback;
    /**
     * Supplies the job's input data path and input data model path, both resolved against the
     * project path.
     */
    private ConceptAndNbDocsListPerDocOutput coocInput;
    /**
     * Assigned by build before handleAFStreams; both the datawrite component and the returned
     * TermLinksOutput use this path and coocDataModelPath.
     */
    private Path coocDataPath;
    private Path coocDataModelPath;
    private DirectorShellBase shell;
    /**
     * Holds the component of the OutputDataComponent that updateOutput replaced with the datawrite
     * writer.
     */
    private StreamComponent writeComponent;
    /**
     * Null until jobRunner.run returns; it stays null if the run throws.
     */
    private MapReduceJobStats stats;
    /**
     * Its data path and data model path reach the mappers through job properties set in
     * handleSharedData.
     */
    private ComponentLinkOutput componentLinkInput;

    public TermLinksJobBuilder(ConceptAndNbDocsListPerDocOutput coocInput, ComponentLinkOutput componentLinkOutput, DirectorShellBase shell, Function1Unit<Cancelable> cancelCallback)
    {
        this.coocInput = coocInput;
        this.shell = shell;
        this.cancelCallback = cancelCallback;
        this.componentLinkInput = componentLinkOutput;
    }

    /**
     * Runs the job synchronously. A plan that is not a CategoryBuilderPlan fails with
     * TA_INVALID_EXECUTION_PLAN before any file work. Any other exception during setup or the run
     * is logged and rethrown as TA_EXECUTION_FAILED.
     */
    public TermLinksOutput build(ShellContext setting, FileSystemProvider fs, AslRuntime aslRuntime, ExecutionTracker tracker)
    {
        Path projectPath = setting.getExecutionInfo().getContextPath();
        // The suffix gives this job its own id for temp folders and property files, e.g. "exec42"
        // becomes "exec42-cooc".
        String executionId = setting.getExecutionInfo().getExecutionId() + "-cooc";
        DirectorCode execution = (DirectorCode) (Object) setting.getExecution();

        ExecutionPlan plan = execution.getExecutionPlan();

        final TATermLinkJob coocJob = new TATermLinkJob(setting.getExecutionInfo().getUser(), tracker, true)
        {
            // Checks in order: zero reducers for a map-reduce plan with no reduce stream, so the
            // job is map-only; then a positive reducer hint from a JobDimension plan; then the
            // cluster's reduce capacity. For example, a hint of 0 or null falls through to the
            // capacity, and -1 is returned when no system info is given.
            @Override
            public int getNumberOfReducers(MapReduceSystemInfo sysInfo)
            {
                if ((plan instanceof MapReduceExecutionPlan) && (((MapReduceExecutionPlan) plan).getReduceStream() == null))
                {
                    if (TermLinksJobBuilder.log.isEnabled(Level.DEBUG))
                    {
                        TermLinksJobBuilder.log.debug("The map-reduce job will not use a reduce phase.");
                    }
                    return 0;
                }

                /* override the number of reduce task allocated */
                if (plan instanceof JobDimension)
                {
                    Integer numRed = ((JobDimension) plan).getNumReducersHint();

                    if ((numRed != null) && (numRed > 0))
                    {
                        if (TermLinksJobBuilder.log.isEnabled(Level.DEBUG))
                        {
                            TermLinksJobBuilder.log.debug("Setting number of reducers: " + numRed);
                        }
                        return numRed;
                    }
                }
                return (sysInfo != null) ? sysInfo.getReduceCapacity() : -1;
            }
        };

        coocJob.setExecutionPlan(plan);

        // This check sits outside the try, so its error reaches the caller as is and is not
        // wrapped into TA_EXECUTION_FAILED.
        if (!(plan instanceof CategoryBuilderPlan))
        {
            throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);
        }

        try
        {
            CategoryBuilderPlan dp = (CategoryBuilderPlan) plan;

            // The output lands in "cooc/data.asbf" and "cooc/data.xml" under this folder, apart
            // from the "job" folder used below.
            Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);

            coocDataPath = fullTempLocation.appendPart("cooc").appendPart("data.asbf");
            coocDataModelPath = fullTempLocation.appendPart("cooc").appendPart("data.xml");

            final JobProperties jobProps = coocJob.getProperties();

            // Shared data files go in a subfolder of the temp location named by the execution's
            // temp location name.
            handleSharedData(fs, dp, fullTempLocation.appendPart(execution.getTempLocationName()), componentLinkInput, jobProps);

            handleContainers(execution, jobProps);
            jobProps.put("input.data.model", projectPath.concat(coocInput.getDataModelPath()).asString());

            // Adds coocInput's data file as the job input; the pre-execution's InputDataComponents
            // are left out of the mapper stream.
            handleInputData(setting, projectPath, coocJob);

            handleRandomSeed(setting, jobProps);

            MapReduceSelector selector = (MapReduceSelector) ServiceRegistrar.get().getService(MapReduceSelector.class);
            // The runner is chosen from the setting and the job; it is also the object the cancel
            // hook calls.
            final JobRunner jobRunner = selector.selectMapReduce(setting, coocJob);

            JobHelpers.setMapReduceProperties(jobProps, setting, executionId);

            // Must follow the assignment of coocDataPath and coocDataModelPath, because the
            // redirected output component is built from them.
            handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, execution, jobProps);

            PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);

            if (log.isEnabled(Level.DEBUG))
            {
                log.debug("TA coocurrences path " + coocDataPath);
            }
            if (log.isEnabled(Level.DEBUG))
            {
                log.debug("TA coocurrences data model path " + coocDataModelPath);
            }

            // Built from the same project path and id as fullTempLocation; the job's own output
            // goes under "job".
            Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId).appendPart("job");

            if (log.isEnabled(Level.DEBUG))
            {
                log.debug("Prepare job output at: " + outputPath.toString());
            }

            coocJob.setOutputPath(outputPath.asString());

            // Resources are loaded from the job properties filled in above, so every property they
            // depend on must be set first.
            coocJob.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));

            long jobStartTimestamp = System.currentTimeMillis();
            // The same timestamp is stored as a string property and reused to log the elapsed
            // time.
            jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));

            if (log.isEnabled(Level.INFO))
            {
                log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
            }

            // Registered before the run starts, so a cancel during the run reaches
            // jobRunner.cancel for this job.
            cancelCallback.apply(new Cancelable()
            {
                @Override
                public void cancel()
                {
                    jobRunner.cancel(coocJob);
                }
            });
            try
            {
                stats = jobRunner.run(coocJob, tracker, null);
            }
            finally
            {
                // Job messages under the output path reach the tracker even when run throws.
                JobHelpers.notifyJobMessages(coocJob.getOutputPath(), tracker);
            }
            if (log.isEnabled(Level.INFO))
            {
                log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
            }
        }
        catch (Exception e)
        {
            if (log.isEnabled(Level.ERROR))
            {
                log.error("ERROR on hadoop job" , e);
            }
            throw new LocException(TAMessages.TA_EXECUTION_FAILED , e);
        }

        // These are the datawrite destinations, not the job's "job" output path.
        return new TermLinksOutput(coocDataPath, coocDataModelPath);
    }

    /**
     * Null before build completes or when the run failed.
     */
    public MapReduceJobStats getJobStats()
    {
        return stats;
    }

    /**
     * Builds the mapper stream from the pre-execution members other than InputDataComponents,
     * followed by the plan's map stream components. The reducer stream is the plan's reduce
     * stream, with the post-execution output redirected to datawrite. Both streams, and the
     * reducer input data model when one exists, are written as files referenced from job
     * properties.
     */
    private ExecutionStream handleAFStreams(ShellContext setting, AslRuntime aslRuntime, final FileSystemProvider fs, final Path projectPath, final String executionId, DirectorCode execution, final JobProperties jobProps)
    {
        CategoryBuilderPlan execPlan = ((CategoryBuilderPlan) execution.getExecutionPlan());

        final ExecutionStream mapStream = execPlan.getMapStream();

        // The instance initializer copies the execution's input locations into the mapper
        // execution.
        LocalExecution mapperExecution = new LocalExecution(new ComponentCode[0])
        {
            {
                this.inputLocations = execution.getInputLocations();
            }
        };

        for (final Code code : execution.getPreExecution().getMembers())
        {
            if (!(((Object) code) instanceof InputDataComponent))
            {
                mapperExecution.add(code);
            }
        }

        if (mapStream != null)
        {
            for (final StreamComponent component : mapStream.getComponents())
            {
                // Each map component is wrapped in a new StreamComponent whose id gets a prefix,
                // e.g. "filter1" becomes "mapper-stream-filter1".
                ComponentCode code = new ComponentCode(new StreamComponent(component)
                {
                    {
                        this.id = "mapper-stream-" + this.id;
                    }
                });

                mapperExecution.add(code);
            }
        }

        ExecutionStream mapperPlan = mapperExecution.toExecutionStream();

        final ExecutionStream reducerPlan = execPlan.getReduceStream();

        LocalExecution reducerStream = new LocalExecution(reducerPlan);
        // compute the output locations and redirect the output to a datawrite component
        shell.computeOutputLocations(execution.getPostExecution(), jobProps);
        // Depends on coocDataPath and coocDataModelPath already being set by build.
        Tuple2<LocalExecution, StreamComponent> updateOutput = updateOutput(execution.getPostExecution(), coocDataPath, coocDataModelPath);
        LocalExecution postExec = updateOutput._1();
        writeComponent = updateOutput._2();
        // Receives the rewritten post-execution, so the reducer's final output is the datawrite
        // component.
        shell.computeOutput(postExec, reducerStream, "output.formatter.stream", jobProps, false);

        // The stream goes to a file under the project path and execution id, referenced by the
        // "execution.xml.mapper" property.
        PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);

        String name = mapperPlan.getName();
        if (name != null)
        {
            jobProps.put("mapper.execution.name", name);
        }

        ExecutionInfo info = setting.getExecutionInfo();
        // The reducer's input model is the model the mapper execution outputs from the setting's
        // input data model; no property is written when it is null.
        DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(), info.getContextPath(), setting.getInputDataModel(), aslRuntime);
        if (reducerInputDataModel != null)
        {
            PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer", jobProps, setting.getExecutionInfo().getContextPath(), executionId, fs);
        }

        PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer", jobProps, projectPath, executionId, fs);

        String name1 = reducerPlan.getName();
        if (name1 != null)
        {
            jobProps.put("reducer.execution.name", name1);
        }

        return mapperPlan;
    }

    /**
     * Copies the execution and rebuilds its members in their original order, replacing each
     * OutputDataComponent with a datawrite component. The returned component is the last replaced
     * one, or null when there was none.
     */
    private Tuple2<LocalExecution, StreamComponent> updateOutput(LocalExecution execution, final Path dataPath, final Path dataModelPath)
    {
        LocalExecution res = new LocalExecution(execution);
        StreamComponent writeComponent = null;
        // Cleared so that re-adding the source members below does not keep any member twice.
        res.getMembers().clear();

        for (Code member : execution.getMembers())
        {
            Object item = member;
            if (item instanceof OutputDataComponent)
            {
                writeComponent = ((OutputDataComponent) item).getComponent();
                item = new OutputDataComponent(new StreamComponent()
                {
                    {
                        this.componentId = "datawrite";
                        this.moduleId = "datawrite";

                        // The writer class name comes from the instance IODataService creates for
                        // "asbf", so it matches that service's implementation; its config is an
                        // empty struct.
                        Parameter classParam = new Parameter("class", new StringParamValue(((IODataService) ServiceRegistrar.get().getService(IODataService.class)).createWriter("asbf").getClass().getName()));
                        Parameter configParam = new Parameter("config", new StructParamValue(new Parameter[] {}));
                        Parameter writerParam = new Parameter("writer", new StructParamValue(new Parameter[] { classParam, configParam }));
                        // Both destinations are the given paths as URIs, the same paths build
                        // returns.
                        this.parameters = new Parameters(new Parameter[] { Parameter.makeStringParam("dataDestination", dataPath.asUri()), Parameter.makeStringParam("dataModelDestination", dataModelPath.asUri()), writerParam });
                    }
                });
            }
            res.add((Code) item);
        }

        return new Tuple2<>(res, writeComponent);
    }

    private void handleRandomSeed(ShellContext setting, JobProperties jobProps)
    {
        // A single int seed is drawn from a RandomSeeder built on the context seed.
        RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
        jobProps.put("random.seed", rnd.nextIntSeed());
    }

    /**
     * The job input is coocInput's data path resolved against the project, read with the parser
     * class named below and tagged with the executing user. The flattened LocInfos are added to
     * the job.
     */
    private void handleInputData(ShellContext setting, Path projectPath, TATermLinkJob coocJob)
    {
        Path coocPath = projectPath.concat(coocInput.getDataPath());

        Properties props = new Properties();
        Properties parser = new Properties();
        // The parser is given by class name only, as a nested Properties under "parser".
        parser.setProperty("class", "com.qualara.ae.asbfparser.AsbfParser");
        props.put("parser", parser);

        FileLocInfo locInfo = new FileLocInfo(coocPath, null, props);

        locInfo = locInfo.withUser(setting.getExecutionInfo().getUser());

        Collection<LocInfo> inputs = locInfo.flatten();
        coocJob.addInputLocations(inputs);
    }

    private void handleInputDataModel(ShellContext setting, FileSystemProvider fs, Path projectPath, String executionId, JobProperties jobProps)
    {
        DataModel inputDataModel = setting.getInputDataModel();
        if (inputDataModel != null)
        {
            PropertyUtils.writeFileDataModel(inputDataModel, "input.data.model", jobProps, projectPath, executionId, fs);
        }
    }

    /**
     * Only output containers flagged for export become job properties, keyed by container name
     * with the location string as value.
     */
    private void handleContainers(DirectorCode execution, JobProperties jobProps)
    {
        Collection<ContainerData> outputContainers = execution.getOutputContainers();
        for (ContainerData containerData : outputContainers)
        {
            if (containerData.isExport())
            {
                jobProps.put(containerData.getName(), containerData.locationAsString());
            }
        }

    }

    /**
     * Always passes the component-link data and data model paths to mappers. When the plan
     * provides mapper or reducer shared data, its stream is written to a file named by the share
     * name under sharedDataPath, and the name and path become properties; e.g. share "dict" gives
     * sharedDataPath/dict.
     */
    private void handleSharedData(FileSystemProvider fs, CategoryBuilderPlan dp, Path sharedDataPath, ComponentLinkOutput componentLinkInput, JobProperties jobProps)
    {
        // Created first so that the shared data files written below have an existing parent
        // folder.
        fs.createFolder(sharedDataPath, true);

        jobProps.put("COMPONENTLINK_MAPPER_SHARED_DATA_PATH", componentLinkInput.getDataPath().asString());
        jobProps.put("COMPONENTLINK_MAPPER_SHARED_DATAMODEL_PATH", componentLinkInput.getDataModelPath().asString());

        if (dp instanceof MapperSharedData)
        {
            MapperSharedData shared = (MapperSharedData) dp;
            Tuple2<String, InputStream> mapperSharedData = shared.getMapperSharedData();

            if (mapperSharedData != null)
            {
                String shareName = mapperSharedData._1();
                Path mapperPath = sharedDataPath.appendPart(shareName);

                jobProps.put("mapper.shared.data.name", shareName);
                jobProps.put("mapper.shared.data.path", mapperPath.asString());

                fs.createFile(mapperSharedData._2(), mapperPath, true);
            }
        }

        if (dp instanceof ReducerSharedData)
        {
            ReducerSharedData shared = (ReducerSharedData) dp;
            Tuple2<String, InputStream> reducerSharedData = shared.getReducerSharedData();

            if (reducerSharedData != null)
            {
                String shareName = reducerSharedData._1();
                Path reducerPath = sharedDataPath.appendPart(shareName);

                jobProps.put("reducer.shared.data.name", shareName);
                jobProps.put("reducer.shared.data.path", reducerPath.asString());

                fs.createFile(reducerSharedData._2(), reducerPath, true);
            }
        }
    }
}
