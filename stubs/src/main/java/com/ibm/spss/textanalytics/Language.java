// Stand-in for the text engine's languages, named by their ISO codes.
package com.ibm.spss.textanalytics;

public enum Language {
	en, fr, de, es, it, pt, nl
}
