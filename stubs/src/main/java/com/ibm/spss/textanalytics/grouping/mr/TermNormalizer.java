// Stand-in for the text engine's term normalizer: words mapped to their normal form through the word normalizer's links.
package com.ibm.spss.textanalytics.grouping.mr;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.qualara.rosetta.spssml.SPSSMLUtils;

public class TermNormalizer {

	private final Dictionary dictionary;
	private final boolean spellCorrection;
	/** Per source word, its links of each kind; of several targets of one kind the alphabetically first is kept. */
	private final Map<String, Map<LinkType, String>> links = new HashMap<String, Map<LinkType, String>>();

	public TermNormalizer(Dictionary dictionary) {
		this.dictionary = dictionary;
		this.spellCorrection = false;
	}

	/** With the grouping options of the SPSSML: {@code <Grouping><Parameter name="SpellCorrection" value="1"/>}. */
	public TermNormalizer(Dictionary dictionary, InputStream spssml) {
		this.dictionary = dictionary;
		Map<String, String> params = WordNormalizerParams
				.readGroupingParameters(SPSSMLUtils.loadSPSSML(spssml).getElement());
		this.spellCorrection = "1".equals(params.get("SpellCorrection"));
	}

	/** Loads the word links (word → normal form). */
	public void load(Iterable<WordLink> wordLinks) {
		for (WordLink link : wordLinks) {
			Map<LinkType, String> byType = links.get(link.getSourceForm());
			if (byType == null) {
				byType = new HashMap<LinkType, String>();
				links.put(link.getSourceForm(), byType);
			}
			String known = byType.get(link.getLinkType());
			if (known == null || link.getTargetForm().compareTo(known) < 0)
				byType.put(link.getLinkType(), link.getTargetForm());
		}
	}

	public boolean isSpellCorrectionEnabled() {
		return spellCorrection;
	}

	/**
	 * The grouping key of a term: its non-stop words, each mapped to its normal form (inflection and derivation links,
	 * spelling links if asked), without diacritics, joined with a space.
	 */
	public String makeNormalizedKey(String term, String type, boolean useSpelling) {
		List<String> words = dictionary.tokenize(term);
		StringBuilder key = new StringBuilder();
		for (String word : words) {
			if (dictionary.isStopWord(word))
				continue;
			if (key.length() > 0)
				key.append(' ');
			key.append(stripDiacritics(normalizeWord(word, true, useSpelling)));
		}
		if (key.length() == 0) {
			if (words.isEmpty())
				return term.toLowerCase();
			for (String word : words) {
				if (key.length() > 0)
					key.append(' ');
				key.append(stripDiacritics(word));
			}
		}
		return key.toString();
	}

	/** The normal forms of the non-stop words of a term (inclusion links). */
	public TreeSet<String> getNormalizedComponentsAsTreeSet(String term, String type, boolean useDerivation,
			boolean stripDiacritics) {
		TreeSet<String> components = new TreeSet<String>();
		for (String word : dictionary.tokenize(term)) {
			if (dictionary.isStopWord(word))
				continue;
			String normal = normalizeWord(word, useDerivation, spellCorrection);
			components.add(stripDiacritics ? stripDiacritics(normal) : normal);
		}
		return components;
	}

	/** Follows the word's links transitively: inflection first, then derivation, then spelling. */
	private String normalizeWord(String word, boolean useDerivation, boolean useSpelling) {
		List<LinkType> kinds = new ArrayList<LinkType>();
		kinds.add(LinkType.IS_INFLECTION_OF);
		if (useDerivation)
			kinds.add(LinkType.IS_DERIVATION_OF);
		if (useSpelling)
			kinds.add(LinkType.IS_SPELLING_OF);
		Set<String> seen = new HashSet<String>();
		String current = word;
		while (seen.add(current)) {
			Map<LinkType, String> byType = links.get(current);
			if (byType == null)
				break;
			String next = null;
			for (LinkType kind : kinds) {
				next = byType.get(kind);
				if (next != null)
					break;
			}
			if (next == null)
				break;
			current = next;
		}
		return current;
	}

	private static String stripDiacritics(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
