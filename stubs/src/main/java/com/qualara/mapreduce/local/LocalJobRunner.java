// Stand-in for the host's MapReduce runner: runs a job in this JVM, one task after the other. One map task per
// input file (folders give their files, sorted), reading it with the parser its location names (ASBF by default)
// and the data model at "input.data.model"; the map output is sorted by DualKey (key string, then task id, stable),
// hash-partitioned by key into max(1, job.getNumberOfReducers) partitions, and each partition goes to one reduce
// task. The folder the job's output writer ("output.formatter.stream") writes to is emptied before the reduce phase.
package com.qualara.mapreduce.local;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.iodata.DataParser;
import com.qualara.ae.mapreduce.common.DualKey;
import com.qualara.ae.mapreduce.common.JobHelpers;
import com.qualara.ae.mapreduce.common.MapReduceTask;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.ae.sharedobjectmodel.locations.FileLocInfo;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.sharedobjectmodel.stats.MapReduceJobStats;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.JobRunner;
import com.qualara.mapreduce.job.MapReduceJob;
import com.qualara.mapreduce.task.Task;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class LocalJobRunner implements JobRunner {

	private static final Logger log = LogManager.getLogger(LocalJobRunner.class);

	private static final String OUTPUT_STREAM = "output.formatter.stream";

	private volatile boolean cancelled;

	private static class Pair {
		final DualKey key;
		final BinRecord value;

		Pair(DualKey key, BinRecord value) {
			this.key = key;
			this.value = value;
		}
	}

	@Override
	public MapReduceJobStats run(MapReduceJob job, ExecutionTracker tracker, Map<String, String> options) {
		int reducers = Math.max(1, job.getNumberOfReducers(new MapReduceSystemInfo(1)));
		JobProperties props = job.getProperties();
		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		log.info("Running job " + job.getName());

		List<FileLocInfo> inputs = new ArrayList<FileLocInfo>();
		if (job.getInputLocations() != null)
			for (LocInfo loc : job.getInputLocations()) {
				if (!(loc instanceof FileLocInfo))
					throw new IllegalArgumentException("Not a file location: " + loc);
				for (LocInfo file : ((FileLocInfo) loc).flatten())
					inputs.add((FileLocInfo) file);
			}
		DataModel inputModel = props.get("input.data.model") == null ? null
				: PropertyUtils.readFileDataModel(props, "input.data.model", fs);

		// map phase
		final List<Pair> output = new ArrayList<Pair>();
		Emitter<DualKey, BinRecord> emitter = new Emitter<DualKey, BinRecord>() {
			public void emit(DualKey key, BinRecord value) {
				output.add(new Pair(key, value));
			}
		};
		DataModel mapOutputModel = null;
		final long[] mapInput = new long[1];
		for (int t = 0; t < inputs.size(); t++) {
			checkCancelled();
			FileLocInfo in = inputs.get(t);
			TaskContext ctx = new TaskContext(props, t, TaskContext.Phase.MAP, fs, job.getUser(), emitter, null);
			MapReduceTask task = newTask(job.getMapperClass());
			task.init(ctx);
			InputStream data = fs.readFile(in.getPath());
			try {
				final Iterator<Record> records = parser(in, data).iterator();
				task.run(new RecordsChannel(in.getPath().lastPart(), new Iterator<Record>() {
					public boolean hasNext() {
						return records.hasNext();
					}

					public Record next() {
						mapInput[0]++;
						return records.next();
					}
				}, -1, inputModel));
			} finally {
				IOUtils.close(data);
			}
			if (mapOutputModel == null)
				mapOutputModel = ctx.getDataModel();
			job.onProgress((t + 1f) / inputs.size(), 0f);
		}

		// shuffle
		Collections.sort(output, new Comparator<Pair>() {
			public int compare(Pair a, Pair b) {
				return a.key.compareTo(b.key);
			}
		});
		List<List<BinRecord>> partitions = new ArrayList<List<BinRecord>>();
		for (int p = 0; p < reducers; p++)
			partitions.add(new ArrayList<BinRecord>());
		for (Pair pair : output)
			partitions.get(pair.key.partition(reducers)).add(pair.value);

		deleteOutput(props, fs);

		// reduce phase
		for (int p = 0; p < reducers; p++) {
			checkCancelled();
			TaskContext ctx = new TaskContext(props, p, TaskContext.Phase.REDUCE, fs, job.getUser(), null, mapOutputModel);
			MapReduceTask task = newTask(job.getReducerClass());
			task.init(ctx);
			task.run(new RecordsChannel("reduce-" + p, partitions.get(p), mapOutputModel));
			job.onProgress(1f, (p + 1f) / reducers);
		}
		MapReduceJobStats stats = new MapReduceJobStats(inputs.size(), reducers, mapInput[0], output.size());
		log.info("Job " + job.getName() + " done: " + stats);
		return stats;
	}

	@Override
	public void cancel(MapReduceJob job) {
		cancelled = true;
	}

	private void checkCancelled() {
		if (cancelled)
			throw new IllegalStateException("Job cancelled");
	}

	private static MapReduceTask newTask(Class<? extends Task> type) {
		try {
			return (MapReduceTask) type.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The parser named by the location's "parser" properties ("class"), ASBF when none. */
	private static DataParser parser(FileLocInfo in, InputStream data) {
		Object conf = in.getProperties() == null ? null : in.getProperties().get("parser");
		Properties parserProps = conf instanceof Properties ? (Properties) conf : new Properties();
		String name = parserProps.getProperty("class", AsbfParser.class.getName());
		try {
			DataParser parser = (DataParser) Class.forName(name).newInstance();
			parser.init(data, parserProps);
			return parser;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Deletes what the job's output writer would write to, so that a job that writes there again starts afresh. */
	private static void deleteOutput(JobProperties props, FileSystemProvider fs) {
		if (props.get(OUTPUT_STREAM) == null)
			return;
		ExecutionStream writer = PropertyUtils.readFileExecutionStream(props, OUTPUT_STREAM, fs);
		String contextPath = props.get(JobHelpers.CONTEXT_PATH);
		for (StreamComponent sc : writer.getComponents()) {
			StringParamValue dest = sc.getParameters().getValueOf("dataDestination", StringParamValue.class);
			if (dest == null || dest.getValue() == null)
				continue;
			String p = dest.getValue().startsWith("file:") ? dest.getValue().substring("file:".length()) : dest.getValue();
			Path path = contextPath == null ? new Path(p) : new Path(contextPath).concat(new Path(p));
			if (fs.exists(path))
				fs.delete(path);
		}
	}
}
