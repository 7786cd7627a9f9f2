// Stand-in for the text engine's string helpers.
package com.ibm.spss.textanalytics.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	public static String stringRemoveChars(String s, String chars) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
			if (chars.indexOf(s.charAt(i)) < 0)
				b.append(s.charAt(i));
		return b.toString();
	}

	/** Splits on sep; a backslash makes the next character literal (so "\+" is a "+" inside a part). */
	public static List<String> splitWithEscape(String s, char sep) {
		List<String> parts = new ArrayList<String>();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				b.append(s.charAt(++i));
			} else if (c == sep) {
				parts.add(b.toString());
				b.setLength(0);
			} else {
				b.append(c);
			}
		}
		parts.add(b.toString());
		return parts;
	}
}
