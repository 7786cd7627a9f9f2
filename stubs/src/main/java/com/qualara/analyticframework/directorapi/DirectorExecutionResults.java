// Stand-in for the Analytic Framework's results of a plan (or of a postAnalyze): a list of results, each
// readable as records, a container or a raw stream.
package com.qualara.analyticframework.directorapi;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

public class DirectorExecutionResults implements Iterable<DirectorExecutionResults.Result> {

	private final List<Result> results;

	public DirectorExecutionResults(Result... results) {
		this.results = new ArrayList<Result>(Arrays.asList(results));
	}

	@Override
	public Iterator<Result> iterator() {
		return results.iterator();
	}

	public abstract static class Result implements Closeable {

		public enum ResultType { RECORDS, CONTAINER, STREAM }

		private final String name;
		protected ResultType resultType = ResultType.RECORDS;

		public Result() {
			this(null);
		}

		public Result(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public ResultType getResultType() {
			return resultType;
		}

		@Override
		public abstract void close() throws IOException;

		public abstract InputStream asInputStream();

		public abstract ContainerChannel asContainerChannel();

		public abstract RecordChannel asRecordChannel();

		@Override
		public String toString() {
			return "Result(" + name + ", " + resultType + ")";
		}
	}
}
