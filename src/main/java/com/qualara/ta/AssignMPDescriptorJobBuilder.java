/*
 * Configures and runs one map-reduce job from a CategoryBuilderPlan, and returns the paths where
 * its rewritten post-execution writes an asbf data file and an XML data model. build is the entry
 * point: it builds a temp location, then fills the job's JobProperties through the private helpers
 * (shared data files, exported containers, input data and model, random seed, mapper and reducer
 * streams). It then picks a JobRunner, hands a Cancelable to the caller and runs the job. The two
 * data path fields are set in build before handleAFStreams reads them, and handleAFStreams in turn
 * sets writeComponent.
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
import com.qualara.ta.job.assignmpdescriptor.TAAssignMPDescriptorJob;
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

public class AssignMPDescriptorJobBuilder {

    private static final Logger log = LogManager.getLogger(AssignMPDescriptorJobBuilder.class);
	
    /**
     * Supplies the data path and data model path of the job input; both are resolved against the
     * project path of the execution.
     */
    private CategoryBuilderMRInput assignMPDescriptorToTopTermInput;
    private DirectorShellBase shell;
    /**
     * Given a Cancelable just before the job runs, so the caller can stop the running job through
     * the selected JobRunner.
     */
    private Function1Unit<Cancelable> cancelableCallback;
    
    /**
     * Set in build under the temp location's categorybuilder folder; updateOutput points the
     * rewritten output component at these two files.
     */
    private Path assignMPDescriptorToTopTermDataPath;
    private Path assignMPDescriptorToTopTermDataModelPath;

    /**
     * Holds the stream component of the last OutputDataComponent that updateOutput replaced, or
     * null when the post-execution had none.
     */
    private StreamComponent writeComponent;
    
    public AssignMPDescriptorJobBuilder(CategoryBuilderMRInput assignMPDescriptorToTopTermInput,
            DirectorShellBase shell, Function1Unit<Cancelable> cancelableCallback) {

        this.assignMPDescriptorToTopTermInput = assignMPDescriptorToTopTermInput;
        this.shell = shell;
        this.cancelableCallback = cancelableCallback;
    }
    
    /**
     * Returns the asbf and data model paths once the job finishes. A plan that is not a
     * CategoryBuilderPlan raises TA_INVALID_EXECUTION_PLAN without running anything. Any exception
     * inside the try, including a LocException from a helper, is logged and rethrown as
     * TA_EXECUTION_FAILED.
     */
    public CategoryBuilderOutput build(ShellContext setting, FileSystemProvider fs, AslRuntime aslRuntime, final ExecutionTracker tracker) {

        Path projectPath = setting.getExecutionInfo().getContextPath();
        // This suffixed id, not the raw execution id, names every temp location and property file
        // written below.
        String executionId = setting.getExecutionInfo().getExecutionId() + "-categorybuilder";
        // The cast happens outside the try, so a context whose execution is not DirectorCode fails
        // with an unwrapped ClassCastException.
        DirectorCode director = (DirectorCode) setting.getExecution();
        final ExecutionPlan plan = director.getExecutionPlan();
        
        // The anonymous subclass decides the reducer count in order: 0 when a
        // MapReduceExecutionPlan has no reduce stream, then a positive reducer hint from
        // JobDimension, then the cluster's reduce capacity. For example, a hint of 4 gives 4,
        // while a hint of 0 or null falls through to the capacity.
        final TAAssignMPDescriptorJob assignMPDescriptorToTopTermJob = new TAAssignMPDescriptorJob(setting.getExecutionInfo().getUser(), tracker, false) {
            @Override public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
                // if reduce stream is not supplied, use no reducers
                if (plan instanceof MapReduceExecutionPlan) {
                    if (((MapReduceExecutionPlan)plan).getReduceStream() == null) {
                        if (log.isEnabled(org.apache.logging.log4j.Level.DEBUG))
                            log.debug("The map-reduce job will not use a reduce phase.");
                        return 0;
                    }
                }
                
                if (plan instanceof JobDimension) {  
                    Integer numRed = ((JobDimension)plan).getNumReducersHint();    
                    if (numRed != null && numRed > 0) {
                        if (log.isEnabled(org.apache.logging.log4j.Level.DEBUG)) {
                            log.debug("Setting number of reducers: " + numRed);
                        }
                        return numRed;
                    }
                }
                // -1 is returned when no system info is available and no earlier rule applied.
                return (sysInfo != null) ? sysInfo.getReduceCapacity() : -1;
            }
        };

        assignMPDescriptorToTopTermJob.setExecutionPlan(plan);

        if (plan instanceof CategoryBuilderPlan) {
            try {
                final CategoryBuilderPlan dp = (CategoryBuilderPlan) plan;

                // temporary file locations
                Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);

                // generated job output
                assignMPDescriptorToTopTermDataPath = fullTempLocation.appendPart("categorybuilder").appendPart("data.asbf");
                // Both output files share one categorybuilder subfolder. These fields must be set
                // before handleAFStreams runs, because updateOutput is called with them.
                assignMPDescriptorToTopTermDataModelPath = fullTempLocation.appendPart("categorybuilder").appendPart("data.xml");

                final JobProperties jobProps = assignMPDescriptorToTopTermJob.getProperties();

                // Shared data is written under a folder named after the director's temp location
                // name, inside this execution's temp location.
                handleSharedData(fs, dp, fullTempLocation.appendPart(director.getTempLocationName()), jobProps);

                handleContainers(director, jobProps);

                // Stored as a path string, unlike the stream data models that PropertyUtils writes
                // to files.
                jobProps.put("input.data.model", projectPath.concat(assignMPDescriptorToTopTermInput.getDataModelPath()).asString());

                handleInputData(projectPath, assignMPDescriptorToTopTermJob);

                handleRandomSeed(setting, jobProps);

                // The runner is chosen before the remaining properties are filled in; those later
                // steps still change the same job's JobProperties object.
                final MapReduceSelector mapReduceSelector = (MapReduceSelector) ServiceRegistrar.get().getService(MapReduceSelector.class);
                final JobRunner jobRunner = mapReduceSelector.selectMapReduce(setting, assignMPDescriptorToTopTermJob);

                JobHelpers.setMapReduceProperties(jobProps, setting, executionId);
                handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, director, jobProps);

                final PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
                
                if (log.isEnabled(org.apache.logging.log4j.Level.DEBUG)) {
                	log.debug("TA Category Builder path "+assignMPDescriptorToTopTermDataPath);
                }
                if (log.isEnabled(org.apache.logging.log4j.Level.DEBUG)) {
                	log.debug("TA Category Builder data model path "+assignMPDescriptorToTopTermDataModelPath);
                }

                // Recomputed from the same temp location, so the job output folder sits beside the
                // categorybuilder folder.
                final Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId).appendPart("job");

                if (log.isEnabled(org.apache.logging.log4j.Level.DEBUG)) {
                	log.debug("Prepare job output at: " + outputPath.toString());
                }
                
                assignMPDescriptorToTopTermJob.setOutputPath(outputPath.asString());

                // Resources are loaded from jobProps only after the stream and map-reduce
                // properties have been written into it.
                assignMPDescriptorToTopTermJob.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));

                final long jobStartTimestamp = System.currentTimeMillis();
                // Stored as epoch milliseconds in string form; the same value is used later to log
                // elapsed time.
                jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));
                
                if (log.isEnabled(org.apache.logging.log4j.Level.INFO)) {
                	log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
                }

                // Registered before run so a cancel request issued while the job runs reaches the
                // JobRunner.
                cancelableCallback.apply(new Cancelable() {
                    @Override public void cancel() {
                        jobRunner.cancel(assignMPDescriptorToTopTermJob);
                    }
                });

                // The finally still reports the job messages to the tracker when run throws; the
                // exception then reaches the catch below and is wrapped.
                try {
                    jobRunner.run(assignMPDescriptorToTopTermJob, tracker, null);
                } finally {
                    JobHelpers.notifyJobMessages(assignMPDescriptorToTopTermJob.getOutputPath(), tracker);
                }

                if (log.isEnabled(org.apache.logging.log4j.Level.INFO)) {
                	log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
                }

                // Returns the files written by the rewritten post-execution, not the job's own
                // output path.
                return new CategoryBuilderOutput(assignMPDescriptorToTopTermDataPath, assignMPDescriptorToTopTermDataModelPath);
            } catch (Exception e) {
            	if (log.isEnabled(org.apache.logging.log4j.Level.ERROR)) {
            		log.error("ERROR on hadoop job", e);
            	}
            	throw new LocException(TAMessages.TA_EXECUTION_FAILED, e);
            }
        } else {
            throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);
        }
    }

    

    /**
     * Builds the mapper execution from the director's pre-execution members, minus input data
     * components, followed by every map-stream component. The reducer stream is taken from the
     * plan, and the post-execution is rewritten to write asbf. Both streams and the reducer's
     * input data model are saved to files referenced from jobProps. It returns the mapper plan,
     * which build does not use.
     */
    private ExecutionStream handleAFStreams(ShellContext setting, AslRuntime aslRuntime, FileSystemProvider fs, Path projectPath,
            String executionId, DirectorCode execution, final JobProperties jobProps) {
        
        CategoryBuilderPlan execPlan = (CategoryBuilderPlan) execution.getExecutionPlan();
        // handle mapper stream
        ExecutionStream mapStream = execPlan.getAssignMPDescriptorToTopTermMapStream();

        // The initializer block copies the director's input locations into the otherwise empty
        // mapper execution.
        LocalExecution mapperExecution = new LocalExecution(new ComponentCode[0]) {{
            inputLocations = execution.getInputLocations();
        }};
        for (Code code : execution.getPreExecution().getMembers()) {
            // skip input data components
            if (!(code instanceof InputDataComponent)) {
                mapperExecution.add(code);
            }
        }
        if (mapStream != null) {
            for (StreamComponent c : mapStream.getComponents()) {
                // Each map-stream component is wrapped as a new StreamComponent whose id is
                // prefixed, so an id of tok becomes mapper-stream-tok.
                final ComponentCode code = new ComponentCode(new StreamComponent(c) {{
                    id = "mapper-stream-" + id;
                }});

                mapperExecution.add(code);
            }
        }
        
        ExecutionStream mapperPlan = mapperExecution.toExecutionStream();

        // handle reducer stream
        ExecutionStream reducerPlan = execPlan.getAssignMPDescriptorToTopTermReduceStream();

        LocalExecution reducerStream = new LocalExecution(reducerPlan);

        // Output locations are computed from the director's original post-execution, before
        // updateOutput rewrites it.
        shell.computeOutputLocations(execution.getPostExecution(), jobProps);
        // update post-execution plan of director to write asbf file
        Tuple2<LocalExecution, StreamComponent> updateOutput = updateOutput(execution.getPostExecution(), assignMPDescriptorToTopTermDataPath,
                assignMPDescriptorToTopTermDataModelPath);
        LocalExecution postExec = updateOutput._1();
        writeComponent = updateOutput._2();

        // The output formatter stream is built from the rewritten post-execution together with the
        // reducer stream, under output.formatter.stream.
        shell.computeOutput(postExec, reducerStream, "output.formatter.stream", jobProps, false);
        PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);
        
        String name = mapperPlan.getName();
        // The mapper name is stored only when the stream has one; the reducer name below follows
        // the same rule.
        if (name != null) {
            jobProps.put("mapper.execution.name", name);
        }

        ExecutionInfo info = setting.getExecutionInfo();
        // The reducer's input model is the output model of the mapper execution, derived from the
        // context's input data model. It is written to a file only when this derivation yields a
        // model.
        DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution,
                                                                               info.getUser(),
                                                                               info.getContextPath(),
                                                                               setting.getInputDataModel(),
                                                                               aslRuntime);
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
     * Copies the execution, clears the copy's members and re-adds them in the same order. Each
     * OutputDataComponent is swapped for a datawrite component that writes the data to dataPath
     * and the model to dataModelPath. It returns the copy together with the component last
     * replaced, or null if there was none.
     */
    private Tuple2<LocalExecution, StreamComponent> updateOutput(LocalExecution execution, final Path dataPath, final Path dataModelPath) {
        LocalExecution res = new LocalExecution(execution);
        StreamComponent writeComponent = null;
        res.getMembers().clear();

        for (Code c : execution.getMembers()) {
            if (c instanceof OutputDataComponent) {
                writeComponent = ((OutputDataComponent) c).getComponent();

                OutputDataComponent comp = new OutputDataComponent(new StreamComponent() {{
                    componentId = "datawrite";
                    moduleId = "datawrite";

                    // The writer class name comes from the class of an asbf writer created by
                    // IODataService. It goes into a nested writer struct with an empty config
                    // struct.
                    Parameter clasParam = new Parameter("class", new StringParamValue(((IODataService) ServiceRegistrar.get().getService(IODataService.class)).createWriter("asbf").getClass().getName()));
                    Parameter configParam = new Parameter("config", new StructParamValue());
                    Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));

                    // Both destinations are passed as URI strings built from the given paths.
                    parameters = new Parameters(
                            Parameter.makeStringParam("dataDestination", dataPath.asUri()),
                            Parameter.makeStringParam("dataModelDestination", dataModelPath.asUri()),
                            writerParam);
                }});

                res.add(comp);
            } else {
                res.add(c);
            }
        }

        return new Tuple2<LocalExecution, StreamComponent>(res, writeComponent);
    }
    
    /**
     * Draws one int seed from a RandomSeeder built on the context seed and stores it under
     * random.seed.
     */
    private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {
        RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
        jobProps.put("random.seed", rnd.nextIntSeed());        
    }

    /**
     * Declares a single file input at the project path joined with the input's data path. The
     * parser class is named inside a nested Properties stored under parser.
     */
    private void handleInputData(Path projectPath, TAAssignMPDescriptorJob job) {
        Path conceptsPath = projectPath.concat(assignMPDescriptorToTopTermInput.getDataPath());

        Collection<LocInfo> ins = new ArrayList<LocInfo>();

        Properties props = new Properties();
        Properties parser = new Properties();
        parser.setProperty("class", "com.qualara.ae.asbfparser.AsbfParser");
        props.put("parser", parser);

        ins.add(new FileLocInfo(conceptsPath, null, props));

        job.addInputLocations(ins);
    }

    /**
     * Writes the context's input data model to a file under input.data.model when one exists; with
     * a null model nothing is written.
     */
    private void handleInputDataModel(ShellContext setting, FileSystemProvider fs, Path projectPath, String executionId, JobProperties jobProps) {
        DataModel idm = setting.getInputDataModel();
        if (idm != null) {
            PropertyUtils.writeFileDataModel(idm, "input.data.model", jobProps, projectPath, executionId, fs);
        }
    }

    
    /**
     * Only containers marked for export become properties, each keyed by container name with its
     * location string as the value.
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
     * Creates the shared data folder first. Then, for a plan that is MapperSharedData or
     * ReducerSharedData, it writes each non-null stream to a file named after its share name and
     * records that name and path in jobProps. The mapper and reducer parts are checked
     * independently, so a plan can supply both, either or neither.
     */
    private void handleSharedData(FileSystemProvider fs, CategoryBuilderPlan dp, Path sharedDataPath, JobProperties jobProps) {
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
