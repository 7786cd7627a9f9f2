// Stand-in for the ASL-to-Analytic-Framework conversions: a JSON object becomes parameters, one per entry
// (string -> StringParamValue, boolean -> BoolParamValue, integer -> IntParamValue(Long), real -> its text as a
// StringParamValue, object -> StructParamValue, null -> a parameter without a value).
package com.qualara.aslafconversions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.qualara.ae.asl.compiler.terms.json.JObject;
import com.qualara.ae.asl.compiler.terms.json.JValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

public class AslAfConvert {

	/**
	 * The parameters of the JSON object found by following the keys of `path` from `json` (an empty path: `json`
	 * itself, which must hold an object).
	 */
	public static List<Parameter> jsonToParameters(JValue json, String[] path) {
		JValue v = json;
		for (String key : path)
			v = ((JObject) v.getValue()).get(key);
		if (v == null || !(v.getValue() instanceof JObject))
			throw new IllegalArgumentException("Not a JSON object: " + v);
		List<Parameter> params = new ArrayList<Parameter>();
		for (Map.Entry<String, JValue> e : ((JObject) v.getValue()).getEntries().entrySet())
			params.add(new Parameter(e.getKey(), toValue(e.getValue())));
		return params;
	}

	public static Parameter[] toParameters(List<Parameter> parameters) {
		return parameters.toArray(new Parameter[0]);
	}

	private static ParamValue toValue(JValue json) {
		Object v = json == null ? null : json.getValue();
		if (v == null)
			return null;
		if (v instanceof String)
			return new StringParamValue((String) v);
		if (v instanceof Boolean)
			return new BoolParamValue((Boolean) v);
		if (v instanceof Long)
			return new IntParamValue((Long) v);
		if (v instanceof JObject)
			return new StructParamValue(toParameters(jsonToParameters(json, new String[0])));
		return new StringParamValue(v.toString());
	}
}
