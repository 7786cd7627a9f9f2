/*
 * Carries the six paths returned by ExtractionJobBuilder.build: the CSV and data-model locations
 * for concepts, words and normalized non-linguistic data. There are no setters, but the fields are
 * package-private, so code in the same package can reassign them.
 */
package com.qualara.ta;

import com.qualara.utilities.path.Path;

public class ExtractionOutput {

	Path conceptsPath;
	
	Path conceptsDMPath;
	
	Path wordsPath;
	
	Path wordsDMPath;
	
	Path normalizedNonLingsPath;
	
	Path normalizedNonLingsDMPath;
	
	/**
	 * The argument order pairs each CSV path with its data-model path; swapping two adjacent Path
	 * arguments would still compile.
	 */
	public ExtractionOutput(Path conceptsPath, Path conceptsDMPath, Path wordsPath, Path wordsDMPath,
			Path normalizedNonLingsPath, Path normalizedNonLingsDMPath) {
		super();
		this.conceptsPath = conceptsPath;
		this.conceptsDMPath = conceptsDMPath;
		this.wordsPath = wordsPath;
		this.wordsDMPath = wordsDMPath;
		this.normalizedNonLingsPath = normalizedNonLingsPath;
		this.normalizedNonLingsDMPath = normalizedNonLingsDMPath;
	}

	public Path getConceptsPath() {
		return conceptsPath;
	}

	public Path getConceptsDMPath() {
		return conceptsDMPath;
	}

	public Path getWordsPath() {
		return wordsPath;
	}

	public Path getWordsDMPath() {
		return wordsDMPath;
	}

	public Path getNormalizedNonLingsPath() {
		return normalizedNonLingsPath;
	}

	public Path getNormalizedNonLingsDMPath() {
		return normalizedNonLingsDMPath;
	}

	@Override
	public String toString() {
		return "ExtractionOutput [conceptsPath=" + conceptsPath + ", conceptsDMPath=" + conceptsDMPath
				+ ", wordsPath=" + wordsPath + ", wordsDMPath=" + wordsDMPath + ", normalizedNonLingsPath="
				+ normalizedNonLingsPath + ", normalizedNonLingsDMPath=" + normalizedNonLingsDMPath + "]";
	}
	
}
