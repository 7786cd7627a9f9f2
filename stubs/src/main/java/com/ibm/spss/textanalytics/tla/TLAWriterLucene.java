// Stand-in for the text engine's TLA index writer: the TLA detail, term-pattern and type-pattern indexes, built in
// memory; shipped as serialized bytes, or merged from such bytes and copied into given directories on close.
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.utils.FileUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;

/**
 * TLA detail index ("tlalead"): one document per TLA instance, fields {@code docid}, {@code userdocid},
 * {@code start}, {@code end}, {@code name}, {@code term} and {@code type} (one per slot, in order),
 * {@code termpattern}, {@code typepattern}. Pattern indexes ("leadtermpattern", "typepattern"): one document per
 * document and distinct pattern, fields {@code docid}, {@code pattern}, {@code typepattern}.
 */
public class TLAWriterLucene {

	public static final String TLA_INDEX = "tlalead";
	public static final String TERM_PATTERN_INDEX = "leadtermpattern";
	public static final String TYPE_PATTERN_INDEX = "typepattern";

	private String storagePath;
	private Directory tlaTarget;
	private Directory termPatternTarget;
	private Directory typePatternTarget;

	private RAMDirectory tlaDir;
	private RAMDirectory termPatternDir;
	private RAMDirectory typePatternDir;
	private IndexWriter tlaWriter;
	private IndexWriter termPatternWriter;
	private IndexWriter typePatternWriter;
	private long totalElemIndexed;

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public void setTlaIndexDirectory(Directory dir) {
		this.tlaTarget = dir;
	}

	public void setTermPatternIndexDirectory(Directory dir) {
		this.termPatternTarget = dir;
	}

	public void setTypePatternIndexDirectory(Directory dir) {
		this.typePatternTarget = dir;
	}

	/** The indexes are always built in memory. */
	public void setStorageInMemoryMode(boolean inMemory) {
	}

	public void open() throws IOException {
		tlaDir = new RAMDirectory();
		termPatternDir = new RAMDirectory();
		typePatternDir = new RAMDirectory();
		tlaWriter = StorageManagerLucene.openWriter(tlaDir, OpenMode.CREATE);
		termPatternWriter = StorageManagerLucene.openWriter(termPatternDir, OpenMode.CREATE);
		typePatternWriter = StorageManagerLucene.openWriter(typePatternDir, OpenMode.CREATE);
		totalElemIndexed = 0;
	}

	/** Indexes the TLA instances of one document; a slot term that is a concept with a lead becomes the lead. */
	public void indexOneDoc(XtrResult result, long docId, String userDocId, String text) throws IOException {
		Map<String, String> leadOf = new HashMap<String, String>();
		Iterator<XtrRecordApi> concepts = result.getXtrRecords();
		while (concepts != null && concepts.hasNext()) {
			XtrRecordApi rec = concepts.next();
			if (rec.getLead() != null && !rec.getLead().isEmpty())
				leadOf.put(rec.getConcept(), rec.getLead());
		}
		String sDocId = Long.toString(docId);
		Set<String> termPatterns = new LinkedHashSet<String>();
		Set<String> typePatterns = new LinkedHashSet<String>();
		Iterator<XtrResult.TLARecord> tlas = result.getTLARecords();
		while (tlas != null && tlas.hasNext()) {
			XtrResult.TLARecord tla = tlas.next();
			List<String> terms = new ArrayList<String>();
			for (String term : tla.getTerms())
				terms.add(leadOf.containsKey(term) ? leadOf.get(term) : term);
			List<String> types = tla.getTypes();
			tlaWriter.addDocument(detailDocument(sDocId, userDocId, tla.getStartOffset(), tla.getEndOffset(),
					tla.getName(), terms, types));
			termPatterns.add(TLAInfo.joinPattern(terms) + "\t" + TLAInfo.joinPattern(types));
			typePatterns.add(TLAInfo.joinPattern(types));
			totalElemIndexed++;
		}
		for (String p : termPatterns) {
			String[] parts = p.split("\t", -1);
			termPatternWriter.addDocument(patternDocument(sDocId, parts[0], parts[1]));
		}
		for (String p : typePatterns)
			typePatternWriter.addDocument(patternDocument(sDocId, p, p));
	}

	public static Document detailDocument(String docId, String userDocId, int start, int end, String name,
			List<String> terms, List<String> types) {
		Document doc = new Document();
		doc.add(new StringField("docid", docId, Field.Store.YES));
		doc.add(new StoredField("userdocid", userDocId == null ? "" : userDocId));
		doc.add(new StoredField("start", start));
		doc.add(new StoredField("end", end));
		doc.add(new StoredField("name", name == null ? "" : name));
		for (String term : terms)
			doc.add(new StoredField("term", term));
		for (String type : types)
			doc.add(new StoredField("type", type));
		doc.add(new StringField("termpattern", TLAInfo.joinPattern(terms), Field.Store.YES));
		doc.add(new StoredField("typepattern", TLAInfo.joinPattern(types)));
		return doc;
	}

	public static Document patternDocument(String docId, String pattern, String typePattern) {
		Document doc = new Document();
		doc.add(new StringField("docid", docId, Field.Store.YES));
		doc.add(new StringField("pattern", pattern, Field.Store.YES));
		doc.add(new StoredField("typepattern", typePattern));
		return doc;
	}

	public void mergeTermPatternIndex(byte[] serialized) throws IOException {
		termPatternWriter.addIndexes(StorageManagerLucene.deserialize(serialized));
	}

	public void mergeTypePatternIndex(byte[] serialized) throws IOException {
		typePatternWriter.addIndexes(StorageManagerLucene.deserialize(serialized));
	}

	public void mergeTlaDetailIndex(byte[] serialized) throws IOException {
		tlaWriter.addIndexes(StorageManagerLucene.deserialize(serialized));
	}

	/** Number of TLA instances indexed since {@link #open()}. */
	public long getTotalElemIndexed() throws IOException {
		return totalElemIndexed;
	}

	/** Commits the three indexes, then copies them into the given directories, if any. */
	public void close() throws IOException {
		tlaWriter.close();
		termPatternWriter.close();
		typePatternWriter.close();
		if (tlaTarget != null)
			StorageManagerLucene.copyFiles(tlaDir, tlaTarget);
		if (termPatternTarget != null)
			StorageManagerLucene.copyFiles(termPatternDir, termPatternTarget);
		if (typePatternTarget != null)
			StorageManagerLucene.copyFiles(typePatternDir, typePatternTarget);
	}

	public byte[] serializeTermPatternIndex() throws IOException {
		return StorageManagerLucene.serialize(termPatternDir);
	}

	public byte[] serializeTypePatternIndex() throws IOException {
		return StorageManagerLucene.serialize(typePatternDir);
	}

	public byte[] serializeTlaDetailIndex() throws IOException {
		return StorageManagerLucene.serialize(tlaDir);
	}

	/** Removes the three TLA indexes of the repository. */
	public void delete() throws IOException {
		FileUtils.deletePath(new File(storagePath, TLA_INDEX).getPath(), true);
		FileUtils.deletePath(new File(storagePath, TERM_PATTERN_INDEX).getPath(), true);
		FileUtils.deletePath(new File(storagePath, TYPE_PATTERN_INDEX).getPath(), true);
	}
}
