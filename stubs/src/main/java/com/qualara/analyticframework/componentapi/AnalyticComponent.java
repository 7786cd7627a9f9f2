// Stand-in for the Analytic Framework's component API; the host creates components by component id (META-INF/services).
package com.qualara.analyticframework.componentapi;

import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

public interface AnalyticComponent {

	ComponentDescriptor getDescriptor();

	void init(ComponentContext context, Parameters parameters);

	void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers);

	void setInputData(TraversableBuilder<RecordChannel> inputData);

	void release();

	void cancel();
}
