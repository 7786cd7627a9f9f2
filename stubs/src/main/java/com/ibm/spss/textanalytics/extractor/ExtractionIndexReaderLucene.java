// Stand-in for the text engine's reader of one repository index (`<repo>/<name>`).
package com.ibm.spss.textanalytics.extractor;

import java.io.IOException;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

public class ExtractionIndexReaderLucene {

	private final StorageManagerLucene env;
	private final String name;
	private Directory dir;
	private DirectoryReader reader;

	public ExtractionIndexReaderLucene(StorageManagerLucene env, String name) {
		this.env = env;
		this.name = name;
	}

	public void open() {
		try {
			dir = FSDirectory.open(env.getIndexFolder(name));
			reader = StorageManagerLucene.openReader(dir);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** The open reader, or null when the repository holds no such index. */
	public DirectoryReader getIndexReader() {
		return reader;
	}

	public void close() {
		try {
			if (reader != null)
				reader.close();
			dir.close();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
