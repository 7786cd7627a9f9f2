// Stand-in for the text engine's grouping helper: person partial grouping ("John Smith" ~ "Smith") within a key group.
package com.ibm.spss.textanalytics.grouping.mr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.grouping.Dictionary;

public class TermGroupingHelper {

	private static final String PERSON = "Person";

	/**
	 * Splits a group of records: a Person whose first word is a known first name goes to the group of its last word,
	 * and so does a one-word Person equal to such a last word; every other record stays in one group.
	 */
	public static List<List<XtrRecord>> reProcessKeys(List<XtrRecord> records, Dictionary dictionary) {
		Map<String, List<XtrRecord>> byLastName = new LinkedHashMap<String, List<XtrRecord>>();
		for (XtrRecord rec : records) {
			List<String> words = dictionary.tokenize(rec.getConcept());
			if (PERSON.equals(rec.getTypeName()) && words.size() > 1 && dictionary.isFirstName(words.get(0)))
				group(byLastName, words.get(words.size() - 1)).add(rec);
		}
		List<XtrRecord> others = new ArrayList<XtrRecord>();
		for (XtrRecord rec : records) {
			List<String> words = dictionary.tokenize(rec.getConcept());
			if (PERSON.equals(rec.getTypeName()) && words.size() > 1 && dictionary.isFirstName(words.get(0)))
				continue;
			if (PERSON.equals(rec.getTypeName()) && words.size() == 1 && byLastName.containsKey(words.get(0)))
				byLastName.get(words.get(0)).add(rec);
			else
				others.add(rec);
		}
		List<List<XtrRecord>> result = new ArrayList<List<XtrRecord>>();
		if (!others.isEmpty())
			result.add(others);
		result.addAll(byLastName.values());
		return result;
	}

	private static List<XtrRecord> group(Map<String, List<XtrRecord>> groups, String lastName) {
		List<XtrRecord> group = groups.get(lastName);
		if (group == null) {
			group = new ArrayList<XtrRecord>();
			groups.put(lastName, group);
		}
		return group;
	}
}
