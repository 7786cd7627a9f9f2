// Stand-in host's runner of a task-parallel plan: one map task per instruction stream, whose
// input is one record holding the instruction bytes; the map outputs are sorted by (key, task) (key: the
// KeyedRecord's key, else "out") and read by one reduce task, whose output is pulled to its end.
// Shared resources and the number of targets are not used: the tasks run here, on the same files.
package com.qualara.ae.orchestrator.local;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.io.IOUtils;

public class TaskParallelRunner {

	private static final Logger log = LogManager.getLogger(TaskParallelRunner.class);

	private static final DataModel INSTRUCTION_MODEL = new DataModel.Builder().setFields(new Fields.Builder()
			.addField(new Field.Builder().setName("instruction").setStorage(Storage.UNKNOWN)
					.setMeasure(Measure.DISCRETE).setRole(Role.INPUT).build())
			.build()).build();

	private final ExecutionContext context;

	public TaskParallelRunner(ExecutionContext context) {
		this.context = context;
	}

	/** A map output: its key, its task, and a copy of the record. */
	private static class Emitted {
		final String key;
		final int task;
		final Record record;

		Emitted(String key, int task, Record record) {
			this.key = key;
			this.task = task;
			this.record = record;
		}
	}

	public DirectorExecutionResults run(TaskParallelPlan plan) {
		List<byte[]> instructions = new ArrayList<byte[]>();
		for (InputStream in : plan.getMapperInstructions()._2())
			instructions.add(IOUtils.toRawBytes(in, true));

		ExecutionStream mapStream = plan.getMapStream();
		List<Emitted> emitted = new ArrayList<Emitted>();
		DataModel mapOutputModel = null;
		for (int task = 0; task < instructions.size(); task++) {
			final byte[] bytes = instructions.get(task);
			Record instruction = new Record() {
				public DataVal getField(int pos) {
					return new OpaqueVal(ByteBuffer.wrap(bytes));
				}

				public int getNumFields() {
					return 1;
				}
			};
			RecordChannel input = Records.channel("instructions", INSTRUCTION_MODEL, Collections.singletonList(instruction));
			StreamExecutor executor = new StreamExecutor(mapStream, context, taskProperties(task),
					AFUtils.toTraversableBuilder(input));
			try {
				for (RecordChannel out : executor.open()) {
					if (out.getDataModel() != null)
						mapOutputModel = out.getDataModel();
					for (RecordIterator it = out.getRecordIterator(); it.hasNext();) {
						Record r = it.next();
						String key = r instanceof KeyedRecord ? String.valueOf(((KeyedRecord<?>) r).getKey()) : "out";
						emitted.add(new Emitted(key, task, Records.copy(r)));
					}
				}
			} finally {
				executor.terminate();
			}
			log.info("Task-parallel plan: map task " + task + " of " + instructions.size() + " done");
		}

		Collections.sort(emitted, new Comparator<Emitted>() {
			public int compare(Emitted a, Emitted b) {
				int c = a.key.compareTo(b.key);
				return c != 0 ? c : Integer.compare(a.task, b.task);
			}
		});
		List<Record> sorted = new ArrayList<Record>();
		for (Emitted e : emitted)
			sorted.add(e.record);

		ExecutionStream reduceStream = plan.getReduceStream();
		if (reduceStream != null) {
			RecordChannel input = Records.channel("reducer-input", mapOutputModel, sorted);
			StreamExecutor executor = new StreamExecutor(reduceStream, context, taskProperties(0),
					AFUtils.toTraversableBuilder(input));
			try {
				executor.execute();
			} finally {
				executor.terminate();
			}
			log.info("Task-parallel plan: reduce task done (" + sorted.size() + " records)");
		}
		return new DirectorExecutionResults();
	}

	private static ContextProperties taskProperties(int task) {
		ContextProperties p = new ContextProperties();
		p.put("mr.task.id", task);
		return p;
	}
}
