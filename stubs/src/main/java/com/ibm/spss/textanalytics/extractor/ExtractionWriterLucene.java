// Stand-in for the text engine's term and type index writer: one Lucene document per text document, built in memory;
// shipped as serialized bytes, or merged from such bytes and copied into given directories on close.
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.utils.FileUtils;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
import com.ibm.spss.textanalytics.XtrResult;

/**
 * Term index ("leadterm"): fields {@code docid}, {@code userdocid}, {@code text}, {@code term} (indexed, once per
 * distinct term) and {@code termocc} (stored {@code term\ttype\tcount}). Type index ("type"): {@code docid},
 * {@code type} (once per distinct type) and {@code termtype} (stored {@code term\ttype}).
 */
public class ExtractionWriterLucene {

	public static final String TERM_INDEX = "leadterm";
	public static final String TYPE_INDEX = "type";

	private String storagePath;
	private Directory termTarget;
	private Directory typeTarget;
	private boolean doIndexTerm = true;
	private boolean doIndexType = true;

	private RAMDirectory termDir;
	private RAMDirectory typeDir;
	private IndexWriter termWriter;
	private IndexWriter typeWriter;
	private long totalElemIndexed;

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	/** Where {@link #close()} puts the term index (an empty folder). */
	public void setTermDirectory(Directory dir) {
		this.termTarget = dir;
	}

	/** Where {@link #close()} puts the type index (an empty folder). */
	public void setTypeDirectory(Directory dir) {
		this.typeTarget = dir;
	}

	public void setDoIndexTerm(boolean doIndexTerm) {
		this.doIndexTerm = doIndexTerm;
	}

	public void setDoIndexType(boolean doIndexType) {
		this.doIndexType = doIndexType;
	}

	/** The indexes are always built in memory. */
	public void setStorageInMemoryMode(boolean inMemory) {
	}

	public void open() throws IOException {
		termDir = new RAMDirectory();
		typeDir = new RAMDirectory();
		termWriter = StorageManagerLucene.openWriter(termDir, OpenMode.CREATE);
		typeWriter = StorageManagerLucene.openWriter(typeDir, OpenMode.CREATE);
		totalElemIndexed = 0;
	}

	/** Indexes the concepts of one document (the lead of a concept when it has one). */
	public void indexOneDoc(XtrResult result, long docId, String userDocId, String text) throws IOException {
		Map<String, String> typeOf = new LinkedHashMap<String, String>();
		Map<String, Integer> countOf = new LinkedHashMap<String, Integer>();
		Iterator<XtrRecordApi> it = result.getXtrRecords();
		while (it != null && it.hasNext()) {
			XtrRecordApi rec = it.next();
			String lead = rec.getLead();
			String term = lead != null && !lead.isEmpty() ? lead : rec.getConcept();
			if (!typeOf.containsKey(term))
				typeOf.put(term, rec.getTypeName());
			Integer n = countOf.get(term);
			countOf.put(term, n == null ? 1 : n + 1);
		}
		String sDocId = Long.toString(docId);
		if (doIndexTerm) {
			termWriter.addDocument(termDocument(sDocId, userDocId, text, typeOf, countOf));
			for (int n : countOf.values())
				totalElemIndexed += n;
		}
		if (doIndexType)
			typeWriter.addDocument(typeDocument(sDocId, typeOf));
	}

	public static Document termDocument(String docId, String userDocId, String text, Map<String, String> typeOf,
			Map<String, Integer> countOf) {
		Document doc = new Document();
		doc.add(new StringField("docid", docId, Field.Store.YES));
		doc.add(new StoredField("userdocid", userDocId == null ? "" : userDocId));
		doc.add(new StoredField("text", text == null ? "" : text));
		for (Map.Entry<String, Integer> e : countOf.entrySet()) {
			doc.add(new StringField("term", e.getKey(), Field.Store.NO));
			doc.add(new StoredField("termocc", e.getKey() + "\t" + typeOf.get(e.getKey()) + "\t" + e.getValue()));
		}
		return doc;
	}

	public static Document typeDocument(String docId, Map<String, String> typeOf) {
		Document doc = new Document();
		doc.add(new StringField("docid", docId, Field.Store.YES));
		Set<String> types = new LinkedHashSet<String>(typeOf.values());
		for (String type : types)
			doc.add(new StringField("type", type, Field.Store.YES));
		for (Map.Entry<String, String> e : typeOf.entrySet())
			doc.add(new StoredField("termtype", e.getKey() + "\t" + e.getValue()));
		return doc;
	}

	public void mergeTermIndex(byte[] serialized) throws IOException {
		termWriter.addIndexes(StorageManagerLucene.deserialize(serialized));
	}

	public void mergeTypeIndex(byte[] serialized) throws IOException {
		typeWriter.addIndexes(StorageManagerLucene.deserialize(serialized));
	}

	/** Number of term occurrences indexed since {@link #open()}. */
	public long getTotalElemIndexed() throws IOException {
		return totalElemIndexed;
	}

	/** Commits both indexes, then copies them into the given directories, if any. */
	public void close() throws IOException {
		termWriter.close();
		typeWriter.close();
		if (termTarget != null)
			StorageManagerLucene.copyFiles(termDir, termTarget);
		if (typeTarget != null)
			StorageManagerLucene.copyFiles(typeDir, typeTarget);
	}

	public byte[] serializeTermIndex() throws IOException {
		return StorageManagerLucene.serialize(termDir);
	}

	public byte[] serializeTypeIndex() throws IOException {
		return StorageManagerLucene.serialize(typeDir);
	}

	/** Removes the term and type indexes of the repository. */
	public void delete() throws IOException {
		FileUtils.deletePath(new File(storagePath, TERM_INDEX).getPath(), true);
		FileUtils.deletePath(new File(storagePath, TYPE_INDEX).getPath(), true);
	}
}
