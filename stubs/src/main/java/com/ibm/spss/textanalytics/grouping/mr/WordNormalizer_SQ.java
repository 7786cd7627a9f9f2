// Stand-in for the text engine's in-process word normalizer: the MapReduce word normalizer's rounds run in memory.
package com.ibm.spss.textanalytics.grouping.mr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.ibm.spss.textanalytics.grouping.Dictionary;

public class WordNormalizer_SQ {

	/** As many rounds as the MapReduce path runs (TAExecutionShell). */
	private static final int NB_ROUNDS = 5;

	private final WordNormalizer_MR normalizer;
	private final List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();

	public WordNormalizer_SQ(Dictionary dictionary, WordNormalizerParams params) {
		this.normalizer = new WordNormalizer_MR(dictionary, params);
	}

	public boolean doLoadGlobalWordList() {
		return normalizer.doLoadGlobalWordList();
	}

	public boolean doLoadTermList() {
		return normalizer.doLoadTermList();
	}

	/** Loads the corpus words (WORD records of single words). */
	public void loadGlobalWordList(Iterator<WordNormalizerRecord_MR> words) {
		while (words.hasNext()) {
			WordNormalizerRecord_MR rec = words.next();
			normalizer.createInputRecords(rec.getSourceWord(), (int) rec.getNbOcc(), rec.isTerm(), records);
		}
	}

	/** Loads the concepts (WORD records whose word is a whole concept). */
	public void loadTermList(Iterator<WordNormalizerRecord_MR> concepts) {
		while (concepts.hasNext()) {
			WordNormalizerRecord_MR rec = concepts.next();
			normalizer.createInputRecordsFromTermList(rec.getSourceWord(), rec.getNbOcc(), rec.isTerm(), records);
		}
	}

	public List<WordLink> run() {
		List<WordNormalizerRecord_MR> current = records;
		for (int round = 0; round < NB_ROUNDS; round++) {
			Map<String, List<WordNormalizerRecord_MR>> byKey = new TreeMap<String, List<WordNormalizerRecord_MR>>();
			List<WordNormalizerRecord_MR> mapped = new ArrayList<WordNormalizerRecord_MR>();
			for (WordNormalizerRecord_MR rec : current)
				normalizer.mapRecord(rec, mapped);
			for (WordNormalizerRecord_MR rec : mapped) {
				List<WordNormalizerRecord_MR> group = byKey.get(rec.getKey());
				if (group == null) {
					group = new ArrayList<WordNormalizerRecord_MR>();
					byKey.put(rec.getKey(), group);
				}
				group.add(rec);
			}
			current = new ArrayList<WordNormalizerRecord_MR>();
			for (List<WordNormalizerRecord_MR> group : byKey.values())
				normalizer.reduceRecords(group, current);
		}
		List<WordLink> links = new ArrayList<WordLink>();
		for (WordNormalizerRecord_MR rec : current)
			links.addAll(normalizer.makeLinks(rec));
		return links;
	}
}
