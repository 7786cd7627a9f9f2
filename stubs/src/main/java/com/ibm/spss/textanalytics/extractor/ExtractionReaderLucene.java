// Stand-in for the text engine's repository reader: lead terms, types and counts from the term index
// (`<repo>/leadterm`) and the lead-term mapping index.
package com.ibm.spss.textanalytics.extractor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;

public class ExtractionReaderLucene {

	/** Type, occurrences and documents of one term, over the whole term index. */
	private static class TermStats {
		String type;
		long nbOccs;
		int nbDocs;
	}

	private String storagePath;
	private Directory termDir;
	private DirectoryReader termReader;
	private Map<String, TermStats> termStats;
	private int nbDocsWithTerms;
	private int nbMappedLeads;
	private int nbFollows;

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public void open() {
		try {
			termDir = FSDirectory.open(new File(storagePath, ExtractionWriterLucene.TERM_INDEX));
			termReader = StorageManagerLucene.openReader(termDir);
			nbMappedLeads = 0;
			nbFollows = 0;
			File mapping = new File(storagePath, StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
			if (mapping.isDirectory()) {
				Directory mappingDir = FSDirectory.open(mapping);
				DirectoryReader mappingReader = StorageManagerLucene.openReader(mappingDir);
				if (mappingReader != null) {
					Bits live = MultiFields.getLiveDocs(mappingReader);
					for (int i = 0; i < mappingReader.maxDoc(); i++) {
						if (live != null && !live.get(i))
							continue;
						nbMappedLeads++;
						nbFollows += mappingReader.document(i).getValues("follow").length;
					}
					mappingReader.close();
				}
				mappingDir.close();
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void close() {
		try {
			if (termReader != null)
				termReader.close();
			termDir.close();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Number of documents in the term index. */
	public int getTermNbDoc() {
		return termReader == null ? 0 : termReader.maxDoc();
	}

	/** Number of documents with at least one lead term. */
	public int getLeadTermNbDoc() {
		loadTermStats();
		return nbDocsWithTerms;
	}

	/** Number of distinct lead terms. */
	public int getNbLeadTerms() {
		return loadTermStats().size();
	}

	/** Number of leads (extracted or forced) in the lead-term mapping index. */
	public int getNbLeadAndForcedTerms() {
		return nbMappedLeads;
	}

	/** Number of lead-term occurrences over all documents. */
	public long getSumTotalTermFreq() {
		long sum = 0;
		for (TermStats s : loadTermStats().values())
			sum += s.nbOccs;
		return sum;
	}

	/** Number of follow terms in the lead-term mapping index. */
	public int getNbFollowTerms() {
		return nbFollows;
	}

	/** The lead terms of the document at that position in the term index, with their document frequencies. */
	public Set<TermInfo> getLeadTermInfoSetByDoc(int luceneDoc, int minNbDocs) {
		Map<String, TermStats> stats = loadTermStats();
		Set<TermInfo> result = new LinkedHashSet<TermInfo>();
		try {
			for (String occ : termReader.document(luceneDoc).getValues("termocc")) {
				String[] parts = occ.split("\t", -1);
				TermStats s = stats.get(parts[0]);
				result.add(new TermInfo(parts[0], parts[1], s.nbDocs, s.nbOccs));
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return result;
	}

	/** Every distinct lead term, in alphabetical order. */
	public Iterator<TermInfo> getLeadTermInfos() {
		List<TermInfo> infos = new ArrayList<TermInfo>();
		for (Map.Entry<String, TermStats> e : loadTermStats().entrySet())
			infos.add(new TermInfo(e.getKey(), e.getValue().type, e.getValue().nbDocs, e.getValue().nbOccs));
		return infos.iterator();
	}

	/** Type of a lead term; null if the term is not in the index. */
	public String getLeadTermType(String term) {
		TermStats s = loadTermStats().get(term);
		return s == null ? null : s.type;
	}

	/** Occurrences of a lead term; 0 if the term is not in the index. */
	public int getLeadTermNbOcc(String term) {
		TermStats s = loadTermStats().get(term);
		return s == null ? 0 : (int) s.nbOccs;
	}

	/** Reads the stored term occurrences of every document once. */
	private synchronized Map<String, TermStats> loadTermStats() {
		if (termStats != null)
			return termStats;
		termStats = new TreeMap<String, TermStats>();
		nbDocsWithTerms = 0;
		if (termReader == null)
			return termStats;
		try {
			Bits live = MultiFields.getLiveDocs(termReader);
			for (int i = 0; i < termReader.maxDoc(); i++) {
				if (live != null && !live.get(i))
					continue;
				Document doc = termReader.document(i);
				String[] occs = doc.getValues("termocc");
				if (occs.length > 0)
					nbDocsWithTerms++;
				for (String occ : occs) {
					String[] parts = occ.split("\t", -1);
					TermStats s = termStats.get(parts[0]);
					if (s == null) {
						s = new TermStats();
						s.type = parts[1];
						termStats.put(parts[0], s);
					}
					s.nbOccs += Long.parseLong(parts[2]);
					s.nbDocs++;
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return termStats;
	}
}
