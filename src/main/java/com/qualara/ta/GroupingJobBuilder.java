/*
 * Builds and runs the map-reduce grouping job for text analytics, using the results of an
 * extraction step and a component-link step, and returns where the grouped records end up. Each
 * call to build sets the two grouping paths in fields first. It then fills the job properties
 * through handleSharedData, handleInputData and handleAFStreams. handleAFStreams uses updateOutput
 * to send the post-execution output to those same paths. The job runs within build, and the cancel
 * callback gets a Cancelable that stops it.
 */
package com.qualara.ta;

import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.aslcodegen.ComponentCode;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.LocalExecution;
import com.qualara.ae.aslcodegen.OutputDataComponent;
import com.qualara.ae.executionshelldef.ExecutionInfo;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.executionshelldef.ShellContext;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.mapreduce.common.AnalyticExecutionHelpers;
import com.qualara.ae.mapreduce.common.JobHelpers;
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
import com.qualara.analyticframework.directorapi.plans.ta.TextAnalyticsPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.MapReduceSelector;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.JobRunner;
import com.qualara.ta.i18n.TAMessages;
import com.qualara.ta.job.grouping.TAGroupingJob;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupingJobBuilder {
    private static final Logger log = LogManager.getLogger(GroupingJobBuilder.class);
    private ExtractionOutput extractionInput;
    private ComponentLinkOutput componentLinkInput;
    /**
     * Gets a Cancelable for the running job just before build starts the job.
     */
    private Function1Unit<Cancelable> cancelCallback;
    private DirectorShellBase shell;
    /**
     * Shared state: set by build before handleAFStreams and updateOutput read it, so neither may
     * run first.
     */
    private Path groupingDataPath;
    private Path groupingDataModelPath;

    public GroupingJobBuilder(ExtractionOutput extractionOutput, ComponentLinkOutput componentLinkOutput,
            DirectorShellBase shell, Function1Unit<Cancelable> cancelCallback) {
        this.extractionInput = extractionOutput;
        this.componentLinkInput = componentLinkOutput;
        this.shell = shell;
        this.cancelCallback = cancelCallback;
    }

    /**
     * Returns the grouping output locations. Throws LocException with TA_INVALID_EXECUTION_PLAN
     * when the plan is not a TextAnalyticsPlan, and with TA_EXECUTION_FAILED wrapping any
     * exception raised while setting up or running the job.
     */
    public GroupingOutput build(ShellContext setting, FileSystemProvider fs, AslRuntime aslRuntime,
            final ExecutionTracker tracker) {
        final Path projectPath = setting.getExecutionInfo().getContextPath();
        String orchId = setting.getExecutionInfo().getExecutionId();
        // For example, orchestrator id "abc" gives "abc-grp", which keys the temp location and the
        // map-reduce properties for this job.
        String executionId = orchId + "-grp";
        final DirectorCode execution = (DirectorCode) setting.getExecution();
        final ExecutionPlan plan = execution.getExecutionPlan();
        // The reducer count is chosen in order: 0 when a MapReduceExecutionPlan has no reduce
        // stream, then a positive JobDimension hint, then the cluster's reduce capacity. With a
        // reduce stream and a hint of 4 it returns 4. A null or non-positive hint falls through to
        // the capacity.
        final TAGroupingJob grpJob = new TAGroupingJob(setting.getExecutionInfo().getUser(), tracker, true) {
            @Override
            public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
                if (plan instanceof MapReduceExecutionPlan) {
                    if (((MapReduceExecutionPlan) plan).getReduceStream() == null) {
                        // no reduce stream: run a map-only job
                        if (log.isEnabled(Level.DEBUG))
                            log.debug("The map-reduce job will not use a reduce phase.");

                        return 0;
                    }
                }
                if (plan instanceof JobDimension) {
                    Integer numRed = ((JobDimension) plan).getNumReducersHint();
                    if (numRed != null && numRed > 0) {
                        if (log.isEnabled(Level.DEBUG))
                            log.debug("Setting number of reducers: " + numRed);
                        return numRed;
                    }
                }

                // Without system info this returns -1 rather than a reducer count.
                return (sysInfo != null ? sysInfo.getReduceCapacity() : -1);
            }

        };
        grpJob.setExecutionPlan(plan);
        if (plan instanceof TextAnalyticsPlan) {
            try {
                TextAnalyticsPlan dp = (TextAnalyticsPlan) plan;
                Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);

                // Grouped data goes to <temp>/grouping/data.asbf, and its data model goes to
                // data.xml in the same folder.
                this.groupingDataPath = fullTempLocation
                        .appendPart("grouping")
                        .appendPart("data.asbf");

                this.groupingDataModelPath = fullTempLocation
                        .appendPart("grouping")
                        .appendPart("data.xml");

                final JobProperties jobProps = grpJob.getProperties();

                // Mappers find the component-link and normalized non-ling outputs through these
                // four properties.
                handleSharedData(jobProps, projectPath, componentLinkInput.getDataPath(),
                        componentLinkInput.getDataModelPath(), extractionInput.getNormalizedNonLingsPath(),
                        extractionInput.getNormalizedNonLingsDMPath());
                handleInputData(setting, projectPath, grpJob);

                final JobRunner jobRunner = ServiceRegistrar.get().getService(MapReduceSelector.class)
                        .selectMapReduce(setting, grpJob);

                JobHelpers.setMapReduceProperties(jobProps, setting, executionId);

                // Must follow the assignments above, because updateOutput writes to
                // groupingDataPath and groupingDataModelPath.
                handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, execution, jobProps);

                PathService ps = ServiceRegistrar.get().getService(PathService.class);

                // The job's own output folder, <temp>/job, is separate from the grouping data
                // folder. notifyJobMessages reads messages from it afterwards.
                Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId)
                        .appendPart("job");

                if (log.isEnabled(Level.DEBUG)) {
                    log.debug("Prepare job output at: " + outputPath.toString());
                }
                grpJob.setOutputPath(outputPath.asString());

                grpJob.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));
                long jobStartTimestamp = System.currentTimeMillis();
                // Records the launch time as epoch milliseconds in string form.
                jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));
                if (log.isEnabled(Level.INFO)) {
                    log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
                }
                // lets the caller interrupt the job on cancel
                cancelCallback.apply(new Cancelable() {
                    @Override
                    public void cancel() {
                        jobRunner.cancel(grpJob);
                    }
                });

                try {
                    jobRunner.run(grpJob, tracker, null);
                } finally {
                    JobHelpers.notifyJobMessages(grpJob.getOutputPath(), tracker);
                }
                if (log.isEnabled(Level.INFO)) {
                    log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
                }

                // The record channel name is appended to the data path inside GroupingOutput.
                return new GroupingOutput(groupingDataPath, groupingDataModelPath, "LeadTermRecord");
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
     * Copies each shared path into a string property. A null path throws NullPointerException when
     * asString is called on it.
     */
    private void handleSharedData(JobProperties jobProps, Path projectPath, Path componentLinkDataPath,
            Path componentLinkDataModelPath, Path normalizedNonLingsDataPath, Path normalizedNonLingsDataModelPath) {
        jobProps.put("COMPONENTLINK_MAPPER_SHARED_DATA_PATH", componentLinkDataPath.asString());
        jobProps.put("COMPONENTLINK_MAPPER_SHARED_DATAMODEL_PATH", componentLinkDataModelPath.asString());
        jobProps.put("NORMALIZED_NONLING_MAPPER_SHARED_DATA_PATH", normalizedNonLingsDataPath.asString());
        jobProps.put("NORMALIZED_NONLING_MAPPER_SHARED_DATAMODEL_PATH", normalizedNonLingsDataModelPath.asString());
    }

    /**
     * Resolves the extraction's concepts path against the project path. It adds that path as job
     * input only when the file exists; otherwise the job gets no input from here.
     */
    private void handleInputData(ShellContext setting, Path projectPath, TAGroupingJob grpJob) {

        Path conceptsPath = projectPath.concat(extractionInput.getConceptsPath());
        FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
        if (fs.exists(conceptsPath)) {
            // concepts are read with the delimited parser
            Properties props = new Properties();

            Properties parser = new Properties();
            // The parser is named by class, nested under the "parser" key of the location
            // properties.
            parser.setProperty("class", "com.qualara.ae.delimitedparser.DelimitedParser");

            props.put("parser", parser);
            FileLocInfo locInfo = new FileLocInfo(conceptsPath, null, props);
            // withUser returns a new location, so the result is assigned back.
            locInfo = locInfo.withUser(setting.getExecutionInfo().getUser());

            // A single file location can flatten into several input locations, and all of them are
            // added.
            Collection<LocInfo> ins = locInfo.flatten();
            grpJob.addInputLocations(ins);
        }
    }

    /**
     * Builds the mapper stream from the plan's grouping map stream. Builds the reducer stream from
     * the grouping reduce stream plus the rewired post-execution output. Writes both, their names
     * and the reducer input data model into jobProps. build ignores the returned mapper plan.
     */
    private ExecutionStream handleAFStreams(ShellContext setting, AslRuntime aslRuntime,
            FileSystemProvider fs, Path projectPath, String executionId, final DirectorCode execution,
            final JobProperties jobProps) {
        final TextAnalyticsPlan execPlan = (TextAnalyticsPlan) execution.getExecutionPlan();

        ExecutionStream mapStream = execPlan.getGroupingMapStream();
        // Starts with no components but takes the execution's input locations through an instance
        // initializer.
        LocalExecution mapperExecution = new LocalExecution(new ComponentCode[0]) {
            {
                this.inputLocations = execution.getInputLocations();
            }
        };

        // A null map stream leaves the mapper execution empty.
        if (mapStream != null) {
            for (StreamComponent c : mapStream.getComponents()) {
                // Each component is copied with a prefixed id, so "tok" becomes
                // "mapper-stream-tok".
                ComponentCode code = new ComponentCode(new StreamComponent(c) {
                    {
                        id = "mapper-stream-" + id;
                    }
                });
                mapperExecution.add(code);
            }
        }
        ExecutionStream mapperPlan = mapperExecution.toExecutionStream();

        ExecutionStream reducerPlan = execPlan.getGroupingReduceStream();
        LocalExecution reducerStream = new LocalExecution(reducerPlan);


        shell.computeOutputLocations(execution.getPostExecution(), jobProps);

        // Only the rewritten execution is used here; the original write component returned with it
        // is not.
        Tuple2<LocalExecution, StreamComponent> updateOutput = updateOutput(execution.getPostExecution(), groupingDataPath,
                groupingDataModelPath);
        LocalExecution postExec = updateOutput._1();

        // Joins the rewritten post-execution to the reducer stream. The resulting augmented stream
        // becomes the reducer's execution.
        DirectorShellBase.OutMeta locs = shell.computeOutput(postExec, reducerStream,
                "output.formatter.stream", jobProps, false);

        PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);

        String name = mapperPlan.getName();
        if (name != null) {
            jobProps.put("mapper.execution.name", name);
        }


        ExecutionInfo info = setting.getExecutionInfo();
        // The reducer's input model is what the mapper execution outputs, given the setting's
        // input data model. It is written only when one can be computed.
        DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(
                mapperExecution, info.getUser(), info.getContextPath(), setting.getInputDataModel(), aslRuntime);

        if (reducerInputDataModel != null) {
            PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer",
                    jobProps, setting.getExecutionInfo().getContextPath(), executionId, fs);
        }
        PropertyUtils.writeFileExecutionStream(locs.getAugmentedStream().toExecutionStream(), "execution.xml.reducer",
                jobProps, projectPath, executionId, fs);

        String reducerName = reducerPlan.getName();
        if (reducerName != null) {
            jobProps.put("reducer.execution.name", reducerName);
        }
        return mapperPlan;

    }

    /**
     * Copies the execution, clears the copy's members and re-adds them in order. Each
     * OutputDataComponent is replaced by a "datawrite" component that writes ASBF data to dataPath
     * and the model to dataModelPath. Also returns the original component of the last one
     * replaced, or null when there is none.
     */
    private Tuple2<LocalExecution, StreamComponent> updateOutput(LocalExecution execution, Path dataPath, Path dataModelPath) {
        LocalExecution res = new LocalExecution(execution);
        StreamComponent writeComponent = null;
        res.getMembers().clear();
        for (Code o : execution.getMembers()) {
            if (o instanceof OutputDataComponent) {
                writeComponent = ((OutputDataComponent) o).getComponent();
                o = new OutputDataComponent(new StreamComponent() {
                    {
                        componentId = "datawrite";
                        moduleId = "datawrite";
                        Parameter clasParam = new Parameter("class", new StringParamValue(
                                ServiceRegistrar.get().getService(IODataService.class).createWriter("asbf").getClass().getName()));
                        // The writer gets an empty config struct.
                        Parameter configParam = new Parameter("config", new StructParamValue(new Parameter[] {}));
                        Parameter writerParam = new Parameter("writer", new StructParamValue(new Parameter[] { clasParam, configParam }));
                        this.parameters = new Parameters(new Parameter[] {
                                Parameter.makeStringParam("dataDestination",
                                        dataPath.asUri()),
                                Parameter.makeStringParam("dataModelDestination",
                                        dataModelPath.asUri()),
                                writerParam });
                    }
                });
            }
            res.add(o);
        }
        return new Tuple2<>(res, writeComponent);
    }

}
