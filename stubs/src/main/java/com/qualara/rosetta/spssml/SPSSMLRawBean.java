// Stand-in for the SPSSML library's settings bean: a wrapper on one element of the parsed settings file.
package com.qualara.rosetta.spssml;

import org.w3c.dom.Element;

public class SPSSMLRawBean {

	private final Element element;

	public SPSSMLRawBean(Element element) {
		this.element = element;
	}

	/** The wrapped element; the engine stand-ins read their settings from it (see 015_executeta/englishOpinions.xml). */
	public Element getElement() {
		return element;
	}
}
