// Stand-in for the host's `datawrite` component: writes its input with the writer class it is given.
// Direct mode: the one input channel to the file `dataDestination`. With `mr.output`, each input channel to
// `<dataDestination>/<channel name>/part-r-<task id>`. The data model goes to `dataModelDestination` when given.
package com.qualara.analyticframework.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.iodata.DataModelFile;
import com.qualara.ae.iodata.DataWriter;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class DataWriteComponent implements AnalyticComponent, Sink {

	private Parameters parameters;
	private ContextProperties properties;
	private TraversableBuilder<RecordChannel> input;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {
			public String getDescription() {
				return "Writes records to files";
			}

			public String getVendor() {
				return "host stand-in";
			}

			public String getCopyright() {
				return "";
			}

			public String getVersion() {
				return "1";
			}

			public Parameters getSupportedParameters() {
				return null;
			}

			public String getComponentId() {
				return "datawrite";
			}

			public String getModuleId() {
				return "datawrite";
			}
		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		this.properties = context.getProperties();
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		this.input = inputData;
	}

	@Override
	public void run(ExecutionContext context) {
		FileSystemProvider fs = properties.getAs(FileSystemProvider.class.getName(), FileSystemProvider.class);
		if (fs == null)
			fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		Parameters writer = parameters.getValueOf("writer", StructParamValue.class).getValue();
		String writerClass = writer.getValueOf("class", StringParamValue.class).getValue();
		Path dest = path(context, parameters.getValueOf("dataDestination", StringParamValue.class).getValue());
		StringParamValue dm = parameters.getValueOf("dataModelDestination", StringParamValue.class);
		Parameter mrOutput = parameters.getParameter("mr.output");
		boolean perChannel = mrOutput != null && mrOutput.getValueAs(BoolParamValue.class).getValue();
		Integer taskId = properties.getAs("mr.task.id", Integer.class);

		List<RecordChannel> channels = new ArrayList<RecordChannel>();
		if (input != null)
			for (Traversable<RecordChannel> t = input.build(); t.hasNext();)
				channels.add(t.next());
		try {
			for (RecordChannel ch : channels) {
				Path file = perChannel ? dest.appendPart(ch.getName()).appendPart("part-r-" + (taskId == null ? 0 : taskId)) : dest;
				DataWriter w = (DataWriter) Class.forName(writerClass).newInstance();
				w.open(fs.createFile(file, true), ch.getDataModel());
				for (RecordIterator it = ch.getRecordIterator(); it.hasNext();)
					w.write(it.next());
				w.close();
				if (dm != null && dm.getValue() != null && ch.getDataModel() != null) {
					OutputStream out = fs.createFile(path(context, dm.getValue()), true);
					DataModelFile.write(ch.getDataModel(), out);
					out.close();
				}
				if (!perChannel)
					break;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Path path(ExecutionContext context, String uri) {
		String p = uri.startsWith("file:") ? uri.substring("file:".length()) : uri;
		if (!p.startsWith("/") && context != null)
			p = context.resolvePath(p);
		return new Path(p);
	}

	@Override
	public void release() {
	}

	@Override
	public void cancel() {
	}
}
