// Stand-in for the text engine's concept typer: user types (type_user file and SPSSML), then non-linguistic patterns.
package com.ibm.spss.textanalytics.extractor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.qualara.rosetta.spssml.SPSSMLUtils;

public class ConceptTypingApplier {

	/** Non-linguistic types, in priority order, with their patterns. */
	static final String[] NONLING_TYPES = { "url", "email", "Date", "Currency", "Percent", "Digit" };
	static final Pattern[] NONLING_PATTERNS = {
			Pattern.compile("(?:https?://|www\\.)[^\\s<>\"]*[^\\s<>\".,;:!?)]"),
			Pattern.compile("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)*\\.[A-Za-z]{2,}"),
			Pattern.compile("\\b\\d{1,4}[/.-]\\d{1,2}[/.-]\\d{1,4}\\b"),
			Pattern.compile("[$\u20ac\u00a3\u00a5]\\s?\\d+(?:[.,]\\d+)*|\\d+(?:[.,]\\d+)*\\s?[$\u20ac\u00a3\u00a5]"),
			Pattern.compile("\\d+(?:[.,]\\d+)*\\s?%"),
			Pattern.compile("(?<![\\p{L}\\d])\\d+(?:[.,]\\d+)*(?![\\p{L}\\d])") };

	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}']+");

	private final Map<String, String> userTypes = new HashMap<String, String>();

	/** Reads the user terms of the language from the SPSSML and from type_user (term TAB type lines); typeBase is not needed. */
	public void initWithXtrEnvir(InputStream spssml, InputStream typeBase, InputStream typeUser, String lang) {
		userTypes.clear();
		if (typeUser != null) {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(typeUser, "UTF-8"));
				String line;
				while ((line = r.readLine()) != null) {
					String[] f = line.split("\t");
					if (f.length >= 2 && !f[0].trim().isEmpty())
						userTypes.put(termKey(f[0]), f[1].trim());
				}
			} catch (IOException e) {
				throw new ExtractorException("cannot read the user types", e);
			}
		}
		if (spssml != null)
			userTypes.putAll(userTypes(SPSSMLUtils.loadSPSSML(spssml).getElement(), lang));
	}

	/** The type of a form: its user type, else its non-linguistic type, else "Unknown". */
	public String typeConcept(String form) {
		String type = userTypes.get(termKey(form));
		if (type != null)
			return type;
		type = nonLingType(form.trim());
		return type != null ? type : "Unknown";
	}

	/** The non-linguistic type the whole form matches, or null. */
	static String nonLingType(String form) {
		for (int i = 0; i < NONLING_PATTERNS.length; i++)
			if (NONLING_PATTERNS[i].matcher(form).matches())
				return NONLING_TYPES[i];
		return null;
	}

	/** A form as a lookup key: its words, lowercased, joined by one space. */
	static String termKey(String form) {
		StringBuilder b = new StringBuilder();
		for (String w : words(form)) {
			if (b.length() > 0)
				b.append(' ');
			b.append(w);
		}
		return b.toString();
	}

	/** The lowercased words of a form (letters, digits, inner apostrophes). */
	static List<String> words(String form) {
		List<String> words = new ArrayList<String>();
		Matcher m = WORD.matcher(form.toLowerCase(Locale.ROOT));
		while (m.find()) {
			String w = stripApostrophes(m.group());
			if (!w.isEmpty())
				words.add(w);
		}
		return words;
	}

	static String stripApostrophes(String w) {
		int b = 0, e = w.length();
		while (b < e && w.charAt(b) == '\'')
			b++;
		while (e > b && w.charAt(e - 1) == '\'')
			e--;
		return w.substring(b, e);
	}

	/** User term key -> type, from &lt;Types&gt;&lt;Type name lang&gt;&lt;Term&gt; (a Type without lang applies to every language). */
	static Map<String, String> userTypes(Element root, String lang) {
		Map<String, String> map = new HashMap<String, String>();
		for (Element types : sections(root, "Types"))
			for (Element type : children(types, "Type"))
				if (forLang(type, lang))
					for (Element term : children(type, "Term")) {
						String key = termKey(term.getTextContent());
						if (!key.isEmpty())
							map.put(key, type.getAttribute("name"));
					}
		return map;
	}

	/** Keys of the excluded terms of the language, from &lt;Excludes lang&gt;&lt;Term&gt;. */
	static List<String> excludedTerms(Element root, String lang) {
		List<String> list = new ArrayList<String>();
		for (Element excludes : sections(root, "Excludes"))
			if (forLang(excludes, lang))
				for (Element term : children(excludes, "Term"))
					list.add(termKey(term.getTextContent()));
		return list;
	}

	/** The extractor parameters, from &lt;Extractor&gt;&lt;Parameter name value/&gt;. */
	static Map<String, String> extractorParameters(Element root) {
		Map<String, String> map = new HashMap<String, String>();
		for (Element extractor : sections(root, "Extractor"))
			for (Element p : children(extractor, "Parameter"))
				map.put(p.getAttribute("name"), p.getAttribute("value"));
		return map;
	}

	static boolean forLang(Element e, String lang) {
		String l = e.getAttribute("lang");
		return l.isEmpty() || lang == null || l.equals(lang);
	}

	/** The element itself if it has the name, else its descendants of that name. */
	static List<Element> sections(Element root, String name) {
		List<Element> list = new ArrayList<Element>();
		if (root.getTagName().equals(name)) {
			list.add(root);
			return list;
		}
		NodeList nodes = root.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				list.add((Element) n);
		return list;
	}
}
