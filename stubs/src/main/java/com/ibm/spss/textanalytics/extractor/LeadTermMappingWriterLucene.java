// Stand-in for the text engine's lead-term mapping index writer (`<repo>/leadterm_mapping`): one Lucene document per
// lead term with its type, counts and follows.
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.utils.FileUtils;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;

/**
 * Fields: {@code leadform} (indexed), {@code leadtype}, {@code leadnboccs} (occurrences of the group),
 * {@code ownnboccs} (occurrences of the lead form itself), {@code nbdocs}, {@code follow} (indexed, one per follow)
 * and {@code followtype} (one per follow, same order).
 */
public class LeadTermMappingWriterLucene {

	private String storagePath;
	private Directory dir;
	private IndexWriter writer;

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	private File folder() {
		return new File(storagePath, StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
	}

	/** Opens a new, empty index. */
	public void open() throws IOException {
		open(false);
	}

	/** Opens the index to add to it ({@code append}) or as a new, empty index. */
	public void open(boolean append) throws IOException {
		dir = FSDirectory.open(folder());
		writer = StorageManagerLucene.openWriter(dir, append ? OpenMode.CREATE_OR_APPEND : OpenMode.CREATE);
	}

	public void indexOneDoc(LeadTermInfo info) throws IOException {
		Document doc = new Document();
		doc.add(new StringField("leadform", info.getLeadform(), Field.Store.YES));
		doc.add(new StoredField("leadtype", info.getLeadtype() == null ? "" : info.getLeadtype()));
		doc.add(new StoredField("leadnboccs", info.getLeadnboccs()));
		doc.add(new StoredField("ownnboccs", info.getOwnNboccs()));
		doc.add(new StoredField("nbdocs", info.getNbDocs()));
		List<String> follows = info.getListFollows();
		List<String> followTypes = info.getListFollowTypes();
		for (int i = 0; i < follows.size(); i++) {
			doc.add(new StringField("follow", follows.get(i), Field.Store.YES));
			doc.add(new StoredField("followtype", i < followTypes.size() ? followTypes.get(i) : ""));
		}
		writer.addDocument(doc);
	}

	/** Adds the leads of a serialized mapping index. */
	public void merge(byte[] serialized) throws IOException {
		writer.addIndexes(StorageManagerLucene.deserialize(serialized));
	}

	/**
	 * Removes the leads whose group has fewer than {@code threshold} occurrences, unless they are forced terms, and
	 * every lead in {@code toRemove}.
	 */
	public void deleteRecordsBelowNbOccsThreshold(int threshold, List<String> forcedTerms, Set<String> toRemove)
			throws IOException {
		Set<String> forced = new HashSet<String>();
		for (String f : forcedTerms)
			forced.add(f.toLowerCase(Locale.ROOT));
		DirectoryReader reader = DirectoryReader.open(writer, true);
		try {
			Bits live = MultiFields.getLiveDocs(reader);
			for (int i = 0; i < reader.maxDoc(); i++) {
				if (live != null && !live.get(i))
					continue;
				Document doc = reader.document(i);
				String lead = doc.get("leadform");
				int nbOccs = doc.getField("leadnboccs").numericValue().intValue();
				boolean below = nbOccs < threshold && !forced.contains(lead.toLowerCase(Locale.ROOT));
				if (below || toRemove.contains(lead))
					writer.deleteDocuments(new Term("leadform", lead));
			}
		} finally {
			reader.close();
		}
	}

	public void close() throws IOException {
		writer.close();
		dir.close();
	}

	/** Removes the mapping index folder. */
	public void delete() throws IOException {
		FileUtils.deletePath(folder().getPath(), true);
	}
}
