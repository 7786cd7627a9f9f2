// Stand-in for the text engine's iterative (MapReduce) word normalizer: crude suffix stripping and spelling variants.
package com.ibm.spss.textanalytics.grouping.mr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR.RecordStatus;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR.RecordType;

/**
 * One round = {@link #mapRecord} on every record, then {@link #reduceRecords} on each group of records with the same key.
 * Round 1 turns each WORD into CANDIDATE records keyed by its stem (and, with spelling correction, by each of its
 * one-deletion variants); the reducer links every word of a group to the best word of the group (go-word first, then
 * most frequent, then shortest, then alphabetical) as LINK records. Later rounds key the LINK records by their source
 * word and drop duplicates. The result does not depend on the order of the records nor on the number of rounds >= 2.
 */
public class WordNormalizer_MR {

	private static final String STEM_KEY = "S:";
	private static final String SPELLING_KEY = "E:";
	private static final String LINK_KEY = "L:";

	/** Inflection suffixes per language, {suffix, replacement}, longest first. */
	private static final Map<String, String[][]> INFLECTIONS = new HashMap<String, String[][]>();
	/** Derivation suffixes per language. */
	private static final Map<String, String[]> DERIVATIONS = new HashMap<String, String[]>();
	static {
		INFLECTIONS.put("en", new String[][] { { "ies", "y" }, { "ing", "" }, { "es", "" }, { "ed", "" }, { "s", "" }, { "e", "" } });
		INFLECTIONS.put("fr", new String[][] { { "aux", "al" }, { "es", "" }, { "s", "" }, { "x", "" }, { "e", "" } });
		INFLECTIONS.put("de", new String[][] { { "en", "" }, { "er", "" }, { "es", "" }, { "e", "" }, { "n", "" }, { "s", "" } });
		INFLECTIONS.put("es", new String[][] { { "es", "" }, { "s", "" }, { "a", "" }, { "o", "" } });
		INFLECTIONS.put("pt", new String[][] { { "es", "" }, { "s", "" }, { "a", "" }, { "o", "" } });
		INFLECTIONS.put("it", new String[][] { { "a", "" }, { "e", "" }, { "i", "" }, { "o", "" } });
		INFLECTIONS.put("nl", new String[][] { { "en", "" }, { "s", "" } });
		DERIVATIONS.put("en", new String[] { "ness", "ment", "ly" });
		DERIVATIONS.put("fr", new String[] { "ment" });
		DERIVATIONS.put("es", new String[] { "mente" });
		DERIVATIONS.put("it", new String[] { "mente" });
		DERIVATIONS.put("pt", new String[] { "mente" });
	}

	private final Dictionary dictionary;
	private final WordNormalizerParams params;

	public WordNormalizer_MR(Dictionary dictionary, WordNormalizerParams params) {
		this.dictionary = dictionary;
		this.params = params;
	}

	public boolean doLoadGlobalWordList() {
		return true;
	}

	public boolean doLoadTermList() {
		return true;
	}

	/** One WORD record for a word of the corpus word list. */
	public void createInputRecords(String word, int nbOccs, boolean isTerm, List<WordNormalizerRecord_MR> out) {
		String w = word.trim().toLowerCase();
		if (!w.isEmpty())
			out.add(new WordNormalizerRecord_MR(w, nbOccs, isTerm, RecordStatus.WORD));
	}

	/** One WORD record per word of a concept. */
	public void createInputRecordsFromTermList(String concept, long nbOccs, boolean isTerm,
			List<WordNormalizerRecord_MR> out) {
		for (String w : dictionary.tokenize(concept))
			out.add(new WordNormalizerRecord_MR(w, nbOccs, isTerm, RecordStatus.WORD));
	}

	public void mapRecord(WordNormalizerRecord_MR rec, List<WordNormalizerRecord_MR> out) {
		switch (rec.getRecordStatus()) {
		case WORD:
			String w = rec.getSourceWord();
			if (w.isEmpty() || dictionary.isStopWord(w) || !hasLetter(w))
				return;
			out.add(candidate(STEM_KEY + stem(w), rec, RecordType.SUFFIX_STRIPPER));
			if (params.isSpellCorrection() && w.length() >= params.getMinWordLength()) {
				for (String variant : deletionVariants(w))
					out.add(candidate(SPELLING_KEY + variant, rec, RecordType.SPELL_CORRECTOR));
			}
			return;
		case LINK:
			out.add(new WordNormalizerRecord_MR(LINK_KEY + rec.getSourceWord(), rec.getSourceWord(), rec.getNbOcc(),
					rec.getPathString(), rec.getTargetsString(), rec.isTerm(), rec.getRecordType(), RecordStatus.LINK));
			return;
		default:
			out.add(rec);
		}
	}

	/**
	 * Reduces the records of one key: LINK records pass once each; CANDIDATE records become LINK records from every
	 * word of the group that may be normalized to the best word of the group.
	 *
	 * @return false: no further round is needed once the candidates are linked
	 */
	public boolean reduceRecords(List<WordNormalizerRecord_MR> in, List<WordNormalizerRecord_MR> out) {
		Set<String> links = new LinkedHashSet<String>();
		Map<String, WordNormalizerRecord_MR> candidates = new TreeMap<String, WordNormalizerRecord_MR>();
		for (WordNormalizerRecord_MR rec : in) {
			if (rec.getRecordStatus() == RecordStatus.LINK) {
				if (links.add(rec.getTargetsString() + "\t" + rec.getRecordType()))
					out.add(rec);
			} else if (rec.getRecordStatus() == RecordStatus.CANDIDATE) {
				WordNormalizerRecord_MR known = candidates.get(rec.getSourceWord());
				if (known == null)
					candidates.put(rec.getSourceWord(), rec);
				else
					candidates.put(rec.getSourceWord(), new WordNormalizerRecord_MR(rec.getKey(), rec.getSourceWord(),
							Math.max(known.getNbOcc(), rec.getNbOcc()), "", "", known.isTerm() || rec.isTerm(),
							rec.getRecordType(), RecordStatus.CANDIDATE));
			}
		}
		if (candidates.size() < 2)
			return false;
		WordNormalizerRecord_MR best = null;
		for (WordNormalizerRecord_MR c : candidates.values())
			if (best == null || byBestTarget.compare(c, best) < 0)
				best = c;
		for (WordNormalizerRecord_MR c : candidates.values()) {
			if (c == best || !mayLink(c, best))
				continue;
			out.add(new WordNormalizerRecord_MR(LINK_KEY + c.getSourceWord(), c.getSourceWord(), c.getNbOcc(), "",
					best.getSourceWord(), c.isTerm(), c.getRecordType(), RecordStatus.LINK));
		}
		return false;
	}

	/** The word link of a LINK record (none for the other records). */
	public List<WordLink> makeLinks(WordNormalizerRecord_MR rec) {
		List<WordLink> links = new ArrayList<WordLink>();
		if (rec.getRecordStatus() != RecordStatus.LINK || rec.getTargetsString().isEmpty())
			return links;
		String source = rec.getSourceWord();
		String target = rec.getTargetsString();
		LinkType type;
		if (rec.getRecordType() == RecordType.SPELL_CORRECTOR)
			type = LinkType.IS_SPELLING_OF;
		else if (inflectionStem(source).equals(inflectionStem(target)))
			type = LinkType.IS_INFLECTION_OF;
		else
			type = LinkType.IS_DERIVATION_OF;
		links.add(new WordLink(source, type, target));
		return links;
	}

	private WordNormalizerRecord_MR candidate(String key, WordNormalizerRecord_MR word, RecordType type) {
		return new WordNormalizerRecord_MR(key, word.getSourceWord(), word.getNbOcc(), "", "", word.isTerm(), type,
				RecordStatus.CANDIDATE);
	}

	/** Go-words first, then more occurrences, then shorter, then alphabetical: a total order on the words. */
	private final Comparator<WordNormalizerRecord_MR> byBestTarget = new Comparator<WordNormalizerRecord_MR>() {
		@Override
		public int compare(WordNormalizerRecord_MR a, WordNormalizerRecord_MR b) {
			boolean goA = dictionary.isGoWord(a.getSourceWord());
			boolean goB = dictionary.isGoWord(b.getSourceWord());
			if (goA != goB)
				return goA ? -1 : 1;
			if (a.getNbOcc() != b.getNbOcc())
				return a.getNbOcc() > b.getNbOcc() ? -1 : 1;
			if (a.getSourceWord().length() != b.getSourceWord().length())
				return a.getSourceWord().length() - b.getSourceWord().length();
			return a.getSourceWord().compareTo(b.getSourceWord());
		}
	};

	private boolean mayLink(WordNormalizerRecord_MR source, WordNormalizerRecord_MR target) {
		String s = source.getSourceWord();
		String t = target.getSourceWord();
		if (s.length() < params.getMinWordLength())
			return false;
		if (source.getRecordType() == RecordType.SUFFIX_STRIPPER)
			return true;
		return !dictionary.isGoWord(s) && (dictionary.isGoWord(t) || target.getNbOcc() >= params.getMinNbOcc())
				&& editDistance(s, t) <= params.getMaxEditDistance();
	}

	/** The grouping stem: inflection stripped, then (if derivation is on) a derivation suffix. */
	String stem(String word) {
		String stem = inflectionStem(word);
		String[] derivations = DERIVATIONS.get(params.getLanguage().name());
		if (params.isDerivation() && derivations != null) {
			for (String suffix : derivations) {
				if (stem.endsWith(suffix) && isStem(stem.substring(0, stem.length() - suffix.length()))) {
					stem = stem.substring(0, stem.length() - suffix.length());
					break;
				}
			}
		}
		return stem;
	}

	/** The word with its first inflection suffix stripped that leaves a stem (see {@link #isStem}). */
	String inflectionStem(String word) {
		String[][] rules = INFLECTIONS.get(params.getLanguage().name());
		if (rules == null)
			return word;
		if (params.getLanguage().name().equals("en") && (word.endsWith("ss") || word.endsWith("us") || word.endsWith("is")))
			return word;
		for (String[] rule : rules) {
			if (!word.endsWith(rule[0]))
				continue;
			String stem = word.substring(0, word.length() - rule[0].length());
			if (!isStem(stem))
				continue;
			stem = stem + rule[1];
			int n = stem.length();
			if ((rule[0].equals("ing") || rule[0].equals("ed")) && n > 3 && stem.charAt(n - 1) == stem.charAt(n - 2)
					&& "aeiouylsz".indexOf(stem.charAt(n - 1)) < 0)
				stem = stem.substring(0, n - 1);
			return stem;
		}
		return word;
	}

	/** At least 3 characters, one of them a vowel. */
	private static boolean isStem(String s) {
		if (s.length() < 3)
			return false;
		for (int i = 0; i < s.length(); i++)
			if ("aeiouyàâäéèêëîïôöùûüáíóúãõ".indexOf(s.charAt(i)) >= 0)
				return true;
		return false;
	}

	private static boolean hasLetter(String w) {
		for (int i = 0; i < w.length(); i++)
			if (Character.isLetter(w.charAt(i)))
				return true;
		return false;
	}

	/** The word itself and the word with each one of its characters deleted. */
	private static Set<String> deletionVariants(String w) {
		Set<String> variants = new LinkedHashSet<String>();
		variants.add(w);
		for (int i = 0; i < w.length(); i++)
			variants.add(w.substring(0, i) + w.substring(i + 1));
		return variants;
	}

	/** Edit distance with insertions, deletions, substitutions and adjacent transpositions. */
	private static int editDistance(String a, String b) {
		int[][] d = new int[a.length() + 1][b.length() + 1];
		for (int i = 0; i <= a.length(); i++)
			d[i][0] = i;
		for (int j = 0; j <= b.length(); j++)
			d[0][j] = j;
		for (int i = 1; i <= a.length(); i++) {
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
				if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
					d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
			}
		}
		return d[a.length()][b.length()];
	}
}
