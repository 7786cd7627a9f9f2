// Stand-in for the SPSSML library's text-service bean: the <Extractor> section of a settings file.
package com.qualara.rosetta.spssml;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SPSSMLTextServiceBean extends SPSSMLRawBean {

	public SPSSMLTextServiceBean(Element element) {
		super(element);
	}

	/** Replaces the section's <Parameter> children with the given parameters. */
	public void setParameterss(List<SPSSMLParametersBean> parameters) {
		Element section = getElement();
		Node n = section.getFirstChild();
		while (n != null) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals("Parameter")
					|| n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
				section.removeChild(n);
			n = next;
		}
		for (SPSSMLParametersBean p : parameters) {
			Element e = section.getOwnerDocument().createElement("Parameter");
			e.setAttribute("name", p.getName());
			e.setAttribute("value", p.getValue());
			section.appendChild(e);
		}
	}
}
