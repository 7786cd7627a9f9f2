// Stand-in for the text engine's TLA reader: TLA instances (`<repo>/tlalead`), distinct patterns with their document
// frequencies (`<repo>/leadtermpattern`) and the document text they refer to.
package com.ibm.spss.textanalytics.tla;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;

public class TLAReaderLucene {

	private String storagePath;
	private Directory tlaDir;
	private Directory patternDir;
	private DirectoryReader tlaReader;
	private DirectoryReader patternReader;

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public void open() {
		try {
			tlaDir = FSDirectory.open(new File(storagePath, TLAWriterLucene.TLA_INDEX));
			patternDir = FSDirectory.open(new File(storagePath, TLAWriterLucene.TERM_PATTERN_INDEX));
			tlaReader = StorageManagerLucene.openReader(tlaDir);
			patternReader = StorageManagerLucene.openReader(patternDir);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void close() {
		try {
			if (tlaReader != null)
				tlaReader.close();
			if (patternReader != null)
				patternReader.close();
			tlaDir.close();
			patternDir.close();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Each distinct (term pattern, type pattern), with the number of documents holding it. */
	public Iterator<TLAInfo> getTlas() {
		Map<String, Set<String>> docsByPattern = new TreeMap<String, Set<String>>();
		for (Document doc : documents(patternReader)) {
			String key = doc.get("pattern") + "\t" + doc.get("typepattern");
			Set<String> docs = docsByPattern.get(key);
			if (docs == null) {
				docs = new HashSet<String>();
				docsByPattern.put(key, docs);
			}
			docs.add(doc.get("docid"));
		}
		List<TLAInfo> tlas = new ArrayList<TLAInfo>();
		for (Map.Entry<String, Set<String>> e : docsByPattern.entrySet()) {
			String[] parts = e.getKey().split("\t", -1);
			TLAInfo tla = new TLAInfo();
			tla.setTermPattern(parts[0]);
			tla.setTypePattern(parts[1]);
			tla.setTerms(tla.getTermsFromTermPattern());
			tla.setTypes(tla.getTypesFromTypePattern());
			tla.setGlobalFreq(e.getValue().size());
			tlas.add(tla);
		}
		return tlas.iterator();
	}

	/** Every TLA instance, ordered by document, then by position in the document. */
	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrder() {
		List<TLAInfo> tlas = new ArrayList<TLAInfo>();
		for (Document doc : documents(tlaReader)) {
			TLAInfo tla = new TLAInfo();
			tla.setDocId((int) Long.parseLong(doc.get("docid")));
			tla.setUserDocId(doc.get("userdocid"));
			tla.setStartOffset(doc.getField("start").numericValue().intValue());
			tla.setEndOffset(doc.getField("end").numericValue().intValue());
			tla.setName(doc.get("name"));
			tla.setTerms(new ArrayList<String>(Arrays.asList(doc.getValues("term"))));
			tla.setTypes(new ArrayList<String>(Arrays.asList(doc.getValues("type"))));
			tla.setTermPattern(doc.get("termpattern"));
			tla.setTypePattern(doc.get("typepattern"));
			tla.setGlobalFreq(1);
			tlas.add(tla);
		}
		Collections.sort(tlas, new Comparator<TLAInfo>() {
			@Override
			public int compare(TLAInfo a, TLAInfo b) {
				if (a.getDocId() != b.getDocId())
					return a.getDocId() < b.getDocId() ? -1 : 1;
				if (a.getStartOffset() != b.getStartOffset())
					return a.getStartOffset() < b.getStartOffset() ? -1 : 1;
				return a.getEndOffset() < b.getEndOffset() ? -1 : a.getEndOffset() == b.getEndOffset() ? 0 : 1;
			}
		});
		return tlas.iterator();
	}

	/** The text of the document with that extraction docid, from the term index; "" if absent. */
	public String getDocTextByLuceneDocId(int docId, ExtractionIndexReaderLucene termIndex) {
		DirectoryReader reader = termIndex.getIndexReader();
		if (reader == null)
			return "";
		try {
			TopDocs hits = new IndexSearcher(reader).search(new TermQuery(new Term("docid", Integer.toString(docId))), 1);
			if (hits.scoreDocs.length == 0)
				return "";
			String text = reader.document(hits.scoreDocs[0].doc).get("text");
			return text == null ? "" : text;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** The span [start, end) of the text, inside {@code <span class="hit">...</span>}. */
	public String getPatternSnippet(String text, int start, int end) {
		int from = Math.max(0, Math.min(start, text.length()));
		int to = Math.max(from, Math.min(end, text.length()));
		return "<span class=\"hit\">" + text.substring(from, to) + "</span>";
	}

	/** The live documents of an index; none if there is no index. */
	private static List<Document> documents(DirectoryReader reader) {
		List<Document> docs = new ArrayList<Document>();
		if (reader == null)
			return docs;
		try {
			Bits live = MultiFields.getLiveDocs(reader);
			for (int i = 0; i < reader.maxDoc(); i++)
				if (live == null || live.get(i))
					docs.add(reader.document(i));
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return docs;
	}
}
