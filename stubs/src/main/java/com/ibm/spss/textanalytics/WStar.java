// Stand-in for the text engine's word-level generalization marks ("*" as a separate word).
package com.ibm.spss.textanalytics;

public enum WStar {
	NEITHER, LEFT, RIGHT, BOTH;

	/** The term with a "*" word on the given sides, e.g. LEFT: "* term". */
	public static String wrap(WStar w, String term) {
		switch (w) {
		case LEFT:
			return "* " + term;
		case RIGHT:
			return term + " *";
		case BOTH:
			return "* " + term + " *";
		default:
			return term;
		}
	}
}
