// Stand-in for the text engine's query settings for the most frequent concepts.
package com.ibm.spss.textanalytics.extractor;

public class XtrTopMostFreqConfig {

	private int minNbD = 1;

	/** Minimum number of documents a concept must occur in. */
	public int getMinNbD() {
		return minNbD;
	}

	public void setMinNbD(int minNbD) {
		this.minNbD = minNbD;
	}
}
