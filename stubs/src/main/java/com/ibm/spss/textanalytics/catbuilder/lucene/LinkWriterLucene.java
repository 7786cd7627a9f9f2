// Stand-in for the text engine's Lucene link store writer: one document per link in <repo>/<name> ("link" by default).
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.utils.FileUtils;
import java.io.File;
import java.io.IOException;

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

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;

public class LinkWriterLucene implements LinkWriter {

	static final String FIELD_SOURCE = "source";
	static final String FIELD_SOURCE_TYPE = "sourcetype";
	static final String FIELD_LINK_TYPE = "linktype";
	static final String FIELD_IVALUE = "ivalue";
	static final String FIELD_NB_LINKS = "nblinks";
	static final String FIELD_TARGET = "target";
	static final String FIELD_TARGET_TYPE = "targettype";

	private final File indexDir;
	private Directory directory;
	private IndexWriter writer;

	public LinkWriterLucene(String repositoryPath) {
		this(repositoryPath, LinkReaderLucene.DEFAULT_INDEX_NAME);
	}

	public LinkWriterLucene(String repositoryPath, String indexName) {
		this.indexDir = new File(repositoryPath, indexName);
	}

	/** Opens the store, keeping the links already in it. */
	@Override
	public void open() {
		open(true);
	}

	public void open(boolean append) {
		try {
			IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_47, null);
			config.setOpenMode(append ? OpenMode.CREATE_OR_APPEND : OpenMode.CREATE);
			directory = FSDirectory.open(indexDir);
			writer = new IndexWriter(directory, config);
		} catch (IOException e) {
			throw new StorageException("Cannot open the link index " + indexDir, e);
		}
	}

	@Override
	public void write(String sourceTerm, String sourceType, LinkType linkType, int iValue, int nbLinks, String targetTerm, String targetType) {
		Document doc = new Document();
		doc.add(new StringField(FIELD_SOURCE, nonNull(sourceTerm), Store.YES));
		doc.add(new StoredField(FIELD_SOURCE_TYPE, nonNull(sourceType)));
		doc.add(new StringField(FIELD_LINK_TYPE, linkType.name(), Store.YES));
		doc.add(new StoredField(FIELD_IVALUE, iValue));
		doc.add(new StoredField(FIELD_NB_LINKS, nbLinks));
		doc.add(new StringField(FIELD_TARGET, nonNull(targetTerm), Store.YES));
		doc.add(new StoredField(FIELD_TARGET_TYPE, nonNull(targetType)));
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Cannot write a link into " + indexDir, e);
		}
	}

	public void write(String sourceTerm, String sourceType, LinkType linkType, String targetTerm, String targetType) {
		write(sourceTerm, sourceType, linkType, 0, 0, targetTerm, targetType);
	}

	/** Removes the whole index folder (closing the writer first if it is open). */
	public void delete() {
		close();
		FileUtils.deletePath(indexDir.getPath(), true);
	}

	@Override
	public void close() {
		try {
			if (writer != null) {
				writer.close();
			}
			if (directory != null) {
				directory.close();
			}
		} catch (IOException e) {
			throw new StorageException("Cannot close the link index " + indexDir, e);
		} finally {
			writer = null;
			directory = null;
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
