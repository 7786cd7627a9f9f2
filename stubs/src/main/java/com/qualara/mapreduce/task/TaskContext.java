// Stand-in for the host MapReduce layer's task context: what the local runner hands to one map or reduce task.
package com.qualara.mapreduce.task;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.DualKey;
import com.qualara.ae.security.User;
import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.local.Emitter;

public class TaskContext {

	public enum Phase { MAP, REDUCE }

	private final JobProperties properties;
	private final int taskId;
	private final Phase phase;
	private final FileSystemProvider fs;
	private final User user;
	private final Emitter<DualKey, BinRecord> emitter;
	private DataModel dataModel;

	/** Host only. `emitter` receives a map task's output (null for a reduce task); `dataModel` is a reduce task's input model. */
	public TaskContext(JobProperties properties, int taskId, Phase phase, FileSystemProvider fs, User user,
			Emitter<DualKey, BinRecord> emitter, DataModel dataModel) {
		this.properties = properties;
		this.taskId = taskId;
		this.phase = phase;
		this.fs = fs;
		this.user = user;
		this.emitter = emitter;
		this.dataModel = dataModel;
	}

	public JobProperties getProperties() {
		return properties;
	}

	public int getTaskId() {
		return taskId;
	}

	public Phase getPhase() {
		return phase;
	}

	public FileSystemProvider getFileSystem() {
		return fs;
	}

	public User getUser() {
		return user;
	}

	/** Host only. */
	public Emitter<DualKey, BinRecord> getEmitter() {
		return emitter;
	}

	/** Host only: the data model of the map output (set by the map task) or of the reduce input. */
	public DataModel getDataModel() {
		return dataModel;
	}

	/** Host only. */
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}
}
