/*
 * Configures and runs one map-reduce job for category building, then returns where its binary data
 * and data-model XML were written. The constructor stores the input paths, the shell and a cancel
 * hook, and build() does the work. build() rejects plans that are not CategoryBuilderPlan. It then
 * fills the job's JobProperties through private helpers, registers a cancel action, runs the job
 * and reports its messages. The two output path fields must be set before handleAFStreams runs,
 * because updateOutput builds them into the rewritten write component. handleAFStreams also
 * records the replaced output component in writeComponent.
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
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CategoryBuilderJobBuilder {
    private final static Logger log = Logger.getLogger(CategoryBuilderJobBuilder.class);

    /**
     * Supplies the data path and data-model path, both resolved against the execution's context
     * path.
     */
    private CategoryBuilderMRInput categoryBuilderInput;

    private DirectorShellBase shell;
    /**
     * Receives a Cancelable wired to the job runner just before the job starts, so the caller can
     * stop a running job.
     */
    private Function1Unit<Cancelable> cancelCallback;

    /**
     * Null until build() reaches a CategoryBuilderPlan; handleAFStreams and the returned output
     * read these two paths.
     */
    private Path categoryBuilderDataPath;
    private Path categoryBuilderDataModelPath;
    /**
     * Set by handleAFStreams to the original component of the last output-data member found in
     * post-execution, or null if there was none.
     */
    private StreamComponent writeComponent;

    public CategoryBuilderJobBuilder(
            CategoryBuilderMRInput categoryBuilderInput,
            DirectorShellBase shell,
            Function1Unit<Cancelable> cancelCallback) {
        super();
        this.categoryBuilderInput = categoryBuilderInput;
        this.shell = shell;
        this.cancelCallback = cancelCallback;
    }

    /**
     * Failures inside the CategoryBuilderPlan branch are logged and rethrown as LocException
     * TA_EXECUTION_FAILED with the cause attached; any other plan type fails at once with
     * TA_INVALID_EXECUTION_PLAN.
     */
    public CategoryBuilderOutput build(final ShellContext setting, FileSystemProvider fs, AslRuntime aslRuntime,
            final ExecutionTracker tracker) {
        final Path projectPath = setting.getExecutionInfo().getContextPath();
        // The suffix keys this job's temp folder, for example execution id "abc" gives
        // "abc-categorybuilder".
        final String executionId = setting.getExecutionInfo().getExecutionId() + "-categorybuilder";
        final DirectorCode execution = (DirectorCode) setting.getExecution();
        final ExecutionPlan plan = execution.getExecutionPlan();

        TACategoryBuilderJob categoryBuilderJob = new TACategoryBuilderJob(setting.getExecutionInfo().getUser(), tracker, false) {

            // The first matching rule wins. A MapReduceExecutionPlan without a reduce stream gives
            // 0. Otherwise a positive reducer hint is used, so hint 4 gives 4, while hint 0 or
            // null falls through to the cluster's reduce capacity.
            @Override
            public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
                // Handle jobs without reduce phase.
                if (plan instanceof MapReduceExecutionPlan) {
                    MapReduceExecutionPlan mrPlan = (MapReduceExecutionPlan) plan;
                    if (mrPlan.getReduceStream() == null) {
                        if (CategoryBuilderJobBuilder.log.isEnabledFor(Level.DEBUG)) {
                            CategoryBuilderJobBuilder.log.debug("The map-reduce job will not use a reduce phase.");
                        }
                        return 0;
                    }
                }

                if (plan instanceof JobDimension) {
                    JobDimension jobDim = (JobDimension) plan;
                    Integer numRed = jobDim.getNumReducersHint();
                    if (numRed != null && numRed > 0) {
                        if (CategoryBuilderJobBuilder.log.isEnabledFor(Level.DEBUG)) {
                            CategoryBuilderJobBuilder.log.debug("Setting number of reducers: " + numRed);
                        }
                        return numRed;
                    }
                }
                // -1 is returned when no system info is available.
                return sysInfo != null ? sysInfo.getReduceCapacity() : -1;
            }
        };
        categoryBuilderJob.setExecutionPlan(plan);

        if (plan instanceof CategoryBuilderPlan) {
            // Launch the category builder job
            try {
                CategoryBuilderPlan dp = (CategoryBuilderPlan) plan;
                // Both output files sit under "categorybuilder" in this temp location, for example
                // "<temp>/categorybuilder/data.asbf".
                Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);

                // Prepare the paths for the output of the AF CategoryBuilder
                categoryBuilderDataPath = fullTempLocation.appendPart("categorybuilder").appendPart("data.asbf");
                categoryBuilderDataModelPath = fullTempLocation.appendPart("categorybuilder").appendPart("data.xml");

                JobProperties jobProps = categoryBuilderJob.getProperties();

                // Stuff that is needed uniformly across both mapper and reducer
                handleSharedData(fs, dp, fullTempLocation.appendPart(execution.getTempLocationName()), jobProps);

                handleContainers(execution, jobProps);

                jobProps.put("input.data.model", projectPath.concat(this.categoryBuilderInput.getDataModelPath()).asString());
                // Adds the single binary input location that the mapper reads.
                handleInputData(projectPath, categoryBuilderJob);
                handleRandomSeed(setting, jobProps);

                // Prepare job runner
                JobRunner jobRunner = ((MapReduceSelector) ServiceRegistrar.get().getService(MapReduceSelector.class)).selectMapReduce(setting,
                        categoryBuilderJob);

                JobHelpers.setMapReduceProperties(jobProps, setting, executionId);

                // This must follow the two path assignments above, because updateOutput embeds
                // those paths as the write destinations.
                handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, execution, jobProps);

                PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("TA Category Builder path " + this.categoryBuilderDataPath);
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("TA Category Builder data model path " + this.categoryBuilderDataModelPath);
                }

                // The same temp location is recomputed here; the job's own output goes to its
                // "job" subfolder, beside "categorybuilder".
                final Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId).appendPart("job");

                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Prepare job output at: " + outputPath.toString());
                }
                // setting up input and output

                categoryBuilderJob.setOutputPath(outputPath.asString());
                categoryBuilderJob.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));
                // Launch the actual job
                long jobStartTimestamp = System.currentTimeMillis();
                jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));

                if (log.isEnabledFor(Level.INFO)) {
                    log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
                }

                // The hook is registered before run() so that a cancel during the run reaches
                // jobRunner.cancel for this job.
                this.cancelCallback.apply(new Cancelable() {
                    @Override
                    public void cancel() {
                        jobRunner.cancel(categoryBuilderJob);
                    }
                });

                try {
                    jobRunner.run(categoryBuilderJob, tracker, null);
                } finally {
                    JobHelpers.notifyJobMessages(categoryBuilderJob.getOutputPath(), tracker);
                }

                if (log.isEnabledFor(Level.INFO)) {
                    log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
                }

                // These are the same paths given to the rewritten write component, so the caller
                // reads exactly what the reduce side wrote.
                return new CategoryBuilderOutput(this.categoryBuilderDataPath, this.categoryBuilderDataModelPath);
            } catch (Exception e) {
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
     * Builds the mapper stream from the pre-execution members, leaving out input-data components,
     * and adds the plan's map stream components with prefixed ids. The reducer stream comes from
     * the plan, and the post-execution is rewritten to write to the fields' paths. Both streams
     * and the reducer's input data model are serialized into jobProps. The returned mapper stream
     * is not used by build().
     */
    private ExecutionStream handleAFStreams(ShellContext setting, AslRuntime aslRuntime, FileSystemProvider fs, Path projectPath, String executionId,
            DirectorCode execution, JobProperties jobProps) {
        CategoryBuilderPlan execPlan = (CategoryBuilderPlan) execution.getExecutionPlan();

        ExecutionStream mapStream = execPlan.getCategoryBuilderMapStream();

        // Mapper execution stream
        LocalExecution mapperExecution = new LocalExecution(new ComponentCode[] {}) {
            {
                inputLocations = execution.getInputLocations();
            }
        };

        for (Code code : execution.getPreExecution().getMembers()) {
            if (!(code instanceof InputDataComponent)) {
                mapperExecution.add(code);
            }
        }
        if (mapStream != null) {
            for (StreamComponent c : mapStream.getComponents()) {
                ComponentCode code = new ComponentCode(new StreamComponent(c) {
                    {
                        // Prefixes copied ids, for example "tokenize" becomes
                        // "mapper-stream-tokenize".
                        this.id = "mapper-stream-" + this.id;
                    }
                });
                mapperExecution.add(code);
            }
        }

        ExecutionStream mapperPlan = mapperExecution.toExecutionStream();

        // Reducer execution stream
        ExecutionStream reducerPlan = execPlan.getCategoryBuilderReduceStream();
        LocalExecution reducerStream = new LocalExecution(reducerPlan);
        // Output locations are computed from the unmodified post-execution, before updateOutput
        // swaps its write components.
        this.shell.computeOutputLocations(execution.getPostExecution(), jobProps);
        Tuple2<LocalExecution, StreamComponent> updateOutput = updateOutput(execution.getPostExecution(), this.categoryBuilderDataPath,
                this.categoryBuilderDataModelPath);
        LocalExecution postExec = updateOutput._1();
        this.writeComponent = updateOutput._2();
        // The output formatter is built from the rewritten post-execution, so its writes go to
        // categoryBuilderDataPath and categoryBuilderDataModelPath.
        this.shell.computeOutput(postExec, reducerStream, "output.formatter.stream", jobProps, false);

        // Populates the job properties.

        PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);

        String name = mapperPlan.getName();
        if (name != null) {
            jobProps.put("mapper.execution.name", name);
        }

        ExecutionInfo info = setting.getExecutionInfo();
        // The reducer's input model is derived from what the mapper execution outputs for the
        // setting's input model; it is written to jobProps only when non-null.
        DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(), info.getContextPath(),
                setting.getInputDataModel(), aslRuntime);

        if (reducerInputDataModel != null) {
            PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer", jobProps, setting.getExecutionInfo()
                    .getContextPath(), executionId, fs);
        }
        PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer", jobProps, projectPath, executionId, fs);

        name = reducerPlan.getName();
        if (name != null) {
            jobProps.put("reducer.execution.name", name);
        }

        return mapperPlan;
    }

    /**
     * Copies the execution, empties the copy, then re-adds the original members in order. Every
     * OutputDataComponent is replaced by a "datawrite" component that writes asbf data and its
     * model to the given paths. If several output components exist, the tuple's second element
     * holds the last one replaced, and it is null when there are none.
     */
    private Tuple2<LocalExecution, StreamComponent> updateOutput(LocalExecution execution, Path dataPath, Path dataModelPath) {
        LocalExecution res = new LocalExecution(execution);
        StreamComponent rw = null;
        res.getMembers().clear();

        for (Code member : execution.getMembers()) {
            if (member instanceof OutputDataComponent) {
                rw = ((OutputDataComponent) member).getComponent();
                member = new OutputDataComponent(new StreamComponent() {
                    {
                        this.componentId = "datawrite";
                        this.moduleId = "datawrite";
                        // The writer class parameter is the runtime class name of the writer that
                        // IODataService creates for "asbf".
                        Parameter clasParam = new Parameter("class", new StringParamValue(((IODataService) ServiceRegistrar.get()
                                .getService(IODataService.class)).createWriter("asbf").getClass().getName()));
                        Parameter configParam = new Parameter("config", new StructParamValue(new Parameter[] {}));
                        Parameter writerParam = new Parameter("writer", new StructParamValue(new Parameter[] { clasParam, configParam }));
                        // Both destinations are passed as URI strings, next to a writer struct
                        // holding the class and an empty config.
                        this.parameters = new Parameters(new Parameter[] { Parameter.makeStringParam("dataDestination",
                                dataPath.asUri()), Parameter.makeStringParam("dataModelDestination", dataModelPath.asUri()),
                                writerParam });
                    }
                });
            }
            res.add(member);
        }
        return new Tuple2<LocalExecution, StreamComponent>(res, rw);
    }

    /**
     * Creates a random seed and stores it in job props.
     */
    private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {
        // The seed is derived from the context seed through RandomSeeder rather than chosen
        // independently.
        RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
        jobProps.put("random.seed", rnd.nextIntSeed());
    }

    /**
     * Registers one input location, the data path resolved against the project. Its nested
     * "parser" property names AsbfParser as the class that parses it.
     */
    private void handleInputData(Path projectPath, TACategoryBuilderJob catBuilerJob) {

        Path conceptsPath = projectPath.concat(this.categoryBuilderInput.getDataPath());

        Collection<LocInfo> ins = new ArrayList<LocInfo>();
        Properties props = new Properties();
        Properties parser = new Properties();
        parser.setProperty("class", "com.qualara.ae.asbfparser.AsbfParser");
        props.put("parser", parser);
        ins.add(new FileLocInfo(conceptsPath, null, props));
        catBuilerJob.addInputLocations(ins);
    }

    /**
     * Writes the setting's input data model under "input.data.model" only when one is present; a
     * null model adds nothing.
     */
    private void handleInputDataModel(ShellContext setting, FileSystemProvider fs, Path projectPath, String executionId,
            JobProperties jobProps) {
        DataModel idm = setting.getInputDataModel();
        if (idm != null) {
            PropertyUtils.writeFileDataModel(idm, "input.data.model", jobProps, projectPath, executionId, fs);
        }
    }

    private void handleContainers(DirectorCode execution, JobProperties jobProps) {
        Collection<ContainerData> outputContainers = execution.getOutputContainers();
        for (ContainerData containerData : outputContainers) {
            // Only exported containers are passed on, keyed by container name with the location
            // string as value.
            if (containerData.isExport()) {
                jobProps.put(containerData.getName(), containerData.locationAsString());
            }
        }
    }

    /**
     * Creates the shared folder first. Then, separately for mapper and reducer, if the plan
     * implements the matching mixin and returns data, it writes the stream to a file named after
     * the share. It also records that name and path in jobProps. A plan implementing neither
     * leaves only the empty folder.
     */
    private void handleSharedData(FileSystemProvider fs, CategoryBuilderPlan dp, Path sharedDataPath, JobProperties jobProps) {
        fs.createFolder(sharedDataPath, true);
        if (dp instanceof MapperSharedData) {
            MapperSharedData shared = (MapperSharedData) dp;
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
