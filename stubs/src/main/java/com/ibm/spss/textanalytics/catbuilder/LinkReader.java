// Stand-in for the text engine's link store reader.
package com.ibm.spss.textanalytics.catbuilder;

import java.util.EnumSet;
import java.util.List;

import com.ibm.spss.textanalytics.LinkType;

public interface LinkReader {

	void open();

	void close();

	/**
	 * Paths from a term up to its top terms over the given link kinds; each link of a path goes from the more specific
	 * term (source) to the more generic one (target). Empty (and mutable) when the term has no generic term.
	 */
	List<List<LinkInfo>> getPathsToTop(String term, EnumSet<LinkType> genericLinkTypes);
}
