// Stand-in for the text engine's normalizer of non-linguistic entities (numbers, amounts, dates, e-mail addresses, URLs).
package com.ibm.spss.textanalytics.extractor;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

public class NonLingNormalizer {

	private static final Pattern DATE = Pattern.compile("(\\d{1,4})[/.-](\\d{1,2})[/.-](\\d{1,4})");

	/** Type name -> normalize on/off (absent = on). */
	private final Map<String, Boolean> enabled = new HashMap<String, Boolean>();
	/** Date order from the SPSSML ("DMY", "MDY", "YMD"), or null for the language's usual order. */
	private String dateOrder;

	/** Reads &lt;NonLinguistic&gt;&lt;Type name=".." normalize="0|1" order="DMY"/&gt;. */
	public void initFromSPSSML(SPSSMLRawBean bean) {
		enabled.clear();
		dateOrder = null;
		for (Element section : ConceptTypingApplier.sections(bean.getElement(), "NonLinguistic"))
			for (Element type : ConceptTypingApplier.children(section, "Type")) {
				String name = type.getAttribute("name");
				if (!type.getAttribute("normalize").isEmpty())
					enabled.put(name, !"0".equals(type.getAttribute("normalize")));
				if (name.equals("Date") && !type.getAttribute("order").isEmpty())
					dateOrder = type.getAttribute("order").toUpperCase(Locale.ROOT);
			}
	}

	/** The canonical form of a non-linguistic entity; unchanged if its type is not normalized or it cannot be read. */
	public String normalizeNonLing(String form, String typeName, Language lang) throws NonLingNormalizerException {
		if (form == null || typeName == null || Boolean.FALSE.equals(enabled.get(typeName)))
			return form;
		if (typeName.equals("Digit") || typeName.equals("Currency") || typeName.equals("Percent")) {
			String s = form.replaceAll("\\s+", "");
			if (lang == null || lang == Language.en)
				return s.replaceAll("(?<=\\d),(?=\\d{3}(?!\\d))", "");
			return s.replaceAll("(?<=\\d)\\.(?=\\d{3}(?!\\d))", "");
		}
		if (typeName.equals("email") || typeName.equals("url"))
			return form.toLowerCase(Locale.ROOT);
		if (typeName.equals("Date"))
			return normalizeDate(form, lang);
		return form;
	}

	private String normalizeDate(String form, Language lang) {
		Matcher m = DATE.matcher(form.trim());
		if (!m.matches())
			return form;
		String order = dateOrder != null ? dateOrder : (lang == null || lang == Language.en ? "MDY" : "DMY");
		if (m.group(1).length() == 4)
			order = "YMD";
		int y = 0, mo = 0, d = 0;
		for (int i = 0; i < 3 && i < order.length(); i++) {
			int v = Integer.parseInt(m.group(i + 1));
			switch (order.charAt(i)) {
			case 'Y':
				y = m.group(i + 1).length() <= 2 ? (v < 50 ? 2000 + v : 1900 + v) : v;
				break;
			case 'M':
				mo = v;
				break;
			default:
				d = v;
			}
		}
		try {
			return LocalDate.of(y, mo, d).toString();
		} catch (DateTimeException e) {
			return form;
		}
	}
}
