// Stand-in for the Analytic Framework's parameter value.
package com.qualara.analyticframework.api.parameters.values;

public interface ParamValue {

	Object getValue();
}
