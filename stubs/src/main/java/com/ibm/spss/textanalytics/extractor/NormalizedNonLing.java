// Stand-in for the text engine's pair of a non-linguistic entity and its normalized form.
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;

public class NormalizedNonLing {

	private final String originalForm;
	private final String normalizedForm;
	private final Language language;
	private final int offsetBegin;
	private final int offsetEnd;

	public NormalizedNonLing(String originalForm, String normalizedForm, Language language, int offsetBegin, int offsetEnd) {
		this.originalForm = originalForm;
		this.normalizedForm = normalizedForm;
		this.language = language;
		this.offsetBegin = offsetBegin;
		this.offsetEnd = offsetEnd;
	}

	public String getOriginalForm() {
		return originalForm;
	}

	public String getNormalizedForm() {
		return normalizedForm;
	}

	public Language getLanguage() {
		return language;
	}

	public int getOffsetBegin() {
		return offsetBegin;
	}

	public int getOffsetEnd() {
		return offsetEnd;
	}
}
