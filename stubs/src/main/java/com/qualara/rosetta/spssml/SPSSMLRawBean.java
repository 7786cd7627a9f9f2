// Stand-in for the SPSSML library's settings bean: a wrapper on one element of the parsed settings file.
package com.qualara.rosetta.spssml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SPSSMLRawBean {

	private final Element element;

	public SPSSMLRawBean(Element element) {
		this.element = element;
	}

	/** The wrapped element; the engine stand-ins read their settings from it (see 015_executeta/englishOpinions.xml). */
	public Element getElement() {
		return element;
	}

	/** The template folder name: the root attribute templateName, "default" when absent or empty. */
	public String getTemplateName() {
		String name = element.getAttribute("templateName");
		return name.isEmpty() ? "default" : name;
	}

	public boolean hasChildren() {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return true;
		}
		return false;
	}

	/** Appends the XML text of the wrapped element. */
	public void write(StringBuffer out) {
		out.append(SPSSMLUtils.toXml(element));
	}
}
