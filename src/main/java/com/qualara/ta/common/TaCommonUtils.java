/*
 * Converts between the framework's Parameters and java.util.Properties, in both directions, as
 * string key–value pairs.
 */
package com.qualara.ta.common;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class TaCommonUtils {
	/**
	 * Merges every parameter's raw Properties into one; when two parameters share a key, the later
	 * one in iteration order wins.
	 */
	public static Properties convertParametersToProperties(Parameters parameters) {
		Properties props = new Properties();
		for (Iterator<Parameter> it = parameters.iterator(); it.hasNext();) {
			Parameter param = it.next();
			Properties prop = param.getRawValue();
			for (Object key : prop.keySet()) {
				Object val = prop.get(key);
				// Values whose string form is empty are dropped, so converting back to parameters
				// does not restore those keys.
				if (!val.toString().isEmpty())
					props.put(key, val.toString());
			}
		}
		return props;
	}

	public static List<Parameter> convertPropertiesToParameters(Properties properties) {
		ArrayList<Parameter> result = new ArrayList<Parameter>();
		// Each entry becomes a string parameter, in the Properties key-set order, which Properties
		// does not define.
		for (Object key : properties.keySet())
			result.add(Parameter.makeStringParam(key.toString(), properties.get(key).toString()));
		return result;
	}	
}
