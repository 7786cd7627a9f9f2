// Stand-in for the text engine's link store writer.
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;

public interface LinkWriter {

	void open();

	void write(String sourceTerm, String sourceType, LinkType linkType, int iValue, int nbLinks, String targetTerm, String targetType);

	void close();
}
