// Stand-in for the Analytic Framework's director that writes records after a plan: the host gives it a writer
// component, and a result that reads back what that writer wrote.
package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;

public interface PostAnalysisRecordWriter extends ExecutionDirector {

	void setWriterInfo(WriterInfo info);

	interface WriterInfo {

		StreamComponent writerComponent();

		Result resultFromWriter();
	}
}
