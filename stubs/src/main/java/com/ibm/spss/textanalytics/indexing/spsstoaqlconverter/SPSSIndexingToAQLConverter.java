// Stand-in for the text engine's SPSSML-to-AQL converter (indexing pass): compiles nothing, only writes the external
// dictionaries (one term a line) and the two CSV mapping tables the indexing-pass extractor and the extraction mapper read.
package com.ibm.spss.textanalytics.indexing.spsstoaqlconverter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;

import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ExcludeDictsManager;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;

public class SPSSIndexingToAQLConverter {

	/** The flag asks for the resources as external dictionaries, the only form the stand-in writes: it is ignored. */
	public SPSSIndexingToAQLConverter(boolean asExternalDicts) {
	}

	/**
	 * The initial indexing resources under idxDir/textAnalytics/externalDicts: per language, concept_&lt;lang&gt;/&lt;type&gt;.dict
	 * with the user terms of the settings, and core_&lt;lang&gt;/excludes_&lt;lang&gt;.txt.
	 */
	public void convertSPSSMLAsExternalDicts(String[] langs, SPSSMLRawBean bean, String idxDir) {
		File extDir = new File(new File(idxDir, "textAnalytics"), "externalDicts");
		try {
			for (String lang : langs) {
				Map<String, List<String>> typeToTerms = new LinkedHashMap<String, List<String>>();
				for (Element term : SPSSMLUtils.getUserTerms(bean, lang)) {
					String type = ((Element) term.getParentNode()).getAttribute("name");
					if (!typeToTerms.containsKey(type))
						typeToTerms.put(type, new ArrayList<String>());
					typeToTerms.get(type).add(term.getTextContent().trim().toLowerCase(Locale.ROOT));
				}
				writeDicts(typeToTerms, lang, extDir.getPath());
				new ExcludeDictsManager().generateDictFromSPSSML(bean, lang, new File(extDir, "core_" + lang).getPath());
			}
		} catch (IOException e) {
			throw new ConverterException("Cannot write the indexing resources in " + extDir, e);
		}
	}

	/** Writes extDir/concept_&lt;lang&gt;/abbrev.dict: the terms written in capitals, or of at most 4 characters. */
	public void createAbbrevDict(HashMap<String, ArrayList<String>> typeToTerms, String lang, String extDir) throws IOException {
		Collection<String> abbrevs = new TreeSet<String>();
		for (List<String> terms : typeToTerms.values()) {
			for (String term : terms) {
				boolean capitals = term.equals(term.toUpperCase(Locale.ROOT)) && !term.equals(term.toLowerCase(Locale.ROOT));
				if (term.length() <= 4 || capitals)
					abbrevs.add(term);
			}
		}
		File folder = new File(extDir, "concept_" + lang);
		folder.mkdirs();
		writeLines(new File(folder, "abbrev.dict"), abbrevs);
	}

	/** Writes extDir/concept_&lt;lang&gt;/&lt;type&gt;.dict, one term a line, for each type. */
	public void createExternalDicts(HashMap<String, ArrayList<String>> typeToTerms, String lang, String extDir) throws IOException {
		writeDicts(typeToTerms, lang, extDir);
	}

	/** Writes extDir/core_&lt;lang&gt;/followlead_mapping_table_&lt;lang&gt;.csv: header follow,lead then one row a pair. */
	public void createFollowToLeadTable(HashMap<String, String> followToLead, String lang, String extDir) throws IOException {
		writeTable(followToLead, "follow", "lead", new File(new File(extDir, "core_" + lang), "followlead_mapping_table_" + lang + ".csv"));
	}

	/** Writes extDir/core_&lt;lang&gt;/leadtype_mapping_table_&lt;lang&gt;.csv: header lead,type then one row a pair. */
	public void createLeadToTypeTable(HashMap<String, String> leadToType, String lang, String extDir) throws IOException {
		writeTable(leadToType, "lead", "type", new File(new File(extDir, "core_" + lang), "leadtype_mapping_table_" + lang + ".csv"));
	}

	private static void writeDicts(Map<String, ? extends List<String>> typeToTerms, String lang, String extDir) throws IOException {
		File folder = new File(extDir, "concept_" + lang);
		folder.mkdirs();
		for (Map.Entry<String, ? extends List<String>> e : typeToTerms.entrySet())
			writeLines(new File(folder, e.getKey() + ".dict"), new LinkedHashSet<String>(e.getValue()));
	}

	private static void writeLines(File file, Collection<String> lines) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String line : lines)
			text.append(line).append('\n');
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Comma-separated, RFC 4180 quoting, "\n" line ends: the host's CSV dialect. */
	private static void writeTable(Map<String, String> map, String keyHeader, String valueHeader, File file) throws IOException {
		file.getParentFile().mkdirs();
		StringBuilder text = new StringBuilder();
		text.append(keyHeader).append(',').append(valueHeader).append('\n');
		for (Map.Entry<String, String> e : new TreeMap<String, String>(map).entrySet())
			text.append(csvField(e.getKey())).append(',').append(csvField(e.getValue())).append('\n');
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String csvField(String s) {
		if (s == null)
			return "";
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)
			return s;
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}
}
