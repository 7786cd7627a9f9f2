/*
 * Checks two common pieces on a booted local host. First, a Lucene index built in memory is copied
 * file by file into a directory backed by the host file system and searched there. Second, the
 * choice between one and two extraction passes is checked, along with the location of the local
 * final repository under the host root folder.
 */
package com.qualara.ta.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.host.LocalHost;
import com.qualara.ta.common.TAProperties.ExtractionSolution;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class CommonTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File root;
	static FileSystemProvider fs;

	@BeforeClass
	public static void host() {
		// boot returns the host's root folder, which is later used to compute the expected
		// repository path.
		root = LocalHost.boot();
		fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
	}

	@Test
	public void indexCopiedIntoTheHostFileSystemIsSearchedBack() throws Exception {
		RAMDirectory ram = new RAMDirectory();
		// A null analyzer is enough here, because StringField values are indexed as single
		// untokenized terms.
		IndexWriter w = new IndexWriter(ram, new IndexWriterConfig(Version.LUCENE_47, null));
		for (String form : new String[] { "battery", "screen", "price" }) {
			Document d = new Document();
			d.add(new StringField("form", form, Field.Store.YES));
			w.addDocument(d);
		}
		// The writer is closed before copying, so the index files listed by listAll are committed
		// and complete.
		w.close();

		File folder = tmp.newFolder("index");
		AsHdfsLuceneDirectory dir = new AsHdfsLuceneDirectory(folder.getPath(), fs);
		// Every file of the in-memory index is copied under its own name and must exist in the
		// target straight away.
		for (String f : ram.listAll()) {
			ram.copy(dir, f, f, IOContext.DEFAULT);
			assertTrue(f, dir.fileExists(f));
		}

		DirectoryReader reader = DirectoryReader.open(dir);
		IndexSearcher searcher = new IndexSearcher(reader);
		assertEquals(3, reader.numDocs());
		// StringField terms match only the whole value, so "screen" hits one document and an
		// absent form hits none.
		assertEquals(1, searcher.search(new TermQuery(new Term("form", "screen")), 10).totalHits);
		assertEquals(0, searcher.search(new TermQuery(new Term("form", "keyboard")), 10).totalHits);
		reader.close();
	}

	@Test
	public void extractionSolutionIsOnePassOnlyForPlainConceptRuns() {
		// Only the first two cases give one pass. Each takes a mode of auto or 1pass (case
		// ignored), false second and fourth arguments, and a third argument of 0 or 1. A mode of
		// 2pass, a true second or fourth argument, or a third argument of 2 each gives two passes.
		assertEquals(ExtractionSolution.do1pass, TAProperties.getExtractionSolution("auto", false, 1, false));
		assertEquals(ExtractionSolution.do1pass, TAProperties.getExtractionSolution("1PASS", false, 0, false));
		assertEquals(ExtractionSolution.do2pass, TAProperties.getExtractionSolution("2pass", false, 1, false));
		assertEquals(ExtractionSolution.do2pass, TAProperties.getExtractionSolution("auto", true, 1, false));
		assertEquals(ExtractionSolution.do2pass, TAProperties.getExtractionSolution("1pass", false, 2, false));
		assertEquals(ExtractionSolution.do2pass, TAProperties.getExtractionSolution("auto", false, 1, true));
		assertEquals(new Path(new File(root, "aftemp").getPath()) + "/taEnvir/repositories",
				TAProperties.LOCAL_FINAL_REPOSITORY_PATH);
	}
}
