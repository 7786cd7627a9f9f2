// Stand-in for the Analytic Framework's text-analytics plan: the extraction streams plus the word normalizer
// and grouping streams (run by the shell "TextAnalyticsJob").
package com.qualara.analyticframework.directorapi.plans.ta;

import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.MapReduceExecutionPlan;

public interface TextAnalyticsPlan extends MapReduceExecutionPlan {

	ExecutionStream getWordNormalizerMapStream();

	ExecutionStream getWordNormalizerReducerStream();

	ExecutionStream getGroupingMapStream();

	ExecutionStream getGroupingReduceStream();

	ExecutionStream getGroupingStep2MapStream();

	ExecutionStream getGroupingStep2ReduceStream();

	ExecutionStream getGroupingStep3MapStream();

	ExecutionStream getGroupingStep3ReduceStream();
}
