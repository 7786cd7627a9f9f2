/*
 * Runs the text-link links step as one map-reduce job and reports where its links data and data
 * model are written. build accepts only a CategoryBuilderPlan. It fills the job properties with
 * shared data, exported containers, the input data model, the input location, a random seed and
 * runner settings. It then turns the plan's map and reduce streams into mapper and reducer
 * executions, and redirects their final output to tllink/data.asbf and tllink/data.xml under the
 * execution's temp folder. The builder's fields carry those two paths from build into
 * handleAFStreams, so build sets them first. The job runs synchronously, and a Cancelable is
 * handed to the caller beforehand so the caller can stop the run.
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builder class for Text-Links job executions
 */
public class TLLinksJobBuilder {
  private final static Logger log = LogManager.getLogger(TLLinksJobBuilder.class);

  /**
   * Source of the input data path and data model path; build resolves both against the project
   * path.
   */
  private TLLinksMRInput tlLinkInput;

  /**
   * Computes the output locations and the formatter output stream for the post-execution in
   * handleAFStreams.
   */
  private DirectorShellBase shell;
  /**
   * Receives a Cancelable just before the job starts; calling its cancel asks the job runner to
   * cancel this job.
   */
  private Function1Unit<Cancelable> f;
  /**
   * Set in build before handleAFStreams reads it; this is the asbf file that the rewritten output
   * component writes and that build returns.
   */
  private Path tlLinkDataPath;
  /**
   * Set together with tlLinkDataPath; this is where the written data model goes.
   */
  private Path tlLinkDataModelPath;
  /**
   * Holds the component of the last OutputDataComponent replaced by updateOutput, or null when
   * there was none.
   */
  private StreamComponent writeComponent;

  public TLLinksJobBuilder(TLLinksMRInput tlLinkInput, DirectorShellBase shell, Function1Unit<Cancelable> f) {
    this.tlLinkInput = tlLinkInput;
    this.shell = shell;
    this.f = f;
  }

  /**
   * Builds and executes the Job with the provided arguments
   * 
   * @param setting Current director settings
   * @param fs Filesystem provider
   * @param aslRuntime Runtime which executes Asl
   * @param tracker Execution tracker
   * @return paths of the produced links data and its data model
   */
  public TLLinksOutput build(ShellContext setting, FileSystemProvider fs, AslRuntime aslRuntime, ExecutionTracker tracker) {
    final Path projectPath = setting.getExecutionInfo().getContextPath();
    // Suffixing the execution id gives this job its own temp location name, e.g. id "exec42"
    // becomes "exec42-tllink".
    final String executionId = setting.getExecutionInfo().getExecutionId() + "-tllink";
    final DirectorCode execution = setting.getExecution();
    final ExecutionPlan plan = execution.getExecutionPlan();
    TATLLinkJob tlLinkJob = new TATLLinkJob(setting.getExecutionInfo().getUser(), tracker, false) {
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
          if (numRed != null && numRed > 0) {
            if (log.isEnabled(Level.DEBUG)) {
              log.debug("Setting number of reducers: " + numRed);
            }
            return numRed;
          }
        }
        return sysInfo != null
                ? sysInfo.getReduceCapacity()
                : -1;
      }
    };
    tlLinkJob.setExecutionPlan(plan);
    // Only a CategoryBuilderPlan supplies the text-link map and reduce streams used below. Any
    // other plan type fails with TA_INVALID_EXECUTION_PLAN before any job setup.
    if (plan instanceof CategoryBuilderPlan) {
      try {
        CategoryBuilderPlan dp = (CategoryBuilderPlan)plan;
        // Both output files go under tllink in this temp folder. These fields are set here because
        // handleAFStreams reads them when it redirects the output.
        final Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(projectPath, executionId);
        tlLinkDataPath = fullTempLocation.appendPart("tllink").appendPart("data.asbf");
        tlLinkDataModelPath = fullTempLocation.appendPart("tllink").appendPart("data.xml");
        final JobProperties jobProps = tlLinkJob.getProperties();
        // Shared data files are placed in a subfolder named by the execution's temp location name.
        handleSharedData(fs, dp, fullTempLocation.appendPart(execution.getTempLocationName()), jobProps);
        handleContainers(execution, jobProps);
        // The input data model path is stored resolved against the project path.
        jobProps.put("input.data.model", projectPath.concat(tlLinkInput.getDataModelPath()).asString());
        handleInputData(projectPath, tlLinkJob);

        handleRandomSeed(setting, jobProps);

        final MapReduceSelector selector = ServiceRegistrar.get().getService(MapReduceSelector.class);
        // The selected runner is used both to run the job and to cancel it.
        final JobRunner jobRunner = selector.selectMapReduce(setting, tlLinkJob);

        JobHelpers.setMapReduceProperties(jobProps, setting, executionId);

        // Transform asl stream into mapper & reducer streams
        handleAFStreams(setting, aslRuntime, fs, projectPath, executionId, execution, jobProps);

        PathService ps = ServiceRegistrar.get().getService(PathService.class);
        
        if (log.isEnabled(Level.DEBUG)) {
          log.debug("TA TextLink Links path " + tlLinkDataPath);
        }
        
        if (log.isEnabled(Level.DEBUG)) {
          log.debug("TA TextLink Links data model path " + tlLinkDataModelPath);
        }
        
        
        // Job output goes to a "job" folder beside the tllink folder, under the temp location
        // built from the same project path and execution id.
        Path outputPath = OrchestratorUtils.makeFullTempLocation(projectPath, executionId).appendPart("job");
        if (log.isEnabled(Level.DEBUG)) {
          log.debug("Prepare job output at: " + outputPath.toString());
        }
        tlLinkJob.setOutputPath(outputPath.asString());

        // In director/MR mode, we add the resources which the Mapper(s) and Reducer(s) need to load
        tlLinkJob.setResources(AnalyticExecutionHelpers.loadResources(jobProps, null));

        final long jobStartTimestamp = System.currentTimeMillis();
        // The start time is recorded in the job properties and reused below to log the elapsed
        // time.
        jobProps.put("jobstarter.timestamp", String.valueOf(jobStartTimestamp));

        if (log.isEnabled(Level.INFO)) {
          log.info("Launching job at: " + new Date(jobStartTimestamp).toString());
        }

        // Hand over the cancelable which is used in case the execution is canceled
        f.apply(new Cancelable() {
          @Override
          public void cancel() {
            jobRunner.cancel(tlLinkJob);
          }
        });
        // The Cancelable is handed over before run, so cancellation can reach a job that is
        // already running. The finally block reports job messages from the output path whether the
        // run succeeds or throws.
        try {
          jobRunner.run(tlLinkJob, tracker, null);
        }
        finally {
          JobHelpers.notifyJobMessages(tlLinkJob.getOutputPath(), tracker);
        }

        if (log.isEnabled(Level.INFO)) {
          log.info("Job executed in: " + (System.currentTimeMillis() - jobStartTimestamp) + " ms");
        }
        return new TLLinksOutput(tlLinkDataPath,tlLinkDataModelPath);
      } catch(Exception e) {
        // Any failure during setup or the run is logged and rethrown wrapped as
        // TA_EXECUTION_FAILED, including a LocException thrown inside the try.
        if(log.isEnabled(Level.ERROR)) {
          log.error("ERROR on hadoop job", e);
        }
        throw new LocException(TAMessages.TA_EXECUTION_FAILED, e);
      }
    } else {
      throw new LocException(TAMessages.TA_INVALID_EXECUTION_PLAN);
    }
  }

  /**
   * Builds the mapper and reducer executions and records them in jobProps under
   * execution.xml.mapper and execution.xml.reducer, with their names when these are non-null. The
   * mapper runs the pre-execution members except input components, followed by the plan's map
   * stream. The reducer runs the plan's reduce stream, and its output goes through the datawrite
   * component from updateOutput. Expects tlLinkDataPath and tlLinkDataModelPath to be set. Returns
   * the mapper stream.
   */
  private ExecutionStream handleAFStreams(ShellContext setting, AslRuntime aslRuntime, FileSystemProvider fs, Path projectPath, String executionId, DirectorCode execution, JobProperties jobProps) {
    CategoryBuilderPlan execPlan = (CategoryBuilderPlan) execution.getExecutionPlan();
    final ExecutionStream mapStream = execPlan.getTextLinkLinksMapStream();
    // The mapper execution starts with no components and takes over the execution's input
    // locations in its initializer.
    final LocalExecution mapperExecution = new LocalExecution(new ComponentCode[0]) {
      {
        inputLocations = execution.getInputLocations();
      }
    };

    // Clone the members of the preexecution but not the input members
    for (Code code : execution.getPreExecution().getMembers()) {
      // Input components are skipped; every other pre-execution member is added in its original
      // order.
      if (!(code instanceof InputDataComponent)) {
        mapperExecution.add(code);
      }
    }

    if (mapStream != null) {
      // Prefix the component IDs
      for (StreamComponent c : mapStream.getComponents()) {
        // Each copied component gets a prefixed id, e.g. "tokenize" becomes
        // "mapper-stream-tokenize".
        final ComponentCode code = new ComponentCode(new StreamComponent(c) {
          {
            id = "mapper-stream-" + id;
          }
        });
        mapperExecution.add(code);
      }
    }
    
    // Set up mapper execution plan
    final ExecutionStream mapperPlan = mapperExecution.toExecutionStream();

    // Grab the reducer execution and output it
    final ExecutionStream reducerPlan = execPlan.getTextLinkLinksReduceStream();
    
    final LocalExecution reducerStream = new LocalExecution(reducerPlan);

    // Compute output locations and redirect the output to the links data paths
    shell.computeOutputLocations(execution.getPostExecution(), jobProps);
    // Runs after computeOutputLocations on the post-execution; the rewritten post-execution it
    // returns is what computeOutput combines with the reducer stream.
    Tuple2<LocalExecution, StreamComponent> updateOutput = 
            updateOutput(execution.getPostExecution(), tlLinkDataPath,tlLinkDataModelPath);
    LocalExecution postExec = updateOutput._1();
    writeComponent = updateOutput._2();
    shell.computeOutput(postExec, reducerStream, "output.formatter.stream", jobProps, false);

    // Write the execution plan to properties
    PropertyUtils.writeFileExecutionStream(mapperPlan, "execution.xml.mapper", jobProps, projectPath, executionId, fs);
    final String name = mapperPlan.getName();
    if (name != null) {
      jobProps.put("mapper.execution.name", name);
    }

    // calculate input model and put it into properties
    final ExecutionInfo info = setting.getExecutionInfo();
    // The reducer's input data model is the output model of the mapper execution, derived from the
    // setting's input data model. Nothing is written when no model results.
    DataModel reducerInputDataModel = OrchestratorUtils.getOutputDataModel(mapperExecution, info.getUser(), info.getContextPath(),setting.getInputDataModel(), aslRuntime);
    if (reducerInputDataModel != null) {
      PropertyUtils.writeFileDataModel(reducerInputDataModel, "input.data.model.reducer", jobProps, setting.getExecutionInfo().getContextPath(), executionId, fs);
    }

    // Write the reducer plan out to properties
    PropertyUtils.writeFileExecutionStream(reducerPlan, "execution.xml.reducer", jobProps, projectPath, executionId, fs);
    final String name1 = reducerPlan.getName();
    if (name1 != null) {
      jobProps.put("reducer.execution.name", name1);
    }
    return mapperPlan;
  }
  
  /**
   * Rebuilds the member list in order, swapping each OutputDataComponent for a datawrite component
   * that writes asbf data to dataPath and the model to dataModelPath; other members are kept as
   * they are. The second value is the original component of the last output replaced, or null if
   * none was found.
   */
  private Tuple2<LocalExecution, StreamComponent>updateOutput(LocalExecution execution, Path dataPath, Path dataModelPath)
  {
    LocalExecution res = new LocalExecution(execution);
    StreamComponent writeComponent = null;
    res.getMembers().clear();
    for (Code o : execution.getMembers())
    {
      if (o instanceof OutputDataComponent)
      {
        writeComponent = ((OutputDataComponent)o).getComponent();
        o = new OutputDataComponent(new StreamComponent(){{
            componentId = "datawrite";
            moduleId = "datawrite";
            // The writer class name comes from the writer that IODataService creates for "asbf";
            // its config is an empty struct.
            Parameter clasParam = new Parameter("class", new StringParamValue(ServiceRegistrar.get().getService(IODataService.class).createWriter("asbf").getClass().getName()));
            Parameter configParam = new Parameter("config", new StructParamValue(new Parameter[0]));
            Parameter writerParam = new Parameter("writer", new StructParamValue(new Parameter[]{clasParam,configParam}));
            parameters = new Parameters(new Parameter[]{Parameter.makeStringParam("dataDestination", dataPath.asUri()),
                    Parameter.makeStringParam("dataModelDestination", dataModelPath.asUri()),
                    writerParam});
          }});
      }
      res.add(o);
    }
    return new Tuple2<>(res, writeComponent);
  }

  private void handleRandomSeed(ShellContext setting, JobProperties jobProps) {
    // One int seed derived from the context seed is passed to the job as random.seed.
    final RandomSeeder rnd = new RandomSeeder(setting.getContextSeed());
    jobProps.put("random.seed", rnd.nextIntSeed());
  }

  /**
   * Adds exactly one input location: the data path resolved against the project path, read with
   * the AsbfParser class named in the nested parser properties.
   */
  private void handleInputData(Path projectPath, TATLLinkJob tllinkJob) {
    Path conceptsPath = projectPath.concat(tlLinkInput.getDataPath());
    Collection<LocInfo> ins = new ArrayList<>();
    Properties props = new Properties();
    Properties parser = new Properties();
    parser.setProperty("class","com.qualara.ae.asbfparser.AsbfParser");
    props.put("parser", parser);
    ins.add(new FileLocInfo(conceptsPath,null,props));
    tllinkJob.addInputLocations(ins);
  }

  /**
   * Writes the setting's input data model to jobProps under input.data.model when there is one.
   */
  private void handleInputDataModel(ShellContext setting, FileSystemProvider fs, Path projectPath, String executionName, JobProperties jobProps) {
    final DataModel idm = setting.getInputDataModel();
    if (idm != null) {
      PropertyUtils.writeFileDataModel(idm, "input.data.model", jobProps, projectPath, executionName, fs);
    }
  }

  /**
   * Only exported output containers reach the job, each as a property keyed by the container name
   * with its location string as the value.
   */
  private void handleContainers(DirectorCode execution, JobProperties jobProps) {
    final Collection<ContainerData> outputContainers = execution.getOutputContainers();
    for (ContainerData containerData : outputContainers) {
      if (containerData.isExport()) {
        jobProps.put(containerData.getName(), containerData.locationAsString());
      }
    }
  }

  /**
   * Creates the shared data folder first. For a plan that supplies mapper shared data, reducer
   * shared data or both, it writes each stream to a file named by its share name and records that
   * name and the full path in jobProps.
   */
  private void handleSharedData(FileSystemProvider fs, CategoryBuilderPlan dp, Path sharedDataPath, JobProperties jobProps) {
    fs.createFolder(sharedDataPath, true);

    if (dp instanceof MapperSharedData) {
      final MapperSharedData shared = ((MapperSharedData) dp);
      Tuple2<String, InputStream> mapperSharedData = shared.getMapperSharedData();
      if (mapperSharedData != null) {
        final String shareName = mapperSharedData._1();
        final Path mapperPath = sharedDataPath.appendPart(shareName);
        jobProps.put("mapper.shared.data.name", shareName);
        jobProps.put("mapper.shared.data.path", mapperPath.asString());
        fs.createFile(mapperSharedData._2(), mapperPath, true);
      }
    }

    if (dp instanceof ReducerSharedData) {
      final ReducerSharedData shared = ((ReducerSharedData) dp);
      Tuple2<String, InputStream> reducerSharedData = shared.getReducerSharedData();
      if (reducerSharedData != null) {
        final String shareName = reducerSharedData._1();
        final Path reducerPath = sharedDataPath.appendPart(shareName);
        jobProps.put("reducer.shared.data.name", shareName);
        jobProps.put("reducer.shared.data.path", reducerPath.asString());
        fs.createFile(reducerSharedData._2(), reducerPath, true);
      }
    }
  }
}
