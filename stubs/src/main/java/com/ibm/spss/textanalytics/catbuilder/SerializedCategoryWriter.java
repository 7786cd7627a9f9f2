// Stand-in for the text engine's serialized category store: <repo>/serializedcategory, one document per category tree.
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import com.ibm.spss.textanalytics.StorageException;

public class SerializedCategoryWriter {

	public static final String INDEX_NAME = "serializedcategory";

	private static final String FIELD_TERM = "term";
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_NB_DESCRIPTORS = "nbdesc";
	private static final String FIELD_TREE = "tree";

	private final File indexDir;
	private Directory directory;
	private IndexWriter writer;

	public SerializedCategoryWriter(String repositoryPath) {
		this.indexDir = new File(repositoryPath, INDEX_NAME);
	}

	/** Opens a new, empty store (the serialized categories of a previous build are dropped). */
	public void open() {
		try {
			IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_47, null);
			config.setOpenMode(OpenMode.CREATE);
			directory = FSDirectory.open(indexDir);
			writer = new IndexWriter(directory, config);
		} catch (IOException e) {
			throw new StorageException("Cannot open the serialized category index " + indexDir, e);
		}
	}

	public void write(SerializedCategory category) {
		Document doc = new Document();
		doc.add(new StringField(FIELD_TERM, category.getTerm(), Store.YES));
		doc.add(new StoredField(FIELD_TYPE, category.getType() == null ? "" : category.getType()));
		doc.add(new StoredField(FIELD_NB_DESCRIPTORS, category.getNbDescriptors()));
		doc.add(new StoredField(FIELD_TREE, category.getSerialized()));
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Cannot write into the serialized category index " + indexDir, e);
		}
	}

	public void close() {
		try {
			if (writer != null) {
				writer.close();
			}
			if (directory != null) {
				directory.close();
			}
		} catch (IOException e) {
			throw new StorageException("Cannot close the serialized category index " + indexDir, e);
		} finally {
			writer = null;
			directory = null;
		}
	}

	/** The serialized categories of a repository, in the order they were written (empty when there is no store). */
	public static List<SerializedCategory> readAll(String repositoryPath) {
		List<SerializedCategory> result = new ArrayList<SerializedCategory>();
		List<Document> docs = StorageManagerLucene.readDocuments(new File(repositoryPath, INDEX_NAME));
		if (docs != null)
			for (Document doc : docs)
				result.add(new SerializedCategory(doc.get(FIELD_TERM), doc.get(FIELD_TYPE),
						doc.getField(FIELD_NB_DESCRIPTORS).numericValue().intValue(), doc.get(FIELD_TREE)));
		return result;
	}
}
