// Stand-in for the text engine's word-normalizer presets: a large corpus asks for more occurrences of a spelling target.
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.Language;

public class WordNormalizerParamsSupplier {

	public static WordNormalizerParams createLargeCorpusParams(Language language) {
		return new WordNormalizerParams(language, 2);
	}

	public static WordNormalizerParams createSmallCorpusParams(Language language) {
		return new WordNormalizerParams(language, 1);
	}
}
