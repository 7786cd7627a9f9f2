// Stand-in for the text engine's term-component table writer: lead term → normalized components, in repo/termcomponent.
package com.ibm.spss.textanalytics.grouping.lucene;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import com.ibm.spss.textanalytics.StorageException;

public class TermComponentWriterLucene {

	static final String DIR_NAME = "termcomponent";
	static final String TERM = "term";
	static final String COMPONENT = "component";

	private final String repositoryPath;
	private FSDirectory directory;
	private IndexWriter writer;

	public TermComponentWriterLucene(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	/** Starts a new, empty table (an existing one is replaced). */
	public void open() {
		try {
			IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_47, null);
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			directory = FSDirectory.open(new File(repositoryPath, DIR_NAME));
			writer = new IndexWriter(directory, config);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void write(String term, List<String> components) {
		Document doc = new Document();
		doc.add(new StringField(TERM, term, Field.Store.YES));
		for (String component : components)
			doc.add(new StoredField(COMPONENT, component));
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void close() {
		try {
			writer.close();
			directory.close();
		} catch (IOException e) {
			throw new StorageException(e);
		} finally {
			writer = null;
			directory = null;
		}
	}
}
