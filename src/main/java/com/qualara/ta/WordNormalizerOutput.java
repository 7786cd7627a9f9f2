package com.qualara.ta;

import com.qualara.utilities.path.Path;

/**
 * Paths for wordnormalizer data and datamodel
 */
public class WordNormalizerOutput {

	/**
	 * Both paths can be handed to the next WordNormalizerJobBuilder as its input.
	 */
	private Path wordNormalizerPath;
	private Path wordNormalizerDMPath;

	public WordNormalizerOutput(Path wordNormalizerPath, Path wordNormalizerDMPath) {
		this.wordNormalizerPath = wordNormalizerPath;
		this.wordNormalizerDMPath = wordNormalizerDMPath;
	}

	/**
	 * @return the wordnormalized path
	 */
	public Path getDataPath() {
		return wordNormalizerPath;
	}

	/**
	 * @return the wordnormalizer datamodel path
	 */
	public Path getDataModelPath() {
		return wordNormalizerDMPath;
	}
	
	public String toString() {
		return "WordNormalizerOutput [wordNormalizerPath=" + wordNormalizerPath + ", wordNormalizerDMPath=" + wordNormalizerDMPath + "]";
	}
	
}
