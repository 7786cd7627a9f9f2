// Stand-in for the text engine's character-level generalization marks ("*" glued to the term).
package com.ibm.spss.textanalytics;

public enum AStar {
	NEITHER, LEFT, RIGHT, BOTH;

	/** The term with "*" on the given sides, e.g. LEFT: "*term". */
	public static String wrap(AStar a, String term) {
		switch (a) {
		case LEFT:
			return "*" + term;
		case RIGHT:
			return term + "*";
		case BOTH:
			return "*" + term + "*";
		default:
			return term;
		}
	}
}
