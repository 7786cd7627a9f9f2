// Stand-in for the Analytic Framework's marker of components that produce record channels.
package com.qualara.analyticframework.componentapi.componenttype;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

public interface RecordProducer {

	Traversable<? extends RecordChannel> getRecordChannels();
}
