// Stand-in for the host's base of execution shells that run a director's plans: it keeps the shell context, runs
// invoke(), reads the shells' outputs back as director results, and marks the MR jobs' output writer.
package com.qualara.ae.orchestrator.director;

import java.util.ArrayList;
import java.util.List;

import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.aslcodegen.ComponentCode;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.LocalExecution;
import com.qualara.ae.aslcodegen.OutputDataComponent;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.executionshelldef.ShellContext;
import com.qualara.ae.executionshelldef.ShellRunner;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.JobHelpers;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.ae.orchestrator.local.FileRecordsResult;
import com.qualara.ae.security.User;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.utilities.path.Path;

public abstract class DirectorShellBase implements ShellRunner {

	protected DirectorCode<Parameters> execution;
	protected ShellContext setting;
	protected FileSystemProvider fs;
	protected String executionId;

	public static class DirectorOutput {
	}

	/** The reducer stream followed by the job's output writer. */
	public static class OutMeta {

		private final LocalExecution augmentedStream;

		OutMeta(LocalExecution augmentedStream) {
			this.augmentedStream = augmentedStream;
		}

		public LocalExecution getAugmentedStream() {
			return augmentedStream;
		}
	}

	public DirectorShellBase(FileSystemProvider fs) {
		this.fs = fs;
	}

	/** Keeps an execution that the subclass has already set. */
	public void init(ShellContext setting) {
		this.setting = setting;
		if (execution == null)
			execution = setting.getExecution();
		executionId = setting.getExecutionInfo().getExecutionId();
	}

	public void run(ExecutionTracker tracker) {
		invoke(tracker);
	}

	protected abstract DirectorOutput invoke(ExecutionTracker tracker);

	public void cancel() {
	}

	/**
	 * The records written at `data`: one result for a file or a folder of files (read in name order), one result per
	 * sub-folder (named after it) for a folder of folders.
	 */
	public List<Result> scanOutput(User user, Path data, Path dataModel, Object options) {
		List<Result> results = new ArrayList<Result>();
		List<Path> children = fs.exists(data) ? fs.readFolder(data) : null;
		boolean folders = children != null && !children.isEmpty();
		if (children != null)
			for (Path child : children)
				folders &= fs.getMetaData(data.appendPart(child.lastPart())).isDir();
		if (folders)
			for (Path child : children)
				results.add(new FileRecordsResult(child.lastPart(), data.appendPart(child.lastPart()), dataModel));
		else
			results.add(new FileRecordsResult(data.lastPart(), data, dataModel));
		return results;
	}

	/** Nothing to do: the writers of the post-execution name their own locations. */
	public void computeOutputLocations(LocalExecution postExecution, JobProperties properties) {
	}

	/**
	 * Marks the post-execution's writer to write each reducer channel to its own folder (`mr.output`), stores it as
	 * the job's output writer under `key`, and returns the reducer stream followed by that writer.
	 */
	public OutMeta computeOutput(LocalExecution postExecution, LocalExecution reducer, String key, JobProperties properties,
			boolean binary) {
		StreamComponent writer = null;
		for (Code c : postExecution.getMembers())
			if (c instanceof OutputDataComponent)
				writer = ((OutputDataComponent) c).getComponent();
		final List<Parameter> params = new ArrayList<Parameter>();
		for (Parameter p : writer.getParameters())
			params.add(p);
		params.add(Parameter.makeBoolParam("mr.output", true));
		StreamComponent marked = new StreamComponent(writer) {
			{
				id = "output";
				parameters = new Parameters(params);
			}
		};
		PropertyUtils.writeFileExecutionStream(new LocalExecution(new ComponentCode[] { new ComponentCode(marked) })
				.toExecutionStream(), key, properties, new Path(properties.get(JobHelpers.CONTEXT_PATH)),
				properties.get(JobHelpers.EXECUTION_ID), fs);
		LocalExecution augmented = new LocalExecution(reducer);
		augmented.add(new OutputDataComponent(marked));
		return new OutMeta(augmented);
	}
}
