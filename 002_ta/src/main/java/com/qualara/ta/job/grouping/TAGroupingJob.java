/*
 * Defines the text-analytics grouping map-reduce job. It runs TAGroupingMapper, which emits
 * DualKey keys with BinRecord values, and TAGroupingReducer, which emits Text keys with BinRecord
 * values, through exactly one reducer. Callers fill in the job through its setters before the
 * framework reads it: resources, output path, input locations, mapper hint and execution plan.
 * Each progress report goes to the ExecutionTracker as one weighted percentage. The total input
 * size is computed on first request from the input locations.
 */
package com.qualara.ta.job.grouping;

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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TAGroupingJob extends SizeableMapReduceJob {
	private static final Logger log = Logger.getLogger(TAGroupingJob.class);
	
	private String outputPath;
	private JobProperties properties = new JobProperties();
	private JobResources resources;
	private List<LocInfo> inputLocations = new ArrayList<LocInfo>();
	private Integer mapCount;
	private ExecutionTracker tracker;
	private User user = null;
	private long size = 0L;

	public TAGroupingJob(User user, ExecutionTracker tracker, boolean canCacheOutput) {
		super(canCacheOutput);
		this.tracker = tracker;
		this.user = user;
	}

	@Override
	public String getName() {
		// The name joins the consumer and user-name properties, each looked up with a fallback
		// value passed alongside, with the fixed TA_Grouping label through
		// MapReduceHelpers.jobName.
		return MapReduceHelpers.jobName(properties.get("ae.consumer", "consumer"), properties.get("ae.user.name", "user"),
				"TA_Grouping");
	}

	@Override
	public String getOutputPath() {
		return outputPath;
	}

	public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
		// The reducer count is fixed at one whatever the system info says, so all map output
		// reaches a single reduce task.
		return 1;
	}

	@Override
	public JobProperties getProperties() {
		return properties;
	}

	@Override
	public JobResources getResources() {
		// The anonymous object reads the resources field each time one of its methods runs.
		// setResources must therefore have been called before the framework asks for folders or
		// class-path files. Shared files are always reported as null.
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
	 * Both start at -1 so that a first report of 0 still counts as a change and gets logged.
	 */
	private float lastMapperProgress = -1;
	private float lastReducerProgress = -1;
	private ExecutionPlan plan;

	@Override
	public void onProgress(final float mapperProgress, final float reducerProgress) {

		// The comparison only gates the debug log; the tracker below is notified on every call,
		// changed or not.
		if (lastMapperProgress != mapperProgress || lastReducerProgress != reducerProgress) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Progress: " + mapperProgress + " / " + reducerProgress);
			}
			lastMapperProgress = mapperProgress;
			lastReducerProgress = reducerProgress;
		}

		tracker.notifyProgress(new ExecutionProgress() {
			@Override
			public float getPercent() {
				// The mapper phase weighs 70% and the reducer 30%. For example, mapper 1.0 and
				// reducer 0.5 give 0.7 + 0.15 = 0.85.
				return mapperProgress * .7f + reducerProgress * .3f;

			}
		});
	}

	@Override
	public Class<? extends OutputFormat<? extends Binary, ? extends Binary>> getOutputFormat() {
		return null;
	}

	@Override
	public Class<? extends Task> getMapperClass() {
		return TAGroupingMapper.class;
	}

	@Override
	public Class<? extends Task> getReducerClass() {
		return TAGroupingReducer.class;
	}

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

	@Override
	public void addInputLocations(Collection<LocInfo> inputFiles) {
		// Locations accumulate across calls and duplicates are kept. If getTotalSize has already
		// cached a non-zero size, later additions are not reflected in it.
		inputLocations.addAll(inputFiles);
	}

	public void setResources(JobResources resources) {
		this.resources = resources;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public Integer getMappersCountHint() {
		return this.mapCount;
	}

	public void setMappersCountHint(Integer mapCount) {
		this.mapCount = mapCount;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public Collection<LocInfo> getInputLocations() {
		return inputLocations;
	}

	/**
	 * The size is computed once and cached. Because 0 means "not computed", a job whose inputs
	 * really total 0 bytes re-sums the locations on every call.
	 */
	public Long getTotalSize() {
		if (size == 0L)
			computeDim();
		return size;
	}

	private void computeDim() {
		size = 0L;
		for (LocInfo locInfo : getInputLocations()) {
			size += locInfo.getSize();
		}
	}

	@Override
	public ExecutionPlan getAFExecutionPlan() {
		return plan;
	}
	
	/**
	 * Returns this so the plan can be set inline where the job is built or passed on.
	 */
	public MapReduceJob setExecutionPlan(ExecutionPlan plan){
		this.plan = plan;
		return this;
	}
}
