// Stand-in for the text engine's reader of the extractor settings: the <Extractor><Parameter name value/> of an SPSSML file.
package com.ibm.spss.spssml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;

public class ExtractionSettingsHelper {

	/** The extractor parameters the module reads; name() is the parameter name in the SPSSML. */
	public enum ParamName {
		FrequencyThresHold, textFields, Normalization, ExtractNonLingEntities, ExtractUniterms, UpperCase,
		TextualUnity, MinCharPerExtract, MaxCharPerExtract, PersonGrouping
	}

	private final Map<String, String> params = new HashMap<String, String>();

	public void loadFromSpssml(InputStream spssml) {
		params.clear();
		for (SPSSMLParametersBean p : SPSSMLUtils.getExtractorParameters(SPSSMLUtils.loadSPSSML(spssml)))
			params.put(p.getName(), p.getValue());
	}

	/** The parameter's value, null if the settings do not give it. */
	public String getParam(ParamName name) {
		return params.get(name.name());
	}
}
