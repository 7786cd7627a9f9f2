// Stand-in for the text engine's writer of one repository index: appends whole indexes to `<repo>/<name>`.
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.utils.FileUtils;
import java.io.IOException;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import com.ibm.spss.textanalytics.StorageManagerLucene;

public class ExtractionIndexWriterLucene {

	private final StorageManagerLucene env;
	private final String name;
	private Directory dir;
	private IndexWriter writer;

	public ExtractionIndexWriterLucene(StorageManagerLucene env, String name) {
		this.env = env;
		this.name = name;
	}

	public void open() throws IOException {
		dir = FSDirectory.open(env.getIndexFolder(name));
		writer = StorageManagerLucene.openWriter(dir, OpenMode.CREATE_OR_APPEND);
	}

	/** Appends every document of the index held in {@code source} (read only). */
	public void merge(Directory source) throws IOException {
		writer.addIndexes(source);
	}

	public void close() throws IOException {
		writer.close();
		dir.close();
	}

	/** Removes the index folder. */
	public void delete() throws IOException {
		FileUtils.deletePath(env.getIndexFolder(name).getPath(), true);
	}
}
