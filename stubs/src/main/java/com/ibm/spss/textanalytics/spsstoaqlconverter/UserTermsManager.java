// Stand-in for the text engine's user-term reader: the forced user terms of a language, per type.
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;

import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;

public class UserTermsManager {

	/** Adds to out, type -> terms, every user term of the language marked forced="true" (lowercase). */
	public void getForcedTermsFromSPSSML(HashMap<String, ArrayList<String>> out, SPSSMLRawBean bean, String lang) {
		for (Element term : SPSSMLUtils.getUserTerms(bean, lang)) {
			if (!"true".equalsIgnoreCase(term.getAttribute("forced")))
				continue;
			String type = ((Element) term.getParentNode()).getAttribute("name");
			ArrayList<String> terms = out.get(type);
			if (terms == null) {
				terms = new ArrayList<String>();
				out.put(type, terms);
			}
			terms.add(term.getTextContent().trim().toLowerCase(Locale.ROOT));
		}
	}
}
