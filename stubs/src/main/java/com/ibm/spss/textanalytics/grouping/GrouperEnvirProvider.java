// Stand-in for the text engine's grouping environment: where the grouper reads the corpus word list from.
package com.ibm.spss.textanalytics.grouping;

import java.io.InputStream;

public abstract class GrouperEnvirProvider {

	/** The corpus word list as CSV lines {@code word,nbOccs,isConcept(0/1)}. */
	public abstract InputStream getGlobalWordList() throws GrouperException;
}
