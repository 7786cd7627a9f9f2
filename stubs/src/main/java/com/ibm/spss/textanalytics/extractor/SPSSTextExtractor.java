// Stand-in for the text engine's extractor: a plain in-process extractor of words, short phrases, user terms,
// non-linguistic entities and one "PAIR" text-link rule, configured from the SPSSML next to its resource folder.
package com.ibm.spss.textanalytics.extractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import com.ibm.spss.textanalytics.StaticFollowLeadManagerForAQL;
import com.ibm.spss.textanalytics.StaticLeadTypeManagerForAQL;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.qualara.rosetta.spssml.SPSSMLUtils;

public class SPSSTextExtractor {

	/** How the (absent) AQL modules would be compiled; nothing is compiled here. */
	public enum CompilationMode {
		none, concept, tla, tla_only, all, delta
	}

	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}']+");
	private static final Pattern GAP = Pattern.compile("[\\s\\-/'\u2019]*");
	private static final int MAX_PHRASE = 3;

	private String rootDir;
	private String lucenePath;
	private String extractionWorkingDir;
	private String[] moduleLangs = { "en" };
	private CompilationMode compil = CompilationMode.none;
	private String extract = "concept";
	private boolean indexingMode;
	private List<String> modulesToCompile = new ArrayList<String>();

	// loaded by init()
	private String lang = "en";
	private Set<String> stopWords = new HashSet<String>();
	private Map<String, String> userTypes = new HashMap<String, String>();
	private int maxUserTermWords;
	private Set<String> excludes = new HashSet<String>();
	private boolean uniterms = true;
	private boolean nonLing = true;
	private boolean upperCase = true;
	private Set<String> conceptDict;

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	/** Japanese morphology data: not used. */
	public void setNttDataBaseDir(String dir) {
	}

	/** Japanese morphology data: not used. */
	public void setNttDataIniDir(String dir) {
	}

	public void setLucenePath(String lucenePath) {
		this.lucenePath = lucenePath;
	}

	public void setModuleLangs(String[] langs) {
		this.moduleLangs = langs;
	}

	public void setCompil(CompilationMode compil) {
		this.compil = compil;
	}

	/** "concept": concepts only; anything else: concepts and text links. */
	public void setExtract(String extract) {
		this.extract = extract;
	}

	public void setIndexingMode(boolean indexingMode) {
		this.indexingMode = indexingMode;
	}

	public void setExtractionWorkingDir(String dir) {
		this.extractionWorkingDir = dir;
	}

	public void setModulesToCompile(List<String> modules) {
		this.modulesToCompile = modules;
	}

	/** Nothing to compile: checks that the resource folder exists. */
	public void compileAqlModules() {
		if (rootDir == null || !new File(rootDir).isDirectory())
			throw new ExtractorException("extractor resource folder not found: " + rootDir);
	}

	/**
	 * Loads the settings (SPSSML "spssml.xml" next to the resource folder), the stop words
	 * (textAnalytics/stopwords_&lt;lang&gt;.txt, else built in), the user types (SPSSML and temp/type_user_&lt;lang&gt;.txt);
	 * in indexing mode also the concept dictionaries, the excludes and the follow/lead and lead/type tables of
	 * textAnalytics/externalDicts.
	 */
	public void init() {
		if (rootDir == null)
			throw new ExtractorException("extractor resource folder not set");
		lang = moduleLangs != null && moduleLangs.length > 0 ? moduleLangs[0] : "en";
		File root = new File(rootDir);
		try {
			loadSettings(root);
			File stop = new File(root, "textAnalytics/stopwords_" + lang + ".txt");
			if (stop.isFile()) {
				stopWords = new HashSet<String>(readLines(stop));
			} else {
				String builtIn = Dictionary.builtInStopWords(lang);
				stopWords = new HashSet<String>(builtIn == null ? Collections.<String> emptyList() : Arrays.asList(builtIn.split(" ")));
			}
			File typeUser = new File(root, "temp/type_user_" + lang + ".txt");
			if (typeUser.isFile())
				for (String line : readLines(typeUser)) {
					String[] f = line.split("\t");
					if (f.length >= 2 && !userTypes.containsKey(ConceptTypingApplier.termKey(f[0])))
						userTypes.put(ConceptTypingApplier.termKey(f[0]), f[1].trim());
				}
			for (String key : userTypes.keySet())
				maxUserTermWords = Math.max(maxUserTermWords, key.split(" ").length);
			if (indexingMode)
				loadIndexingResources(new File(root, "textAnalytics/externalDicts"));
		} catch (IOException e) {
			throw new ExtractorException("cannot load the extractor resources of " + rootDir, e);
		}
	}

	private void loadSettings(File root) throws IOException {
		File spssml = new File(root.getAbsoluteFile().getParentFile(), "spssml.xml");
		if (!spssml.isFile() && extractionWorkingDir != null)
			spssml = new File(new File(extractionWorkingDir).getAbsoluteFile().getParentFile(), "spssml.xml");
		if (!spssml.isFile())
			return;
		InputStream in = new FileInputStream(spssml);
		Element settings;
		try {
			settings = SPSSMLUtils.loadSPSSML(in).getElement();
		} finally {
			in.close();
		}
		Map<String, String> params = ConceptTypingApplier.extractorParameters(settings);
		uniterms = !"0".equals(params.get("ExtractUniterms"));
		nonLing = !"0".equals(params.get("ExtractNonLingEntities"));
		upperCase = !"0".equals(params.get("UpperCase"));
		userTypes = ConceptTypingApplier.userTypes(settings, lang);
		excludes = new HashSet<String>(ConceptTypingApplier.excludedTerms(settings, lang));
	}

	private void loadIndexingResources(File externalDicts) throws IOException {
		File conceptDir = new File(externalDicts, "concept_" + lang);
		if (conceptDir.isDirectory()) {
			conceptDict = new HashSet<String>();
			File[] files = conceptDir.listFiles();
			if (files != null)
				for (File f : files)
					if (f.isFile())
						for (String line : readLines(f))
							conceptDict.add(ConceptTypingApplier.termKey(line.split("\t")[0]));
		}
		File core = new File(externalDicts, "core_" + lang);
		File ex = new File(core, "excludes_" + lang + ".txt");
		if (ex.isFile())
			for (String line : readLines(ex))
				excludes.add(ConceptTypingApplier.termKey(line));
		if (StaticFollowLeadManagerForAQL.getMap().isEmpty()) {
			File t = new File(core, "followlead_mapping_table_" + lang + ".csv");
			if (t.isFile())
				StaticFollowLeadManagerForAQL.init(readTable(t));
		}
		if (StaticLeadTypeManagerForAQL.getMap().isEmpty()) {
			File t = new File(core, "leadtype_mapping_table_" + lang + ".csv");
			if (t.isFile())
				StaticLeadTypeManagerForAQL.init(readTable(t));
		}
	}

	public void release() {
		stopWords = new HashSet<String>();
		userTypes = new HashMap<String, String>();
		excludes = new HashSet<String>();
		conceptDict = null;
	}

	/** A word or a non-linguistic entity of the detagged text. */
	private static final class Token {
		int begin, end, unit;
		String form; // as extracted (case kept only for words in capitals when UpperCase is on)
		String key; // lowercased
		String nonLingType; // null for words
		boolean eligible; // may be a concept or part of a phrase
	}

	/** A concept occurrence before the result is built. */
	private static final class Occurrence {
		int begin, end, unit;
		String form, type, lead;
	}

	/**
	 * Extracts the concepts (one record per occurrence, offsets into the detagged text) and, unless the mode is
	 * "concept", the "PAIR" text links (the first two non-overlapping concepts of each sentence or paragraph).
	 */
	public XtrResult extractOneDocument(String docId, String text, String docLang, boolean paragraphMode, int minChars,
			int maxChars) {
		String recordLang = docLang != null && !docLang.isEmpty() ? docLang : lang;
		String detagged = detag(text == null ? "" : text);
		List<Token> tokens = tokenize(detagged);
		assignUnits(detagged, tokens, paragraphMode, minChars, maxChars);

		// candidates, one per span
		Map<Long, Occurrence> bySpan = new LinkedHashMap<Long, Occurrence>();
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t.unit < 0)
				continue;
			if (t.nonLingType != null || (uniterms && t.eligible))
				addCandidate(bySpan, tokens, i, i + 1, t.nonLingType);
			// phrases of 2-3 adjacent eligible words of one unit
			for (int n = 2; n <= MAX_PHRASE && i + n <= tokens.size(); n++) {
				Token last = tokens.get(i + n - 1);
				if (!last.eligible || last.nonLingType != null || last.unit != t.unit || !allEligibleWords(tokens, i, i + n)
						|| !adjacent(detagged, tokens.get(i + n - 2), last))
					break;
				addCandidate(bySpan, tokens, i, i + n, null);
			}
			// user terms of any length
			StringBuilder key = new StringBuilder();
			for (int n = 1; n <= maxUserTermWords && i + n <= tokens.size(); n++) {
				Token u = tokens.get(i + n - 1);
				if (u.unit != t.unit || u.nonLingType != null || (n > 1 && !adjacent(detagged, tokens.get(i + n - 2), u)))
					break;
				if (n > 1)
					key.append(' ');
				key.append(u.key);
				if (userTypes.containsKey(key.toString()))
					addCandidate(bySpan, tokens, i, i + n, null);
			}
		}

		List<Occurrence> occurrences = new ArrayList<Occurrence>();
		for (Occurrence o : bySpan.values())
			if (accept(o))
				occurrences.add(o);
		Collections.sort(occurrences, new Comparator<Occurrence>() {
			@Override
			public int compare(Occurrence a, Occurrence b) {
				return a.begin != b.begin ? Integer.compare(a.begin, b.begin) : Integer.compare(a.end, b.end);
			}
		});

		List<XtrRecordApi> records = new ArrayList<XtrRecordApi>();
		for (Occurrence o : occurrences)
			records.add(toRecord(o, recordLang, docId));

		List<XtrResult.TLARecord> tlas = new ArrayList<XtrResult.TLARecord>();
		List<XtrRecordApi> tlaConcepts = new ArrayList<XtrRecordApi>();
		if (!"concept".equalsIgnoreCase(extract))
			findPairs(occurrences, recordLang, docId, tlas, tlaConcepts);

		List<String> tokenLines = new ArrayList<String>();
		for (Token t : tokens)
			tokenLines.add(t.form + "\t" + t.begin + "\t" + t.end + "\t" + (t.nonLingType != null ? t.nonLingType : "word"));
		return new XtrResult(detagged, records, tlas, tlaConcepts, tokenLines);
	}

	/** Tags become one space each; the five usual entities are decoded. */
	private static String detag(String text) {
		String s = TAG.matcher(text).replaceAll(" ");
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'")
				.replace("&amp;", "&");
	}

	/** Non-linguistic entities first (if enabled), then the words in between. */
	private List<Token> tokenize(String text) {
		List<Token> tokens = new ArrayList<Token>();
		boolean[] taken = new boolean[text.length()];
		if (nonLing) {
			for (int p = 0; p < ConceptTypingApplier.NONLING_PATTERNS.length; p++) {
				Matcher m = ConceptTypingApplier.NONLING_PATTERNS[p].matcher(text);
				while (m.find()) {
					if (m.end() == m.start() || isTaken(taken, m.start(), m.end()))
						continue;
					Arrays.fill(taken, m.start(), m.end(), true);
					Token t = new Token();
					t.begin = m.start();
					t.end = m.end();
					t.form = m.group();
					t.key = t.form.toLowerCase(Locale.ROOT);
					t.nonLingType = ConceptTypingApplier.NONLING_TYPES[p];
					t.eligible = true;
					tokens.add(t);
				}
			}
		}
		Matcher m = WORD.matcher(text);
		while (m.find()) {
			if (isTaken(taken, m.start(), m.end()))
				continue;
			String w = m.group();
			int b = m.start();
			while (w.startsWith("'")) {
				w = w.substring(1);
				b++;
			}
			while (w.endsWith("'"))
				w = w.substring(0, w.length() - 1);
			if (w.isEmpty())
				continue;
			Token t = new Token();
			t.begin = b;
			t.end = b + w.length();
			t.key = w.toLowerCase(Locale.ROOT);
			t.form = upperCase && w.length() >= 2 && w.equals(w.toUpperCase(Locale.ROOT)) && !w.equals(t.key) ? w : t.key;
			t.eligible = t.key.length() >= 2 && !stopWords.contains(t.key) && !isDigits(t.key);
			tokens.add(t);
		}
		Collections.sort(tokens, new Comparator<Token>() {
			@Override
			public int compare(Token a, Token b) {
				return Integer.compare(a.begin, b.begin);
			}
		});
		return tokens;
	}

	private static boolean isTaken(boolean[] taken, int b, int e) {
		for (int i = b; i < e; i++)
			if (taken[i])
				return true;
		return false;
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++)
			if (!Character.isDigit(s.charAt(i)))
				return false;
		return true;
	}

	/**
	 * Sentence mode: a unit ends at . ! ? ; or a line end. Paragraph mode: at a line end, or when it would exceed
	 * maxChars; units shorter than minChars are dropped (unit -1).
	 */
	private static void assignUnits(String text, List<Token> tokens, boolean paragraphMode, int minChars, int maxChars) {
		int unit = 0;
		int unitStart = -1;
		List<Token> current = new ArrayList<Token>();
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (i > 0) {
				String gap = text.substring(tokens.get(i - 1).end, t.begin);
				boolean boundary = paragraphMode ? gap.indexOf('\n') >= 0 || (maxChars > 0 && t.end - unitStart > maxChars)
						: hasSentenceEnd(gap);
				if (boundary) {
					closeUnit(current, paragraphMode, minChars);
					unit++;
					unitStart = -1;
				}
			}
			if (unitStart < 0)
				unitStart = t.begin;
			t.unit = unit;
			current.add(t);
		}
		closeUnit(current, paragraphMode, minChars);
	}

	private static boolean hasSentenceEnd(String gap) {
		for (int i = 0; i < gap.length(); i++)
			if (".!?;\n".indexOf(gap.charAt(i)) >= 0)
				return true;
		return false;
	}

	private static void closeUnit(List<Token> unit, boolean paragraphMode, int minChars) {
		if (paragraphMode && !unit.isEmpty() && unit.get(unit.size() - 1).end - unit.get(0).begin < minChars)
			for (Token t : unit)
				t.unit = -1;
		unit.clear();
	}

	/** Two tokens are adjacent when only spaces, hyphens, slashes or apostrophes separate them. */
	private static boolean adjacent(String text, Token a, Token b) {
		return GAP.matcher(text.substring(a.end, b.begin)).matches();
	}

	private static boolean allEligibleWords(List<Token> tokens, int from, int to) {
		for (int i = from; i < to; i++)
			if (!tokens.get(i).eligible || tokens.get(i).nonLingType != null)
				return false;
		return true;
	}

	private void addCandidate(Map<Long, Occurrence> bySpan, List<Token> tokens, int from, int to, String nonLingType) {
		Token first = tokens.get(from);
		Token last = tokens.get(to - 1);
		long span = ((long) first.begin << 32) | last.end;
		if (bySpan.containsKey(span))
			return;
		StringBuilder form = new StringBuilder();
		StringBuilder key = new StringBuilder();
		for (int i = from; i < to; i++) {
			if (i > from) {
				form.append(' ');
				key.append(' ');
			}
			form.append(tokens.get(i).form);
			key.append(tokens.get(i).key);
		}
		Occurrence o = new Occurrence();
		o.begin = first.begin;
		o.end = last.end;
		o.unit = first.unit;
		o.form = form.toString();
		String userType = userTypes.get(nonLingType != null ? ConceptTypingApplier.termKey(o.form) : key.toString());
		o.type = userType != null ? userType : nonLingType != null ? nonLingType : "Unknown";
		bySpan.put(span, o);
	}

	/** Drops excluded forms; in indexing mode, finds the lead and its type and keeps only the dictionary concepts. */
	private boolean accept(Occurrence o) {
		String key = ConceptTypingApplier.termKey(o.form);
		if (excludes.contains(key))
			return false;
		if (!indexingMode)
			return true;
		Map<String, String> followToLead = StaticFollowLeadManagerForAQL.getMap();
		Map<String, String> leadToType = StaticLeadTypeManagerForAQL.getMap();
		String lead = lookup(followToLead, o.form);
		if (lead == null && lookup(leadToType, o.form) != null)
			lead = leadToType.containsKey(o.form) ? o.form : o.form.toLowerCase(Locale.ROOT);
		if (conceptDict != null && !conceptDict.contains(key)
				&& (lead == null || !conceptDict.contains(ConceptTypingApplier.termKey(lead))))
			return false;
		if (lead == null)
			lead = o.form;
		if (excludes.contains(ConceptTypingApplier.termKey(lead)))
			return false;
		o.lead = lead;
		String type = lookup(leadToType, lead);
		if (type != null && !type.isEmpty())
			o.type = type;
		return true;
	}

	private static String lookup(Map<String, String> map, String form) {
		String v = map.get(form);
		return v != null ? v : map.get(form.toLowerCase(Locale.ROOT));
	}

	private XtrRecord toRecord(Occurrence o, String recordLang, String docId) {
		XtrRecord r = new XtrRecord();
		r.init(o.form, Integer.toString(o.begin), Integer.toString(o.end), recordLang, "1", o.type, o.lead, "0", docId);
		return r;
	}

	/** Per unit, the first two concepts of a left-to-right longest-match reading, if they differ. */
	private void findPairs(List<Occurrence> occurrences, String recordLang, String docId, List<XtrResult.TLARecord> tlas,
			List<XtrRecordApi> tlaConcepts) {
		Map<Integer, List<Occurrence>> byUnit = new LinkedHashMap<Integer, List<Occurrence>>();
		for (Occurrence o : occurrences) {
			List<Occurrence> l = byUnit.get(o.unit);
			if (l == null)
				byUnit.put(o.unit, l = new ArrayList<Occurrence>());
			l.add(o);
		}
		for (List<Occurrence> unit : byUnit.values()) {
			Occurrence first = longestAt(unit, 0, null);
			Occurrence second = first == null ? null : longestAt(unit, first.end, first);
			if (first == null || second == null)
				continue;
			String t1 = first.lead != null ? first.lead : first.form;
			String t2 = second.lead != null ? second.lead : second.form;
			tlas.add(new XtrResult.TLARecord("PAIR", Arrays.asList(t1, t2), Arrays.asList(first.type, second.type),
					first.begin, second.end));
			tlaConcepts.add(toRecord(first, recordLang, docId));
			tlaConcepts.add(toRecord(second, recordLang, docId));
		}
	}

	/** The longest occurrence starting first at or after from, whose form differs from other's; null if none. */
	private static Occurrence longestAt(List<Occurrence> unit, int from, Occurrence other) {
		Occurrence best = null;
		for (Occurrence o : unit) {
			if (o.begin < from || (other != null && o.form.equals(other.form)))
				continue;
			if (best == null || o.begin < best.begin || (o.begin == best.begin && o.end > best.end))
				best = o;
		}
		return best;
	}

	private static List<String> readLines(File f) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			String line;
			while ((line = r.readLine()) != null)
				if (!line.trim().isEmpty())
					lines.add(line.trim());
		} finally {
			r.close();
		}
		return lines;
	}

	/** A two-column CSV table with a header line: column 0 -> column 1. */
	private static Map<String, String> readTable(File f) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		CSVParser p = new CSVParser();
		p.open(new FileInputStream(f));
		try {
			p.next();
			List<String> rec;
			while ((rec = p.next()) != null)
				if (rec.size() >= 2)
					map.put(rec.get(0), rec.get(1));
		} finally {
			p.close();
		}
		return map;
	}
}
