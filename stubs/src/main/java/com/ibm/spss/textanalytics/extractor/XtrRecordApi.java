// Stand-in for the text engine's view of one extracted concept (occurrence or aggregate).
package com.ibm.spss.textanalytics.extractor;

public interface XtrRecordApi {

	String getConcept();

	int getNbOccs();

	/** Comma-separated document ids. */
	String getDocids();

	String getTypeName();

	String getLead();

	boolean isFullySubstitued();

	String getLang();

	int getOffsetBegin();

	/** Exclusive end. */
	int getOffsetEnd();

	boolean isInflected();

	String getKey();
}
