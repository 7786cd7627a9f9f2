// Stand-in for the text engine's default synonym-rule manager.
package com.ibm.spss.textanalytics.synorules;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

public class SynoRulesManagerDefault extends SynoRulesManager {

	/** Only the {@code <Synonyms>} of this language (or with no {@code lang}) are read; null: all. */
	private final Language language;
	private TermNormalizer termNormalizer;
	/** Normalized source → target (without its {@code !}). */
	private final Map<String, String> rules = new HashMap<String, String>();
	private final Set<String> targets = new LinkedHashSet<String>();
	private final Set<String> follows = new LinkedHashSet<String>();

	public SynoRulesManagerDefault() {
		this(null);
	}

	SynoRulesManagerDefault(Language language) {
		this.language = language;
	}

	/** Reads {@code <Synonyms lang=".."><Synonym target="[!]t"><Source>s</Source>...</Synonym></Synonyms>}. */
	@Override
	public void initFromSPSSML(SPSSMLRawBean bean, TermNormalizer termNormalizer) {
		this.termNormalizer = termNormalizer;
		NodeList synonymsList = bean.getElement().getElementsByTagName("Synonyms");
		for (int i = 0; i < synonymsList.getLength(); i++) {
			Element synonyms = (Element) synonymsList.item(i);
			String lang = synonyms.getAttribute("lang");
			if (language != null && !lang.isEmpty() && !lang.equals(language.name()))
				continue;
			NodeList synonymList = synonyms.getElementsByTagName("Synonym");
			for (int j = 0; j < synonymList.getLength(); j++) {
				Element synonym = (Element) synonymList.item(j);
				String target = synonym.getAttribute("target").trim();
				if (target.isEmpty() || target.equals("!"))
					continue;
				NodeList sources = synonym.getElementsByTagName("Source");
				for (int k = 0; k < sources.getLength(); k++)
					addRule(sources.item(k).getTextContent().trim(), target);
			}
		}
	}

	@Override
	public void addSimpleRule(String from, String to) {
		addRule(from, to);
	}

	private void addRule(String source, String target) {
		if (source.isEmpty())
			return;
		targets.add(target);
		follows.add(source);
		String key = normalize(source);
		if (!key.isEmpty() && !rules.containsKey(key))
			rules.put(key, target.startsWith("!") ? target.substring(1) : target);
	}

	/**
	 * The whole concept is a source: its target, fully substituted. Otherwise each word that is a source is replaced by
	 * its target (words joined with a space). No rule: the concept unchanged.
	 */
	@Override
	public SynoRuleResult applySynoRules(String concept) {
		String whole = rules.get(normalize(concept));
		if (whole != null)
			return new SynoRuleResult(whole, 1, true);
		String[] words = concept.trim().split("\\s+");
		if (words.length < 2)
			return new SynoRuleResult(concept, 0, false);
		int nbApplied = 0;
		StringBuilder form = new StringBuilder();
		for (String word : words) {
			String target = rules.get(normalize(word));
			if (target != null && !target.equals(word)) {
				word = target;
				nbApplied++;
			}
			if (form.length() > 0)
				form.append(' ');
			form.append(word);
		}
		if (nbApplied == 0)
			return new SynoRuleResult(concept, 0, false);
		return new SynoRuleResult(form.toString(), nbApplied, false);
	}

	@Override
	public Set<String> getTargets() {
		return targets;
	}

	@Override
	public Set<String> getFollows() {
		return follows;
	}

	private String normalize(String form) {
		if (termNormalizer != null)
			return termNormalizer.makeNormalizedKey(form, "", false);
		return form.trim().toLowerCase();
	}
}
