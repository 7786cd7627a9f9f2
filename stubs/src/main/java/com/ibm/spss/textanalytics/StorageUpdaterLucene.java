// Stand-in for the text engine's index updater (1-pass mode): rewrites a serialized term, term-pattern or TLA-detail
// index built from raw concepts so that it holds lead terms, using the synonym rules and the lead-term mapping.
package com.ibm.spss.textanalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Bits;

import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;

public class StorageUpdaterLucene {

	/** Kinds of serialized index; the name starts the file name of a serialized part, up to a '-'. */
	public enum IndexName {
		INDEX_TERM_______, INDEX_TYPE_______, INDEX_TERMPATTERN, INDEX_TYPEPATTERN, INDEX_TLADETAIL__, INDEX_EMPTY______
	}

	/** The updated index and, when asked for, the type index built from it (else null). */
	public static class StorageUpdaterIndexPair {
		public byte[] mainIndex;
		public byte[] typeIndex;
	}

	/** Maps raw forms to lead forms and their types. */
	private static class LeadMapper {
		private final LeadTermMappingReaderLucene mapping;
		private final SynoRulesManager synoRules;

		LeadMapper(LeadTermMappingReaderLucene mapping, SynoRulesManager synoRules) {
			this.mapping = mapping;
			this.synoRules = synoRules;
		}

		/** The lead of the form, else the lead of its synonym form, else the synonym form. */
		String lead(String form) {
			String lead = mapping == null ? null : mapping.getLeadTerm(form);
			if (lead != null)
				return lead;
			String syno = form;
			if (synoRules != null) {
				SynoRulesManager.SynoRuleResult r = synoRules.applySynoRules(form);
				if (r != null && r.nbRulesApplied > 0)
					syno = r.form;
			}
			lead = mapping == null ? null : mapping.getLeadTerm(syno);
			return lead != null ? lead : syno;
		}

		/** The type of the lead in the mapping, else the given type. */
		String type(String lead, String type) {
			String t = mapping == null ? null : mapping.getLeadTermType(lead);
			return t != null && !t.isEmpty() ? t : type;
		}
	}

	public static StorageUpdaterIndexPair updateSerializedIndex(byte[] serializedIndex, IndexName indexName,
			LeadTermMappingReaderLucene mapping, SynoRulesManager synoRules, boolean buildType) {
		StorageUpdaterIndexPair pair = new StorageUpdaterIndexPair();
		try {
			if (indexName != IndexName.INDEX_TERM_______ && indexName != IndexName.INDEX_TERMPATTERN
					&& indexName != IndexName.INDEX_TLADETAIL__) {
				pair.mainIndex = serializedIndex;
				return pair;
			}
			LeadMapper mapper = new LeadMapper(mapping, synoRules);
			RAMDirectory input = StorageManagerLucene.deserialize(serializedIndex);
			DirectoryReader reader = DirectoryReader.open(input);
			RAMDirectory mainDir = new RAMDirectory();
			IndexWriter main = StorageManagerLucene.openWriter(mainDir, OpenMode.CREATE);
			RAMDirectory typeDir = buildType ? new RAMDirectory() : null;
			IndexWriter type = buildType ? StorageManagerLucene.openWriter(typeDir, OpenMode.CREATE) : null;
			Set<String> seenPatterns = new LinkedHashSet<String>();
			Bits live = MultiFields.getLiveDocs(reader);
			for (int i = 0; i < reader.maxDoc(); i++) {
				if (live != null && !live.get(i))
					continue;
				Document doc = reader.document(i);
				if (indexName == IndexName.INDEX_TERM_______)
					updateTermDocument(doc, mapper, main, type);
				else if (indexName == IndexName.INDEX_TERMPATTERN)
					updatePatternDocument(doc, mapper, main, seenPatterns);
				else
					updateTlaDocument(doc, mapper, main);
			}
			reader.close();
			main.close();
			pair.mainIndex = StorageManagerLucene.serialize(mainDir);
			if (type != null) {
				type.close();
				pair.typeIndex = StorageManagerLucene.serialize(typeDir);
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return pair;
	}

	/** Term document: counts of forms with the same lead are added up. */
	private static void updateTermDocument(Document doc, LeadMapper mapper, IndexWriter main, IndexWriter type)
			throws IOException {
		Map<String, String> typeOf = new LinkedHashMap<String, String>();
		Map<String, Integer> countOf = new LinkedHashMap<String, Integer>();
		for (String occ : doc.getValues("termocc")) {
			String[] parts = occ.split("\t", -1);
			String lead = mapper.lead(parts[0]);
			if (!typeOf.containsKey(lead))
				typeOf.put(lead, mapper.type(lead, parts[1]));
			Integer n = countOf.get(lead);
			countOf.put(lead, (n == null ? 0 : n) + Integer.parseInt(parts[2]));
		}
		String docId = doc.get("docid");
		main.addDocument(ExtractionWriterLucene.termDocument(docId, doc.get("userdocid"), doc.get("text"), typeOf, countOf));
		if (type != null)
			type.addDocument(ExtractionWriterLucene.typeDocument(docId, typeOf));
	}

	/** Pattern document: each slot term becomes its lead; patterns that become equal in a document are kept once. */
	private static void updatePatternDocument(Document doc, LeadMapper mapper, IndexWriter main, Set<String> seen)
			throws IOException {
		List<String> terms = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		mapSlots(doc.get("pattern"), doc.get("typepattern"), mapper, terms, types);
		String docId = doc.get("docid");
		String pattern = TLAInfo.joinPattern(terms);
		String typePattern = TLAInfo.joinPattern(types);
		if (seen.add(docId + "\t" + pattern + "\t" + typePattern))
			main.addDocument(TLAWriterLucene.patternDocument(docId, pattern, typePattern));
	}

	/** TLA document: each slot term becomes its lead. */
	private static void updateTlaDocument(Document doc, LeadMapper mapper, IndexWriter main) throws IOException {
		List<String> terms = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		String[] oldTerms = doc.getValues("term");
		String[] oldTypes = doc.getValues("type");
		for (int i = 0; i < oldTerms.length; i++) {
			String lead = mapper.lead(oldTerms[i]);
			terms.add(lead);
			types.add(mapper.type(lead, i < oldTypes.length ? oldTypes[i] : ""));
		}
		main.addDocument(TLAWriterLucene.detailDocument(doc.get("docid"), doc.get("userdocid"),
				doc.getField("start").numericValue().intValue(), doc.getField("end").numericValue().intValue(),
				doc.get("name"), terms, types));
	}

	private static void mapSlots(String pattern, String typePattern, LeadMapper mapper, List<String> terms,
			List<String> types) {
		List<String> oldTerms = Arrays.asList(pattern.split("_\\+_"));
		List<String> oldTypes = Arrays.asList(typePattern.split("_\\+_"));
		for (int i = 0; i < oldTerms.size(); i++) {
			String lead = mapper.lead(oldTerms.get(i));
			terms.add(lead);
			types.add(mapper.type(lead, i < oldTypes.size() ? oldTypes.get(i) : ""));
		}
	}
}
