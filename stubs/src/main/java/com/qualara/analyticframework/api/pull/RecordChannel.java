// Stand-in for the Analytic Framework's named record stream with its data model.
package com.qualara.analyticframework.api.pull;

import com.qualara.datamodel.DataModel;

public interface RecordChannel {

	String getName();

	RecordIterator getRecordIterator();

	DataModel getDataModel();
}
