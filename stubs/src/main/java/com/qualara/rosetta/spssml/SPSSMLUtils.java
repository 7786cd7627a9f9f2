// Stand-in for the SPSSML library's utilities: parses the settings XML (see 015_executeta/englishOpinions.xml).
package com.qualara.rosetta.spssml;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.input.BOMInputStream;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SPSSMLUtils {

	public static SPSSMLRawBean loadSPSSML(InputStream in) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			return new SPSSMLRawBean(f.newDocumentBuilder().parse(new BOMInputStream(in)).getDocumentElement());
		} catch (Exception e) {
			throw new SPSSMLHelperException("Cannot read the SPSSML settings", e);
		}
	}

	/**
	 * The user terms of one language: the <Term> elements of <Types><Type name=".." lang=".."> (a Type without lang
	 * holds for every language; lang null = every Type). The type is the parent's name, the forced flag its
	 * attribute forced="true". Shared by the engine stand-ins that read user terms.
	 */
	public static List<Element> getUserTerms(SPSSMLRawBean bean, String lang) {
		List<Element> terms = new ArrayList<Element>();
		for (Element types : children(bean.getElement(), "Types")) {
			for (Element type : children(types, "Type")) {
				if (lang == null || langMatches(type, lang))
					terms.addAll(children(type, "Term"));
			}
		}
		return terms;
	}

	/** The excluded terms of one language, lowercase: the <Term>s of <Excludes lang=".."> (no lang: every language). */
	public static List<String> getExcludedTerms(SPSSMLRawBean bean, String lang) {
		List<String> terms = new ArrayList<String>();
		for (Element excludes : children(bean.getElement(), "Excludes")) {
			if (langMatches(excludes, lang)) {
				for (Element term : children(excludes, "Term"))
					terms.add(lower(term.getTextContent()));
			}
		}
		return terms;
	}

	/**
	 * Lead term -> type from the user resources: every user term (all languages) to its type, and every synonym
	 * target (a leading '!' marks it forced) that is a user term to that type. Keys lowercase.
	 */
	public static HashMap<String, String> getLeadTypeMap(SPSSMLRawBean bean) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Element term : getUserTerms(bean, null))
			map.put(lower(term.getTextContent()), ((Element) term.getParentNode()).getAttribute("name"));
		HashMap<String, String> targets = new HashMap<String, String>();
		for (Element synonyms : children(bean.getElement(), "Synonyms")) {
			for (Element synonym : children(synonyms, "Synonym")) {
				String target = lower(synonym.getAttribute("target"));
				if (target.startsWith("!"))
					target = target.substring(1).trim();
				String type = map.get(target);
				if (type != null)
					targets.put(target, type);
			}
		}
		map.putAll(targets);
		return map;
	}

	/**
	 * The delta of input against the template: a root holding the top-level sections of input that have no equal
	 * (whitespace aside) in the template, plus an empty section for each template section that input dropped.
	 */
	public static SPSSMLRawBean compareSpssml(InputStream template, InputStream input) {
		Element tmpl = loadSPSSML(template).getElement();
		Element in = loadSPSSML(input).getElement();
		Element delta = (Element) in.cloneNode(false);
		List<Element> tmplSections = canonicalChildren(tmpl);
		List<Element> inSections = canonicalChildren(in);
		for (Element s : inSections) {
			if (!containsEqual(tmplSections, s))
				delta.appendChild(s.cloneNode(true));
		}
		for (Element s : tmplSections) {
			if (!containsEqual(inSections, s) && children(delta, s.getTagName()).isEmpty())
				delta.appendChild(in.getOwnerDocument().createElement(s.getTagName()));
		}
		return new SPSSMLRawBean(delta);
	}

	public static void saveSpssml(SPSSMLRawBean bean, String path) {
		try {
			transformer().transform(new DOMSource(bean.getElement()), new StreamResult(new File(path)));
		} catch (Exception e) {
			throw new SPSSMLHelperException("Cannot write the SPSSML settings to " + path, e);
		}
	}

	/** The <Parameter name value> children of the <Extractor> section; empty if there is none. */
	public static List<SPSSMLParametersBean> getExtractorParameters(SPSSMLRawBean bean) {
		List<SPSSMLParametersBean> parameters = new ArrayList<SPSSMLParametersBean>();
		for (Element extractor : children(bean.getElement(), "Extractor")) {
			for (Element p : children(extractor, "Parameter"))
				parameters.add(new SPSSMLParametersBean(p.getAttribute("name"), p.getAttribute("value")));
		}
		return parameters;
	}

	/** The <Extractor> section, added to the root if the settings have none. */
	public static SPSSMLTextServiceBean getServiceExtractor(SPSSMLRawBean bean) {
		List<Element> extractors = children(bean.getElement(), "Extractor");
		if (!extractors.isEmpty())
			return new SPSSMLTextServiceBean(extractors.get(0));
		Element extractor = bean.getElement().getOwnerDocument().createElement("Extractor");
		bean.getElement().appendChild(extractor);
		return new SPSSMLTextServiceBean(extractor);
	}

	static String toXml(Element element) {
		try {
			StringWriter out = new StringWriter();
			transformer().transform(new DOMSource(element), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new SPSSMLHelperException("Cannot serialize the SPSSML settings", e);
		}
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals(name))
				list.add((Element) n);
		}
		return list;
	}

	private static boolean langMatches(Element e, String lang) {
		return e.getAttribute("lang").isEmpty() || e.getAttribute("lang").equalsIgnoreCase(lang);
	}

	private static String lower(String s) {
		return s.trim().toLowerCase(Locale.ROOT);
	}

	private static Transformer transformer() throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		return t;
	}

	/** Copies of the top-level child elements with the whitespace-only text removed, for isEqualNode. */
	private static List<Element> canonicalChildren(Element root) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element copy = (Element) n.cloneNode(true);
				stripWhitespace(copy);
				list.add(copy);
			}
		}
		return list;
	}

	private static void stripWhitespace(Node node) {
		Node n = node.getFirstChild();
		while (n != null) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.COMMENT_NODE
					|| (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty()))
				node.removeChild(n);
			else
				stripWhitespace(n);
			n = next;
		}
	}

	private static boolean containsEqual(List<Element> sections, Element section) {
		for (Element s : sections) {
			if (s.isEqualNode(section))
				return true;
		}
		return false;
	}
}
