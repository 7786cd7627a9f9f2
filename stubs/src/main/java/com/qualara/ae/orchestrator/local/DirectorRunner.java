// Stand-in host's director loop: runs the director of a DirectorCode. It gives the director
// its input containers, a writer (a `datawrite` into the run's output folder) and a context, then asks it for
// plans until it is finished: a named plan goes to the execution shell registered under that name
// (registerShell), a task-parallel plan to TaskParallelRunner, a sort plan to SortRunner; the results of each go
// to postAnalyze. run() returns the last non-null result of postAnalyze.
// One DirectorRunner per run. A run's files go to <project>/output/<run id>; shell runs get the execution ids
// <run id>-1, <run id>-2, ...
package com.qualara.ae.orchestrator.local;

import com.qualara.ae.executionshelldef.ExecutionShell;
import com.qualara.ae.executionshelldef.ExecutionShellRegistrar;
import com.qualara.ae.executionshelldef.ShellRunner;
import com.qualara.ae.executionshelldef.impl.LocalExecutionInfo;
import com.qualara.ae.executionshelldef.impl.LocalExecutionTracker;
import com.qualara.ae.executionshelldef.impl.LocalShellContext;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.qualara.ae.asbfwriter.AsbfWriter;
import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.LocalExecution;
import com.qualara.ae.aslcodegen.OutputDataComponent;
import com.qualara.ae.aslcodegen.struct.ContainerData;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.security.User;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.FileContainer;
import com.qualara.analyticframework.api.container.FileContainerWriter;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.PostAnalysisRecordWriter;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.NamedExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.SortExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class DirectorRunner {

	private static final Logger log = LogManager.getLogger(DirectorRunner.class);

	private final Path contextPath;
	private final User user;
	private final int seed;
	private final String runId = "run-" + UUID.randomUUID().toString().substring(0, 8);
	private final Path outputPath;
	private final AslRuntime aslRuntime = new AslRuntime();
	private final ExecutionContext executionContext;
	private final List<DirectorExecutionResults> results = new ArrayList<DirectorExecutionResults>();
	private int shellRuns;
	private int writers;

	/** contextPath: the absolute project folder. */
	public DirectorRunner(Path contextPath, User user, int seed) {
		this.contextPath = contextPath;
		this.user = user;
		this.seed = seed;
		this.outputPath = contextPath.appendPart("output").appendPart(runId);
		final ContextProperties properties = new ContextProperties();
		properties.put(FileSystemProvider.class.getName(), ServiceRegistrar.get().getService(FileSystemProvider.class));
		executionContext = new ExecutionContext() {
			public int getContextSeed() {
				return DirectorRunner.this.seed;
			}

			public String getExecutionId() {
				return runId;
			}

			public String resolvePath(String path) {
				return DirectorRunner.this.contextPath.concat(new Path(path)).asString();
			}

			public ContextProperties getProperties() {
				return properties;
			}
		};
	}

	public DirectorExecutionResults run(DirectorCode<? extends Parameters> code) throws Exception {
		IterativeExecutionDirector director = init(code);
		while (!director.finished()) {
			ExecutionPlan plan = director.getExecutionPlan();
			log.info("Director run " + runId + ": iteration " + results.size() + ", plan " + plan.getClass().getName());
			DirectorExecutionResults planResults = dispatch(code, plan);
			results.add(director.postAnalyze(planResults));
		}
		for (int i = results.size() - 1; i >= 0; i--)
			if (results.get(i) != null)
				return results.get(i);
		return null;
	}

	/** Hands the director its containers and writer, and initialises it with the code's parameters. */
	public IterativeExecutionDirector init(DirectorCode<? extends Parameters> code) {
		IterativeExecutionDirector director = (IterativeExecutionDirector) code.getDirector();
		addDefaultOutput(code);
		if (director instanceof ContainerConsumerDirector)
			((ContainerConsumerDirector) director).setContainers(containers(code.getInputContainers()));
		if (director instanceof PostAnalysisRecordWriter)
			((PostAnalysisRecordWriter) director).setWriterInfo(writerInfo());
		director.init(code.getParameters(), directorContext());
		return director;
	}

	private DirectorExecutionResults dispatch(DirectorCode<? extends Parameters> code, ExecutionPlan plan) throws Exception {
		if (plan instanceof NamedExecutionPlan) {
			code.setExecutionPlan(plan);
			runShell(((NamedExecutionPlan) plan).getName(), code);
			return new DirectorExecutionResults();
		}
		if (plan instanceof TaskParallelPlan)
			return new TaskParallelRunner(executionContext).run((TaskParallelPlan) plan);
		if (plan instanceof SortExecutionPlan)
			return new SortRunner().run((SortExecutionPlan) plan, results);
		throw new IllegalStateException("No runner for the plan " + plan.getClass().getName());
	}

	/** Runs the plan in the execution shell registered under its name, with a shell context of this run. */
	private void runShell(String name, DirectorCode<? extends Parameters> code) throws Exception {
		ExecutionShell shell = ServiceRegistrar.get().getService(ExecutionShellRegistrar.class).getShell(name);
		if (shell == null)
			throw new IllegalStateException("No execution shell registered for the plan " + name);
		String executionId = runId + "-" + (++shellRuns);
		log.info("Director run " + runId + ": plan " + name + " runs in shell execution " + executionId);
		ShellRunner runner = shell.getRunner();
		runner.init(new LocalShellContext(code, new LocalExecutionInfo(contextPath, executionId, user), aslRuntime, seed,
				code.getInputDataModel()));
		runner.run(new LocalExecutionTracker());
	}

	/** Without an output in the post-execution, the reducers' output would be written nowhere: add a `datawrite`. */
	private void addDefaultOutput(DirectorCode<? extends Parameters> code) {
		LocalExecution post = code.getPostExecution();
		for (Code c : post.getMembers())
			if (c instanceof OutputDataComponent)
				return;
		post.add(new OutputDataComponent(datawrite("post-output", outputPath.appendPart("post"), null)));
	}

	private static StreamComponent datawrite(String id, Path data, Path dataModel) {
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(Parameter.makeStringParam("dataDestination", data.asUri()));
		if (dataModel != null)
			params.add(Parameter.makeStringParam("dataModelDestination", dataModel.asUri()));
		params.add(new Parameter("writer", new StructParamValue(
				new Parameter("class", new StringParamValue(AsbfWriter.class.getName())),
				new Parameter("config", new StructParamValue()))));
		return new StreamComponent.Builder().setId(id).setComponentId("datawrite").setModuleId("datawrite")
				.setParameters(new Parameters(params)).build();
	}

	/** Each writerComponent() writes to a folder of its own (result-1, result-2, ...); resultFromWriter() reads the last. */
	private PostAnalysisRecordWriter.WriterInfo writerInfo() {
		return new PostAnalysisRecordWriter.WriterInfo() {
			public StreamComponent writerComponent() {
				writers++;
				return datawrite("writer", writerFolder().appendPart("data.asbf"), writerFolder().appendPart("data.xml"));
			}

			public Result resultFromWriter() {
				return new FileRecordsResult("writer", writerFolder().appendPart("data.asbf"),
						writerFolder().appendPart("data.xml"));
			}
		};
	}

	private Path writerFolder() {
		return outputPath.appendPart("result-" + Math.max(1, writers));
	}

	private DirectorContext directorContext() {
		final StreamExecutorService executors = new StreamExecutorService(executionContext);
		final ContainerService containers = new ContainerService() {
			public WritableContainer buildContainer(String name, MetaData metaData) {
				String n = name == null ? "container" : name;
				return new FileContainerWriter(n, new File(outputPath.appendPart(n).asString()), false);
			}
		};
		return new DirectorContext() {
			public StreamExecutorService getStreamExecutorService() {
				return executors;
			}

			public ContainerService getContainerService() {
				return containers;
			}
		};
	}

	/** The input containers, each named as in the code and read from its location (zip or folder). */
	private static ContainerChannel containers(List<ContainerData> data) {
		final List<ReadableContainer> list = new ArrayList<ReadableContainer>();
		for (ContainerData d : data)
			list.add(new FileContainer(d.getName(), new File(d.locationAsString())));
		return new ContainerChannel() {
			public String getName() {
				return "inputContainers";
			}

			public ContainerIterator getContainerIterator() {
				final Iterator<ReadableContainer> it = list.iterator();
				return new ContainerIterator() {
					int done;

					public boolean hasNext() {
						return it.hasNext();
					}

					public ReadableContainer next() {
						done++;
						return it.next();
					}

					public float getProgress() {
						return list.isEmpty() ? 1f : (float) done / list.size();
					}
				};
			}
		};
	}

	public Path getContextPath() {
		return contextPath;
	}

	public User getUser() {
		return user;
	}

	public int getContextSeed() {
		return seed;
	}

	public AslRuntime getAslRuntime() {
		return aslRuntime;
	}

	/** The run's execution context (the one its stream executors use). */
	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	public String getRunId() {
		return runId;
	}

	/** <project>/output/<run id>. */
	public Path getOutputPath() {
		return outputPath;
	}
}
