// Stand-in for the text engine's word-normalizer settings; the SPSSML's <Grouping> parameters override the defaults.
package com.ibm.spss.textanalytics.grouping.mr;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLUtils;

public class WordNormalizerParams {

	private final Language language;
	private boolean spellCorrection = false;
	private int minWordLength = 4;
	private final int maxEditDistance = 1;
	private boolean derivation = true;
	private final int minNbOcc;

	WordNormalizerParams(Language language, int minNbOcc) {
		this.language = language;
		this.minNbOcc = minNbOcc;
	}

	/** Reads {@code <Grouping><Parameter name="SpellCorrection|MinWordLength|Derivation" value=".."/>}. */
	public void initWithSPSSML(InputStream spssml) throws SPSSMLHelperException {
		Map<String, String> params = readGroupingParameters(SPSSMLUtils.loadSPSSML(spssml).getElement());
		if (params.containsKey("SpellCorrection"))
			spellCorrection = "1".equals(params.get("SpellCorrection"));
		if (params.containsKey("Derivation"))
			derivation = "1".equals(params.get("Derivation"));
		if (params.containsKey("MinWordLength")) {
			try {
				minWordLength = Integer.parseInt(params.get("MinWordLength").trim());
			} catch (NumberFormatException e) {
				throw new SPSSMLHelperException("Bad MinWordLength in <Grouping>", e);
			}
		}
	}

	/** The name → value pairs of the {@code <Parameter>}s under {@code <Grouping>}. */
	static Map<String, String> readGroupingParameters(Element root) {
		Map<String, String> params = new HashMap<String, String>();
		NodeList groupings = root.getElementsByTagName("Grouping");
		for (int i = 0; i < groupings.getLength(); i++) {
			NodeList nodes = ((Element) groupings.item(i)).getElementsByTagName("Parameter");
			for (int j = 0; j < nodes.getLength(); j++) {
				Element p = (Element) nodes.item(j);
				params.put(p.getAttribute("name"), p.getAttribute("value"));
			}
		}
		return params;
	}

	Language getLanguage() {
		return language;
	}

	boolean isSpellCorrection() {
		return spellCorrection;
	}

	int getMinWordLength() {
		return minWordLength;
	}

	int getMaxEditDistance() {
		return maxEditDistance;
	}

	boolean isDerivation() {
		return derivation;
	}

	int getMinNbOcc() {
		return minNbOcc;
	}

	@Override
	public String toString() {
		return "WordNormalizerParams [language=" + language + ", spellCorrection=" + spellCorrection + ", minWordLength="
				+ minWordLength + ", maxEditDistance=" + maxEditDistance + ", derivation=" + derivation + ", minNbOcc="
				+ minNbOcc + "]";
	}
}
