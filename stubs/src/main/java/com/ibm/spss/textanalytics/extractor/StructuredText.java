// Stand-in for the text engine's structured-text settings: per-type minimum frequencies read from the SPSSML.
package com.ibm.spss.textanalytics.extractor;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.qualara.rosetta.spssml.SPSSMLUtils;

public class StructuredText {

	public static class StructuredTextManager {

		/** Type name -> threshold, from &lt;StructuredText&gt;&lt;Type name=".." threshold=".."/&gt;; empty if absent. */
		public Map<String, Integer> getTypeToThreshold(InputStream spssml) {
			Map<String, Integer> result = new HashMap<String, Integer>();
			Element root = SPSSMLUtils.loadSPSSML(spssml).getElement();
			for (Element section : ConceptTypingApplier.sections(root, "StructuredText"))
				for (Element type : ConceptTypingApplier.children(section, "Type"))
					if (!type.getAttribute("name").isEmpty() && !type.getAttribute("threshold").trim().isEmpty())
						result.put(type.getAttribute("name"), Integer.valueOf(type.getAttribute("threshold").trim()));
			return result;
		}
	}
}
