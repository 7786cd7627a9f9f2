/*
 * Defines a mapreduce grouping job that runs TAGroupingMapper into a single TAGroupingReducer,
 * with DualKey/BinRecord pairs between them and Text/BinRecord pairs as output. Callers configure
 * input locations, output path, resources, mapper hint and execution plan through setters before
 * the job's getters are read. Progress reports are forwarded to the tracker as one weighted
 * percentage. Total input size is summed lazily from the input locations.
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles a job that runs a grouping mapreduce job
 * 
 */
public class TAGroupingJob extends SizeableMapReduceJob{

	private static final Logger log = LogManager.getLogger(TAGroupingJob.class);

	private JobProperties properties = new JobProperties();
	private JobResources resources;

	private String outputPath;
	private List<LocInfo> inputLocations = new ArrayList<LocInfo>();
	private Integer mapCount;
	private ExecutionTracker tracker;
	private User user = null;
	private long size = 0;
	
	/**
	 * Starting at -1 makes the first report count as a change, so it is logged.
	 */
	private float lastMapperProgress = -1;
	private float lastReducerProgress = -1;


	public TAGroupingJob(User user, ExecutionTracker tracker, boolean canCacheOutput) {
		super(canCacheOutput);
		this.tracker = tracker;
		this.user = user;
	}



	@Override
	public String getName() {
		// Uses the "ae.consumer" and "ae.user.name" properties, falling back to "consumer" and
		// "user" when they are absent.
		return MapReduceHelpers.jobName(properties.get("ae.consumer", "consumer"), properties.get("ae.user.name", "user"), "TA_Grouping");
	}

	public String getOutputPath() {
		return outputPath;
	}

	public int getNumberOfReducers(MapReduceSystemInfo sysInfo) {
		// Always one reducer whatever sysInfo reports, so all mapper output meets in a single
		// reduce task.
		return 1;
	}

	public JobProperties getProperties() {
		return properties;
	}

	public JobResources getResources() {
		// Delegates lazily to the object given to setResources, so that must be called before the
		// path or classpath methods are used. Shared files are always null.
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

	public void onProgress(final float mapperProgress, final float reducerProgress) {
		// Only logs when a value changed, so repeated identical polls do not flood the debug log,
		// but the tracker below is notified on every call.
		if(lastMapperProgress != mapperProgress || lastReducerProgress != reducerProgress){
			if(log.isEnabled(Level.DEBUG)){
				log.debug("Progress: " + mapperProgress + " / " + reducerProgress);
			}
			lastMapperProgress = mapperProgress;
			lastReducerProgress = reducerProgress;
		}
	
		tracker.notifyProgress(new ExecutionProgress() {
			public float getPercent() {
				// Mapping weighs 70% and reducing 30%. For example, mapper 1.0 and reducer 0.5
				// give 0.7 + 0.15 = 0.85.
				return 0.7f * mapperProgress + 0.3f * reducerProgress;
			}
		});
	}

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
	

	public Class<? extends Binary> getMapOutputKeyClass() {		
		return DualKey.class;
	}

	public Class<? extends Binary> getMapOutputValueClass() {
		return BinRecord.class;
	}

	public Class<? extends Binary> getReducerOutputKeyClass() {
		return Text.class;
	}

	public Class<? extends Binary> getReducerOutputValueClass() {
		return BinRecord.class;
	}

	public Class<? extends Comparator<? extends Binary>> getSortComparator() {
		return null;
	}

	public Class<? extends Comparator<? extends Binary>> getKeyGroupingComparator() {
		return null;
	}

	public Class<? extends Partitioner<? extends Binary, ? extends Binary>> getPartitioner() {
		return null;
	}

	public void addInputLocations(Collection<LocInfo> inputFiles) {
		// Appends to earlier calls, and duplicate locations are kept.
		this.inputLocations.addAll(inputFiles);
	}

	public void setResources(JobResources resources) {
		this.resources = resources;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}
	
	public Integer getMappersCountHint() {
		// Null until setMappersCountHint is called.
		return this.mapCount;
	}
	
	public void setMappersCountHint(Integer mapCount){
		this.mapCount = mapCount;
	}
	
	
	@Override
    public User getUser() {
    	return this.user;
    }

	
	
	@Override
	public Collection<LocInfo> getInputLocations() {
		return inputLocations;
	}
	
	public Long getTotalSize() {
		// Zero means not yet computed, so inputs totalling zero are re-summed on every call.
		// Locations added after a nonzero total are not counted.
		if (this.size == 0) {
			computeDim();
		}
		return this.size;
	}
	
	private void computeDim() {
		// Reset before summing so a recomputation does not add onto an old total.
		size = 0;
		Collection<LocInfo> locs = getInputLocations();
		for (LocInfo locInfo : locs) {
			size += locInfo.getSize();
		}
	}
	
	
	private ExecutionPlan plan;
	public ExecutionPlan getAFExecutionPlan(){
		return this.plan;
	}
	
	public MapReduceJob setExecutionPlan(ExecutionPlan plan){
		this.plan = plan;
		// Returns the job itself so calls can be chained.
		return this;
	}
}
