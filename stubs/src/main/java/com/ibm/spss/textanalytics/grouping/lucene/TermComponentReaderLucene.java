// Stand-in for the text engine's term-component table reader (see TermComponentWriterLucene).
package com.ibm.spss.textanalytics.grouping.lucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

import com.ibm.spss.textanalytics.StorageException;

public class TermComponentReaderLucene {

	private final String repositoryPath;
	private FSDirectory directory;
	private DirectoryReader reader;
	private IndexSearcher searcher;

	public TermComponentReaderLucene(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public void open() {
		try {
			directory = FSDirectory.open(new File(repositoryPath, TermComponentWriterLucene.DIR_NAME));
			reader = DirectoryReader.open(directory);
			searcher = new IndexSearcher(reader);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** The terms of the table, in the order they were written. */
	public Iterator<String> getTerms() {
		final Bits liveDocs = MultiFields.getLiveDocs(reader);
		return new Iterator<String>() {
			private int next = advance(0);

			private int advance(int from) {
				int doc = from;
				while (doc < reader.maxDoc() && liveDocs != null && !liveDocs.get(doc))
					doc++;
				return doc;
			}

			@Override
			public boolean hasNext() {
				return next < reader.maxDoc();
			}

			@Override
			public String next() {
				if (!hasNext())
					throw new NoSuchElementException();
				try {
					String term = reader.document(next).get(TermComponentWriterLucene.TERM);
					next = advance(next + 1);
					return term;
				} catch (IOException e) {
					throw new StorageException(e);
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/** The components of a term (empty if the term is not in the table). */
	public List<String> getComponents(String term) {
		List<String> components = new ArrayList<String>();
		try {
			TopDocs hits = searcher.search(new TermQuery(new Term(TermComponentWriterLucene.TERM, term)), 1);
			if (hits.totalHits == 0)
				return components;
			Document doc = searcher.doc(hits.scoreDocs[0].doc);
			for (IndexableField f : doc.getFields(TermComponentWriterLucene.COMPONENT))
				components.add(f.stringValue());
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return components;
	}

	public void close() {
		try {
			reader.close();
			directory.close();
		} catch (IOException e) {
			throw new StorageException(e);
		} finally {
			reader = null;
			directory = null;
			searcher = null;
		}
	}
}
