// Stand-in for the text engine's synonym-rule manager: rules "target <- sources" from the SPSSML, applied to concepts.
package com.ibm.spss.textanalytics.synorules;

import java.util.Set;

import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

public abstract class SynoRulesManager {

	/** The result of applying the rules to a concept. */
	public static class SynoRuleResult {
		public String form;
		public int nbRulesApplied;
		public boolean isFullySubstitued;

		public SynoRuleResult(String form, int nbRulesApplied, boolean isFullySubstitued) {
			this.form = form;
			this.nbRulesApplied = nbRulesApplied;
			this.isFullySubstitued = isFullySubstitued;
		}
	}

	/** Loads the rules of {@code <Synonyms>}; sources are matched through the normalizer if one is given. */
	public abstract void initFromSPSSML(SPSSMLRawBean bean, TermNormalizer termNormalizer);

	public abstract void addSimpleRule(String from, String to);

	public abstract SynoRuleResult applySynoRules(String concept);

	/** The rule targets, a forced target written with a leading {@code !}. */
	public abstract Set<String> getTargets();

	/** The rule sources. */
	public abstract Set<String> getFollows();
}
