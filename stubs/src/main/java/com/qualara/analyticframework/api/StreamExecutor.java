// Stand-in for the Analytic Framework's stream executor. It creates a fresh component for each stream member
// by component id, wires the members as the data connections say ("application" = the member's application
// input data, or the input the host feeds), initialises them in order, then runs the sinks and pulls every
// output channel of the last members to its end. terminate() releases the components.
package com.qualara.analyticframework.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.orchestrator.shell.local.LocalExecutionConfig;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.impl.ComponentRegistry;
import com.qualara.analyticframework.impl.Sink;
import com.qualara.utilities.services.ServiceRegistrar;

public class StreamExecutor {

	private final ExecutionStream stream;
	private final ExecutionContext context;
	private final ContextProperties properties = new ContextProperties();
	private final TraversableBuilder<RecordChannel> feed;
	private final Map<String, AnalyticComponent> components = new HashMap<String, AnalyticComponent>();
	private final List<AnalyticComponent> order = new ArrayList<AnalyticComponent>();

	public static StreamExecutor newExecutor(ExecutionStream stream, ExecutionContext context, LocalExecutionConfig config) {
		return new StreamExecutor(stream, context, null, null);
	}

	/** Host only: `extra` is added to the context's properties, `feed` is the input of "application" connections without application data. */
	public StreamExecutor(ExecutionStream stream, ExecutionContext context, ContextProperties extra,
			TraversableBuilder<RecordChannel> feed) {
		this.stream = stream;
		this.context = context;
		this.feed = feed;
		if (context != null && context.getProperties() != null)
			properties.putAll(context.getProperties());
		if (extra != null)
			properties.putAll(extra);
		if (!properties.containsKey(FileSystemProvider.class.getName()))
			properties.put(FileSystemProvider.class.getName(), ServiceRegistrar.get().getService(FileSystemProvider.class));
	}

	public void execute() {
		for (RecordChannel ch : open())
			for (RecordIterator it = ch.getRecordIterator(); it.hasNext();)
				it.next();
	}

	/** Host only: creates and wires the components, runs the sinks, and returns the output channels of the last members, not pulled yet. */
	public List<RecordChannel> open() {
		Set<String> sources = new HashSet<String>();
		for (StreamComponent sc : stream.getComponents())
			sources.add(stream.getDataConnections().getSource(sc.getId()));
		List<RecordChannel> out = new ArrayList<RecordChannel>();
		for (StreamComponent sc : stream.getComponents()) {
			AnalyticComponent c = create(sc);
			if (sources.contains(sc.getId()))
				continue;
			if (c instanceof Sink)
				((Sink) c).run(context);
			else if (c instanceof RecordProducer)
				for (Traversable<? extends RecordChannel> t = ((RecordProducer) c).getRecordChannels(); t.hasNext();)
					out.add(t.next());
		}
		return out;
	}

	private AnalyticComponent create(final StreamComponent sc) {
		AnalyticComponent c = components.get(sc.getId());
		if (c != null)
			return c;
		c = ComponentRegistry.create(sc.getComponentId());
		c.init(new ComponentContext() {
			public ContextProperties getProperties() {
				return properties;
			}
		}, sc.getParameters());
		c.setInputContainers(new TraversableBuilder<ContainerChannel>() {
			public Traversable<ContainerChannel> build() {
				return AFUtils.toTraversable(new ArrayList<ContainerChannel>().iterator());
			}
		});
		c.setInputData(input(stream.getDataConnections().getSource(sc.getId()), sc.getId()));
		components.put(sc.getId(), c);
		order.add(c);
		return c;
	}

	private TraversableBuilder<RecordChannel> input(String source, String id) {
		if ("application".equals(source)) {
			IdMapping<TraversableBuilder<RecordChannel>> data = stream.getApplicationInputData();
			if (data != null && data.get(id) != null)
				return data.get(id);
			return feed;
		}
		if (source == null)
			return null;
		StreamComponent up = null;
		for (StreamComponent sc : stream.getComponents())
			if (sc.getId().equals(source))
				up = sc;
		final AnalyticComponent producer = create(up);
		return new TraversableBuilder<RecordChannel>() {
			List<RecordChannel> channels;

			public Traversable<RecordChannel> build() {
				if (channels == null) {
					channels = new ArrayList<RecordChannel>();
					for (Traversable<? extends RecordChannel> t = ((RecordProducer) producer).getRecordChannels(); t.hasNext();)
						channels.add(t.next());
				}
				return AFUtils.toTraversable(channels.iterator());
			}
		};
	}

	public void terminate() {
		for (AnalyticComponent c : order)
			c.release();
	}
}
