/*
 * Defines a text-extraction map-reduce job with a single reducer, mapper and reducer task classes,
 * and DualKey/BinRecord map output with Text/BinRecord reducer output. A caller sets the output
 * path, input locations, resources, execution plan and sizing hints before the framework reads the
 * job. The total input size is computed lazily from the input locations unless it has been set
 * directly. The constructor picks a divisor from the extraction solution and the current pass, and
 * onProgress divides the reported percentage by it.
 */
package com.qualara.ta.job.extraction;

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
import com.qualara.ta.common.TAProperties;
import com.qualara.utilities.path.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TAExtractionJob extends SizeableMapReduceJob {
	private static final Logger log = LogManager.getLogger(TAExtractionJob.class);

	private String outputPath;
	private JobProperties properties = new JobProperties();
	private JobResources resources;
	private List<LocInfo> inputLocations = new ArrayList<LocInfo>();
	private Path contextPath;
	private Integer mapCount;
	private long size = 0;
	private ExecutionTracker tracker;
	private User user = null;
	private String zipLocation;
	private ExecutionPlan plan;
	/**
	 * Either 2.0 or 1.0, fixed in the constructor and read by each progress object built in
	 * onProgress.
	 */
	private float div ;

	private float lastMapperProgress = -1;
	private float lastReducerProgress = -1;

	public TAExtractionJob(User user, ExecutionTracker tracker, boolean canCacheOutput,
			TAProperties.ExtractionSolution xtrSolution, TAProperties.ExtractionSolution currentPass) {
		super(canCacheOutput);
		this.tracker = tracker;
		this.user = user;
		// Halves progress only when the overall solution is do2pass and this job runs the do1pass
		// pass; a single-pass solution, or any other pass, divides by 1.
		if(xtrSolution == TAProperties.ExtractionSolution.do2pass && currentPass == TAProperties.ExtractionSolution.do1pass){ 
			div = 2.0f;
		}else {
			div = 1.0f;
		}
	}

	@Override
	public String getName() {
		return MapReduceHelpers.jobName(properties.get("ae.consumer", "consumer"),
				properties.get("ae.user.name", "user"), "TA_Extraction");
	}

	@Override
	public String getOutputPath() {
		return outputPath;
	}

	@Override
	public JobProperties getProperties() {
		return properties;
	}

	@Override
	public JobResources getResources() {
		// Delegates to the resources set through setResources at call time; zipLocation plays no
		// part here, and shared files are always null.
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

	@Override
	public void onProgress(float mapperProgress, float reducerProgress) {
		// Only the debug log depends on a change; the tracker is notified on every call.
		if ((lastMapperProgress != mapperProgress) || (lastReducerProgress != reducerProgress)) {
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Progress: " + mapperProgress + " / " + reducerProgress);
			}
			lastMapperProgress = mapperProgress;
			lastReducerProgress = reducerProgress;
		}
		tracker.notifyProgress(new ExecutionProgress() {
			@Override
			public float getPercent() {
				// For example, with div 2, mapper 1.0 and reducer 1.0 give (0.7 + 0.3) / 2 = 0.5,
				// so this pass reports at most half of the combined range.
				float x= (mapperProgress * 0.7f + reducerProgress * 0.3f)/TAExtractionJob.this.div;
				if (log.isEnabled(Level.DEBUG)) {
					// The "%" suffix is appended to the raw value, whatever its scale.
					log.debug("Percent Progress: " + x+"%");
				}
				return x;
			}
		});
	}

	@Override
	public Class<? extends OutputFormat<? extends Binary, ? extends Binary>> getOutputFormat() {
		return null;
	}

	@Override
	public Class<? extends Task> getMapperClass() {
		return TAExtractionMapper.class;
	}

	@Override
	public Class<? extends Task> getReducerClass() {
		return TAExtractionReducer.class;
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

	public void addInputLocations(Collection<LocInfo> inputFiles) {
		inputLocations.addAll(inputFiles);
	}

	public void setResources(String zipLocation, JobResources resources) {
		// Stored next to the resources; getResources does not use it.
		this.zipLocation = zipLocation;
		this.resources = resources;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	@Override
	public Integer getMappersCountHint() {
		// Stays null until setMappersCountHint is called.
		return mapCount;
	}

	@Override
	public Long getTotalSize() {
		// Zero means not yet computed, so a real total of zero, or a value set to zero, triggers a
		// fresh sum on every call.
		if (size == 0) {
			computeDim();
		}
		return size;
	}

	private void computeDim() {
		size = 0;
		// Sums the sizes of the locations; for example, locations of 100 and 50 give 150.
		for (LocInfo locInfo : getInputLocations()) {
			size += locInfo.getSize();
		}
	}

	@Override
	public void setMappersCountHint(Integer mapCount) {
		this.mapCount = mapCount;
	}

	@Override
	public void setTotalSize(Long size) {
		this.size = size;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public Collection<LocInfo> getInputLocations() {
		return inputLocations;
	}

	@Override
	public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
		// sysInfo is ignored; every key goes to one reducer.
		return 1;
	}

	@Override
	public ExecutionPlan getAFExecutionPlan() {
		return plan;
	}

	@Override
	public MapReduceJob setExecutionPlan(ExecutionPlan plan) {
		this.plan = plan;
		// Returning this lets the call be chained.
		return this;
	}

}
