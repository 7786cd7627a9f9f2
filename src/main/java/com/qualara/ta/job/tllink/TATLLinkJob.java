/*
 * Describes one map-reduce job to the orchestrator: TATLLinkMapper runs the map phase,
 * TATextLinkLinkReducer runs a single reduce task, DualKey and BinRecord pairs pass between them,
 * and Text and BinRecord pairs come out of the reducer. A caller creates the job with a user and a
 * tracker. It then supplies input locations, output path, resources and execution plan through the
 * setters, and the framework reads them back through the getters. Each progress report the
 * framework sends is folded into one weighted percentage and forwarded to the tracker.
 */
package com.qualara.ta.job.tllink;

import com.qualara.ae.executionshelldef.ExecutionProgress;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.mapreduce.common.DualKey;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.input.Text;
import com.qualara.ae.orchestrator.mapreduce.SizeableMapReduceJob;
import com.qualara.ae.security.User;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.JobResources;
import com.qualara.mapreduce.job.MapReduceJob;
import com.qualara.mapreduce.job.Partitioner;
import com.qualara.mapreduce.output.OutputFormat;
import com.qualara.mapreduce.task.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TATLLinkJob extends SizeableMapReduceJob {

	private static final Logger log = LogManager.getLogger(TATLLinkJob.class);

	/**
	 * Receives every progress notification built in onProgress, so it must be non-null before
	 * progress is reported.
	 */
	private ExecutionTracker tracker;
	private User user = null;

	private JobProperties properties = new JobProperties();
	private String outputPath;
	private JobResources resources;
	/**
	 * Last values seen by onProgress. They start at -1 so the first report always counts as a
	 * change, and they decide only whether the debug line is written.
	 */
	private float lastMapperProgress = -1;
	private float lastReducerProgress = -1;
	/**
	 * Grows only through addInputLocations, which appends, so repeated calls accumulate and
	 * duplicates are kept. getInputLocations returns this same list, not a copy.
	 */
	private List<LocInfo> inputLocations = new ArrayList<LocInfo>();

	private ExecutionPlan plan;

	/**
	 * Constructor, creating a <code>TATLLinkJob</code>
	 *
	 * @param user
	 *            Current user
	 * @param tracker
	 *            ExecutionTracker for progress update
	 * @param canCacheOutput
	 *            whether the job output may be cached
	 */
	public TATLLinkJob(final User user, final ExecutionTracker tracker,
			final boolean canCacheOutput) {
		super(canCacheOutput);

		this.tracker = tracker;
		this.user = user;

	}

	public User getUser() {
		return user;
	}

	/**
	 * "consumer" and "user" are the defaults passed to the two lookups. Callers can set those keys
	 * on the object that getProperties returns.
	 */
	public String getName() {
		return MapReduceHelpers.jobName(properties.get("ae.consumer", "consumer"),
				properties.get("ae.user.name", "user"), "TA_TextLinkLink");
	}

	public String getOutputPath() {
		return outputPath;
	}

	/**
	 * Fixed at one whatever sysInfo says, so every map output key goes to the same reduce task.
	 */
	public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
		return 1;
	}

	public JobProperties getProperties() {
		return properties;
	}

	/**
	 * The wrapper reads the field on each call, so setResources must have been called before the
	 * framework uses it. Shared files come back as null rather than being delegated.
	 */
	public JobResources getResources() {
		return new JobResources() {
			public Collection<String> getPathFolders() {
				return resources.getPathFolders();
			}

			public Collection<String> getClassPathFiles() {
				return resources.getClassPathFiles();
			}

			public Collection<String> getSharedFiles() {
				return null;
			}
		};
	}

	/**
	 * Weights the map phase at 70% and the reduce phase at 30%. For example, mapper 1.0 and
	 * reducer 0.5 give 0.7 + 0.15 = 0.85. The tracker is notified on every call, whether or not
	 * the values changed.
	 */
	public void onProgress(final float mapperProgress, final float reducerProgress) {
		if ((lastMapperProgress != mapperProgress)
				|| (lastReducerProgress != reducerProgress)) {
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Progress: " + mapperProgress + " / " + reducerProgress);
			}
			lastMapperProgress = mapperProgress;
			lastReducerProgress = reducerProgress;
		}

		tracker.notifyProgress(new ExecutionProgress() {
			public float getPercent() {
				return (mapperProgress * 0.7f) + (reducerProgress * 0.3f);
			}
		});

	}

	@Override
	public Collection<? extends LocInfo> getInputLocations() {
		return inputLocations;
	}

	@Override
	public Class<? extends OutputFormat<? extends Binary, ? extends Binary>> getOutputFormat() {
		return null;
	}

	@Override
	public Class<? extends Task> getMapperClass() {
		return (Class<? extends Task>) (Class) TATLLinkMapper.class;
	}

	@Override
	public Class<? extends Task> getReducerClass() {
		return (Class<? extends Task>) (Class) TATextLinkLinkReducer.class;
	}

	/**
	 * These two types must match what TATLLinkMapper emits, one DualKey and one BinRecord per
	 * record.
	 */
	@Override
	public Class<? extends Binary> getMapOutputKeyClass() {
		return DualKey.class;
	}

	@Override
	public Class<? extends Binary> getMapOutputValueClass() {
		return BinRecord.class;
	}

	@Override
	public Class<? extends Binary> getReducerOutputKeyClass() {
		return Text.class;
	}

	@Override
	public Class<? extends Binary> getReducerOutputValueClass() {
		return BinRecord.class;
	}

	@Override
	public Class<? extends Comparator<? extends Binary>> getSortComparator() {
		return null;
	}

	@Override
	public Class<? extends Comparator<? extends Binary>> getKeyGroupingComparator() {
		return null;
	}

	@Override
	public Class<? extends Partitioner<? extends Binary, ? extends Binary>> getPartitioner() {
		return null;
	}

	/**
	 * Set the output location.
	 *
	 * @param path
	 *            path to write the result
	 */
	public void setOutputPath(final String path) {
		this.outputPath = path;
	}

	public void addInputLocations(Collection<LocInfo> locs) {
		inputLocations.addAll(locs);
	}

	public void setResources(final JobResources resources) {
		this.resources = resources;
	}

	@Override
	public ExecutionPlan getAFExecutionPlan() {
		return plan;
	}

	/**
	 * Returns the job itself so the call can be chained.
	 */
	@Override
	public MapReduceJob setExecutionPlan(final ExecutionPlan plan) {
		this.plan = plan;
		return this;
	}

}
