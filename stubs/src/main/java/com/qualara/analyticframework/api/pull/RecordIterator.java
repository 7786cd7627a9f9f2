// Stand-in for the Analytic Framework's pull iterator over records.
package com.qualara.analyticframework.api.pull;

import com.qualara.datarecord.Record;

public interface RecordIterator {

	boolean hasNext();

	Record next();

	float getProgress();
}
