// Stand-in for the SPSSML library's utilities: parses the settings XML (see 015_executeta/englishOpinions.xml).
package com.qualara.rosetta.spssml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.input.BOMInputStream;

public class SPSSMLUtils {

	public static SPSSMLRawBean loadSPSSML(InputStream in) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			return new SPSSMLRawBean(f.newDocumentBuilder().parse(new BOMInputStream(in)).getDocumentElement());
		} catch (Exception e) {
			throw new SPSSMLHelperException("Cannot read the SPSSML settings", e);
		}
	}
}
