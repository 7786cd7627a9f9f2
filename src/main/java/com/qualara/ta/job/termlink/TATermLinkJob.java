/*
 * Defines a map-reduce job for the term-link step, which the framework configures from its
 * answers. A caller sets input locations, output path, resources and execution plan through the
 * setters, and the framework then queries the job for its mapper (TATermLinkMapper), reducer
 * (TATermLinkReducer), key/value classes and reducer count. Map output is DualKey/BinRecord,
 * reducer output is Text/BinRecord, and there is one reducer. onProgress merges mapper and reducer
 * progress into one weighted figure for the tracker. setResources must come before the framework
 * reads path folders or class-path files, since the view returned by getResources forwards to the
 * stored object.
 */
package com.qualara.ta.job.termlink;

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

public class TATermLinkJob extends SizeableMapReduceJob {

	private final static Logger log = LogManager
			.getLogger(TATermLinkJob.class);

	private ExecutionTracker tracker;
	/**
	 * Assigned only in the constructor; getUser is its only reader.
	 */
	private User user = null;

	private JobProperties properties;

	private String outputPath;
	private JobResources resources;

	/**
	 * The -1 values ensure the first report of any non-negative progress differs from the stored
	 * pair and is logged.
	 */
	private float lastMapperProgress = -1;
	private float lastReducerProgress = -1;

	/**
	 * Each addInputLocations call adds to this list; duplicates are not removed.
	 */
	private List<LocInfo> inputLocations = new ArrayList<LocInfo>();
	private ExecutionPlan plan;

	public TATermLinkJob(User user, ExecutionTracker tracker, boolean canCacheOutput) {
		super(canCacheOutput);
		this.properties = new JobProperties();
		this.tracker = tracker;
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	@Override
	public String getName() {
		// The job name joins the consumer and user-name properties, defaulting to "consumer" and
		// "user", with the fixed "TA_Cooccurrence" tag.
		return MapReduceHelpers.jobName(
				(String) properties.get("ae.consumer",
						"consumer"),
				(String) properties.get("ae.user.name",
						"user"), "TA_Cooccurrence");
	}

	@Override
	public String getOutputPath() {
		return outputPath;
	}

	@Override
	public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
		// Always one reducer, so all keys emitted by the mappers meet in one reduce task.
		return 1;
	}

	@Override
	public JobProperties getProperties() {
		return properties;
	}

	@Override
	public JobResources getResources() {
		// A new wrapper is returned on every call, and it reads the stored resources at query
		// time, so setResources after this call still takes effect. Shared files are reported as
		// null.
		return new JobResources() {
			
			@Override
			public Collection<String> getPathFolders() {
				return resources.getPathFolders();
			}
			
			@Override
			public Collection<String> getClassPathFiles() {
				return resources.getClassPathFiles();
			}
			
			public Collection<String> getSharedFiles() {
				return null;
			}
		};
	}

	public void onProgress(final float mapperProgress,
			final float reducerProgress) {

		// Only a change in either value is logged and stored; the tracker notification below
		// happens on every call regardless.
		if ((this.lastMapperProgress != mapperProgress)
				|| (this.lastReducerProgress != reducerProgress)) {

			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Progress: " + mapperProgress + " / "
						+ reducerProgress);
			}
			this.lastMapperProgress = mapperProgress;
			this.lastReducerProgress = reducerProgress;
		}
		// Notify tracker - Mapper progress gets 70%, reducer 30%
		tracker.notifyProgress(new ExecutionProgress() {
			public float getPercent() {
				// Mapper counts 70% and reducer 30%; for example 1.0 and 0.5 give 0.7 + 0.15 =
				// 0.85.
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
		return TATermLinkMapper.class;
	}

	@Override
	public Class<? extends Task> getReducerClass() {
		return TATermLinkReducer.class;
	}

	// note the following 4 types may be changed for more my specific types (for
	// performance reasons)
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


	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void addInputLocations(Collection<LocInfo> inputFiles) {
		// Adds to the locations already present; passing null makes addAll throw
		// NullPointerException.
		this.inputLocations.addAll(inputFiles);
	}

	public void setResources(JobResources resources) {
		this.resources = resources;
	}

	@Override
	public ExecutionPlan getAFExecutionPlan() {
		return this.plan;
	}

	@Override
	public MapReduceJob setExecutionPlan(ExecutionPlan plan) {
		this.plan = plan;
		// Returns this so calls can be chained on the job.
		return this;
	}

}
