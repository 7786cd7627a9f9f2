// Stand-in for the text engine's link kinds between terms (and between words, for the word normalizer).
package com.ibm.spss.textanalytics;

public enum LinkType {
	HAS_COOC, HAS_SPE, HAS_GEN, HAS_SPE_SEM, HAS_GEN_SEM, HAS_SPE_AND_SEM, HAS_EQU, HAS_GENERALIZE, HAS_PREF_TOP,
	IS_SPELLING_OF, IS_INFLECTION_OF, IS_DERIVATION_OF
}
