/*
 * Builds and runs a text-analytics extraction map-reduce job from a shell context and returns
 * where its outputs are placed. build accepts only a TextAnalyticsPlan, then fills the job's
 * properties in a fixed order: shared data files, exported container locations, the input data
 * model, input locations and a random seed. It then selects a job runner, writes the mapper and
 * reducer execution streams, publishes six output paths under ta.* keys and loads resources. The
 * constructor's callback receives a Cancelable just before the job runs, and any failure inside
 * setup or the run is logged and rethrown as a LocException.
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ExtractionJobBuilder {

    private static final Logger log = Logger.getLogger(ExtractionJobBuilder.class);
    /**
     * Callback handed a Cancelable once per build, right before jobRunner.run, so outside code can
     * stop the running job through jobRunner.cancel.
     */
    private Function1Unit<Cancelable> f;

    public ExtractionJobBuilder(Function1Unit<Cancelable> f) {
        this.f = f;
    }

    /**
     * The execution must be a DirectorCode; that cast happens outside the try, so a mismatch
     * escapes as a ClassCastException rather than a LocException. The "-xtr" suffix gives this job
     * its own id for all temp paths, e.g. "run42" becomes "run42-xtr".
     */
    public ExtractionOutput build(final ShellContext setting, final FileSystemProvider fs, AslRuntime aslRuntime, final ExecutionTracker tracker) {
        final Path projectPath = setting.getExecutionInfo().getContextPath();
        final String executionId = setting.getExecutionInfo().getExecutionId() + "-xtr";
        final DirectorCode execution = (DirectorCode) (Object) setting.getExecution();
        ExecutionPlan plan = execution.getExecutionPlan();
        final TAExtractionJob xtrJob = new TAExtractionJob(setting.getExecutionInfo().getUser(), tracker, false) {

            // Reducer count is chosen in this order: a MapReduceExecutionPlan with no reduce
            // stream gives 0 (map-only), even if a hint exists; otherwise a positive JobDimension
            // hint is used as is, e.g. 4 gives 4; a null or 0 hint falls through to the cluster's
            // reduce capacity, or -1 when sysInfo is null.
            @Override
            public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
                //Reduce phase is optional
                if (plan instanceof MapReduceExecutionPlan) {
                    MapReduceExecutionPlan mrep = (MapReduceExecutionPlan) plan;
                    if (mrep.getReduceStream() == null) {
                        if (ExtractionJobBuilder.log.isEnabledFor(Level.DEBUG)) {
                            ExtractionJobBuilder.log.debug("The map-reduce job will not use a reduce phase.");
                        }
                        return 0;
                    }
                }
                if (plan instanceof JobDimension) {
                    Integer numRed = ((JobDimension) plan).getNumReducersHint();
                    if (numRed != null && numRed > 0) {
                        if (ExtractionJobBuilder.log.isEnabledFor(Level.DEBUG)) {
                            ExtractionJobBuilder.log.debug("Setting number of reducers: " + numRed);
                        }
                        return numRed;
                    }
                }
                int nbreducer = (sysInfo != null) ? sysInfo.getReduceCapacity() : -1;
                if (ExtractionJobBuilder.log.isEnabledFor(Level.DEBUG)) {
                    ExtractionJobBuilder.log.debug("Setting number of reducers (sysInfo): " + nbreducer);
                }
                return nbreducer;
            }
        };
        xtrJob.setExecutionPlan(plan);
        // Any other plan type fails with TA_INVALID_EXECUTION_PLAN before any folder, file or
        // property is written.
        if (plan instanceof TextAnalyticsPlan) {
            final TextAnalyticsPlan dp = (TextAnalyticsPlan) plan;
            final JobRunner jobRunner;
            try {
                // Shared data goes into a subfolder of this per-execution temp location, named by
                // the execution's temp location name; the job output folder below uses the same
                // base.
                final Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);
                final JobProperties jobProps = xtrJob.getProperties();

                // These handlers only fill jobProps and the file system; they run before runner
                // selection and before JobHelpers.setMapReduceProperties, and handleSharedData
                // also creates the shared-data folder even when there is nothing to share.
                handleSharedData(fs, dp, fullTempLocation.appendPart(execution.getTempLocationName()), jobProps);
                handleContainers(execution, jobProps);
                handleInputDataModel(setting, fs, projectPath, executionId, jobProps);
                handleInputData(xtrJob, execution);
                handleRandomSeed(setting, jobProps);

                // The runner comes from the service registry and depends on both the setting and
                // the job; it is final so the Cancelable below can capture it.
                jobRunner = ((MapReduceSelector)
                        ServiceRegistrar.get().getService(MapReduceSelector.class)).selectMapReduce(
                        setting, xtrJob);

                JobHelpers.setMapReduceProperties(jobProps, setting, executionId);

                // The returned mapper stream is needed later only to look up the resources zip
                // location.
                final ExecutionStream mapperPlan = handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, execution, jobProps);


                // All six outputs live in the project temp data location for the suffixed
                // execution id, resolved against the project path; they are computed here, passed
                // to the job under ta.* keys and returned in ExtractionOutput unchanged.
                PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
                Path conceptsPath = projectPath.concat(
                        ps.getProjectTempDataLocation(executionId).appendPart("concepts.asbf"));
                Path conceptsDMPath = projectPath.concat(
                        ps.getProjectTempDataLocation(executionId).appendPart("concepts.datamodel"));
                Path wordsPath = projectPath.concat(
                        ps.getProjectTempDataLocation(executionId).appendPart("words.csv"));
                Path wordsDMPath = projectPath.concat(
                        ps.getProjectTempDataLocation(executionId).appendPart("words.datamodel"));
                Path normalizedNonLingsPath = projectPath.concat(
                        ps.getProjectTempDataLocation(executionId).appendPart("nonlingnormalized.csv"));
                Path normalizedNonLingsDMPath = projectPath.concat(
                        ps.getProjectTempDataLocation(executionId).appendPart("nonlingnormalized.datamodel"));


                jobProps.put("ta.concepts.path", conceptsPath.asString());
                jobProps.put("ta.concepts.datamodel.path", conceptsDMPath.asString());
                jobProps.put("ta.words.path", wordsPath.asString());
                jobProps.put("ta.words.datamodel.path", wordsDMPath.asString());
                jobProps.put("ta.nonlingnormalized.path", normalizedNonLingsPath.asString());
                jobProps.put("ta.nonlingnormalized.datamodel.path", normalizedNonLingsDMPath.asString());

                if (log.isEnabledFor(Level.INFO)) {
                    log.info("TA concepts path " + conceptsPath);
                }
                if (log.isEnabledFor(Level.INFO)) {
                    log.info("TA concepts data model path " + conceptsDMPath);
                }
                if (log.isEnabledFor(Level.INFO)) {
                    log.info("TA words path " + wordsPath);
                }
                if (log.isEnabledFor(Level.INFO)) {
                    log.info("TA words data model path " + wordsDMPath);
                }

                if (log.isEnabledFor(Level.INFO)) {
                    log.info("TA nonlingnormalized path " + normalizedNonLingsPath);
                }
                if (log.isEnabledFor(Level.INFO)) {
                    log.info("TA nonlingnormalized data model path " + normalizedNonLingsDMPath);
                }

                // makeFullTempLocation is called again with the same arguments, so "job" sits
                // beside the shared-data subfolder under the same base.
                final Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId).appendPart("job");
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Prepare job output at: " + outputPath.toString());
                }

                xtrJob.setOutputPath(outputPath.asString());

                // May be null when no mapper component carries a tadsReadyZipHdfsLocation
                // parameter; it is passed to setResources as is.
                String zipLocation = getTadsReadyZipHdfsLocation(mapperPlan);
                xtrJob.setResources(zipLocation, AnalyticExecutionHelpers
                        .loadResources(jobProps, null));

                // One timestamp serves both as the jobstarter.timestamp property (as a decimal
                // string) and as the start point for the duration logged after the run.
                long jobStartTimestamp = System.currentTimeMillis();
                jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));

                if (log.isEnabledFor(Level.INFO)) {
                    log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
                }

                // Registered before run so cancel can be called while run is still in progress; it
                // cancels this exact job through the selected runner.
                f.apply(new Cancelable() {
                    public void cancel() {
                        jobRunner.cancel(xtrJob);
                    }
                });

                // The finally block forwards job messages from the output path to the tracker even
                // when run throws; that exception then reaches the catch below.
                try {
                    jobRunner.run(xtrJob, tracker, null);
                } finally {
                    JobHelpers.notifyJobMessages(xtrJob.getOutputPath(), tracker);
                }
                if (log.isEnabledFor(Level.INFO)) {
                    log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
                }
                // Returned only after run completes without throwing.
                return new ExtractionOutput(conceptsPath, conceptsDMPath, wordsPath, wordsDMPath, normalizedNonLingsPath, normalizedNonLingsDMPath);

            } catch (Exception e) {
                // Every exception from setup or the run, including a ClassCastException from
                // handleAFStreams, is logged and wrapped as TA_EXECUTION_FAILED with the original
                // as cause.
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
     * Scans components in stream order and returns the first matching parameter's value cast to
     * String; null when none has it.
     */
    private String getTadsReadyZipHdfsLocation(ExecutionStream exec) {
        for (StreamComponent sc : exec.getComponents()) {
            Parameter tadsReadyZipHdfsLocation = sc.getParameters().getParameter("tadsReadyZipHdfsLocation");
            if (tadsReadyZipHdfsLocation != null) {
                return (String) tadsReadyZipHdfsLocation.getValueAs(StringParamValue.class).getValue();
            }
        }
        return null;
    }

    /**
     * Assembles the mapper stream from the pre-execution code minus InputDataComponents plus
     * renamed map-stream components, writes it and the optional reducer stream into jobProps, and
     * records the mapper's output data model as the reducers' input model. The plan must be a
     * MapReduceExecutionPlan or the cast fails.
     */
    private ExecutionStream handleAFStreams(ShellContext setting, AslRuntime aslRuntime, FileSystemProvider fs, Path projectPath, String executionId,
                                            DirectorCode execution, JobProperties jobProps) {
        // the plan, used later to extract the reducer stream
        MapReduceExecutionPlan execPlan = (MapReduceExecutionPlan) execution.getExecutionPlan();

        // get the map part of the jobPlan and embed into a LocalExecution
        ExecutionStream mapStream = execPlan.getMapStream();

        // The instance initializer copies the execution's input locations so the output data model
        // computed from this execution sees the same inputs.
        LocalExecution mapperExecution = new LocalExecution() {
            {
                inputLocations = execution.getInputLocations();
            }
        };

        // Input components are dropped here; the job receives its input through handleInputData
        // instead.
        for (Code code : execution.getPreExecution().getMembers()) {
            // filter out any InputDataComponent
            if (!(code instanceof InputDataComponent)) {
                mapperExecution.add(code);
            }
        }

        if (mapStream != null) {
            for (StreamComponent c : mapStream.getComponents()) {
                // annotate mapper stream components with a unique id
                ComponentCode code = new ComponentCode(new StreamComponent(c) {
                    {
                        // The prefix is set on a new StreamComponent built from c, e.g. "tokenize"
                        // becomes "mapper-stream-tokenize"; c's own id field is not assigned here.
                        id = "mapper-stream-" + id;
                    }
                });
                mapperExecution.add(code);
            }
        }

        ExecutionStream mapperPlan = mapperExecution.toExecutionStream();

        // get the reduce part of the jobPlan
        ExecutionStream reducerPlan = execPlan.getReduceStream();

        // Stored under the execution.xml.mapper key; the execution name is recorded only when it
        // is non-null.
        PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);
        String name = mapperPlan.getName();
        if (name != null)
            jobProps.put("mapper.execution.name", name);

        /* what the mappers will output
         * becomes the data model input of the reducers
         */
        ExecutionInfo info = setting.getExecutionInfo();
        // Derived from the mapper execution and the setting's input data model; when it is null no
        // reducer input model key is written.
        DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(), info.getContextPath(), setting.getInputDataModel(), aslRuntime);
        if (reducerInputDataModel != null)
            PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer", jobProps,
                    setting.getExecutionInfo().getContextPath(), executionId, fs);

        // A map-only plan has no reducer stream, so no reducer keys are written, matching
        // getNumberOfReducers returning 0 in that case.
        if (reducerPlan != null) {
            PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer", jobProps, projectPath, executionId, fs);
            String name1 = reducerPlan.getName();
            if (name1 != null)
                jobProps.put("reducer.execution.name", name1);
        }
        return mapperPlan;
    }

    /**
     * The seed value comes from a RandomSeeder built on the context seed and is stored under
     * random.seed.
     */
    private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {
        RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
        jobProps.put("random.seed", rnd.nextIntSeed());
    }

    /**
     * Input locations come straight from the director execution, the same collection given to the
     * mapper LocalExecution.
     */
    private void handleInputData(TAExtractionJob xtrJob, DirectorCode execution) {
        Collection<LocInfo> inputData = execution.getInputLocations();
        xtrJob.addInputLocations(inputData);
    }

    /**
     * The input data model is optional; when it is null nothing is written and no input.data.model
     * key is set.
     */
    private void handleInputDataModel(ShellContext setting, FileSystemProvider fs, Path projectPath, String executionId, JobProperties jobProps) {
        DataModel idm = setting.getInputDataModel();
        if (idm != null) {
            PropertyUtils.writeFileDataModel(idm, "input.data.model", jobProps, projectPath, executionId, fs);
        }
    }

    /**
     * Only containers flagged for export are published, each as its name mapped to its location
     * string.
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
     * Handle mapper/reducer shared data.
     *
     * @param fs             FileSystemProvider
     * @param dp             the plan, if the plan shares mapper/reducer data.
     * @param sharedDataPath the path to create, and place shared data under.
     * @param jobProps       a place to write location info.
     */
    private void handleSharedData(FileSystemProvider fs, TextAnalyticsPlan dp, Path sharedDataPath,
                                  JobProperties jobProps) {
        // The folder is created before checking for shared data, so it exists even when neither
        // kind is supplied.
        fs.createFolder(sharedDataPath, true);

        // The share name is used both as the file name under the folder and as a property value,
        // and the stream's contents are written to that file.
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

        // If the reducer share name equals the mapper one, both path keys point to the same file
        // and the reducer data is written last.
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
