// Stand-in for the Analytic Framework's marker of channels that carry no user data.
package com.qualara.analyticframework.api.pull;

public interface CustomRecordChannel extends RecordChannel {
}
