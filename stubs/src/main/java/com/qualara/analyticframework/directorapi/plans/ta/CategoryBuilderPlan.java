// Stand-in for the Analytic Framework's category-building plan: the term-link streams plus the text-link,
// category and descriptor streams (run by the shell "CategoryBuilderJob").
package com.qualara.analyticframework.directorapi.plans.ta;

import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.MapReduceExecutionPlan;

public interface CategoryBuilderPlan extends MapReduceExecutionPlan {

	ExecutionStream getTextLinkLinksMapStream();

	ExecutionStream getTextLinkLinksReduceStream();

	ExecutionStream getCategoryBuilderMapStream();

	ExecutionStream getCategoryBuilderReduceStream();

	ExecutionStream getAssignMPDescriptorToTopTermMapStream();

	ExecutionStream getAssignMPDescriptorToTopTermReduceStream();
}
