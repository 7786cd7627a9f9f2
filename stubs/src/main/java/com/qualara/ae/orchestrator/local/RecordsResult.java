// Stand-in host: a director result over records in memory (what the sort plan returns).
package com.qualara.ae.orchestrator.local;

import java.io.InputStream;

import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;

public class RecordsResult extends Result {

	private final RecordChannel channel;

	public RecordsResult(String name, RecordChannel channel) {
		super(name);
		this.channel = channel;
	}

	@Override
	public void close() {
	}

	@Override
	public InputStream asInputStream() {
		return null;
	}

	@Override
	public ContainerChannel asContainerChannel() {
		return null;
	}

	@Override
	public RecordChannel asRecordChannel() {
		return channel;
	}
}
