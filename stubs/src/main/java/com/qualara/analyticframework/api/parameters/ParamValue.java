// Stand-in for the Analytic Framework's parameter value.
package com.qualara.analyticframework.api.parameters;

public interface ParamValue {

	Object getValue();
}
