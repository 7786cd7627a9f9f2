// Stand-in for the text engine's Lucene storage manager: names the repository root and holds the Lucene plumbing
// (writers, readers, serialization as a zip of the index files) that the stand-in's index stores share.
package com.ibm.spss.textanalytics;

import org.apache.lucene.util.Bits;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.document.Document;
import java.util.List;
import java.util.ArrayList;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class StorageManagerLucene {

	/** The lead-term mapping index (one Lucene document per lead term). */
	public static class LEADERM_MAPPING_INDEX {
		public static final String DIR_NAME = "leadterm_mapping";
	}

	private String storagePath;

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public String getStoragePath() {
		return storagePath;
	}

	/** The folder of the index {@code name} under the repository root. */
	public File getIndexFolder(String name) {
		return new File(storagePath, name);
	}

	// ---- Lucene plumbing shared by the stand-in's stores ----

	public static IndexWriter openWriter(Directory dir, OpenMode mode) throws IOException {
		IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_47, null);
		config.setOpenMode(mode);
		return new IndexWriter(dir, config);
	}

	/** A reader on the index in {@code dir}, or null when the directory holds no index. */
	public static DirectoryReader openReader(Directory dir) throws IOException {
		return DirectoryReader.indexExists(dir) ? DirectoryReader.open(dir) : null;
	}

	/** The live documents of the index in a folder, in index order; null when the folder holds no index. */
	public static List<Document> readDocuments(File folder) {
		if (!folder.isDirectory())
			return null;
		try {
			Directory dir = FSDirectory.open(folder);
			try {
				DirectoryReader reader = openReader(dir);
				if (reader == null)
					return null;
				try {
					List<Document> docs = new ArrayList<Document>();
					Bits liveDocs = MultiFields.getLiveDocs(reader);
					for (int i = 0; i < reader.maxDoc(); i++)
						if (liveDocs == null || liveDocs.get(i))
							docs.add(reader.document(i));
					return docs;
				} finally {
					reader.close();
				}
			} finally {
				dir.close();
			}
		} catch (IOException e) {
			throw new StorageException("Cannot read the index " + folder, e);
		}
	}

	/** Copies every file of {@code from} into {@code to}, which must not hold them yet. */
	public static void copyFiles(Directory from, Directory to) throws IOException {
		for (String file : from.listAll())
			from.copy(to, file, file, IOContext.DEFAULT);
	}

	/** A committed index as bytes: a zip archive with one entry per file of the directory. */
	public static byte[] serialize(Directory dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String file : dir.listAll()) {
			IndexInput in = dir.openInput(file, IOContext.READONCE);
			try {
				byte[] content = new byte[(int) in.length()];
				in.readBytes(content, 0, content.length);
				zip.putNextEntry(new ZipEntry(file));
				zip.write(content);
				zip.closeEntry();
			} finally {
				in.close();
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** The index serialized by {@link #serialize(Directory)}, back in memory. */
	public static RAMDirectory deserialize(byte[] serialized) throws IOException {
		RAMDirectory dir = new RAMDirectory();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(serialized));
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			IndexOutput out = dir.createOutput(entry.getName(), IOContext.DEFAULT);
			try {
				int n;
				while ((n = zip.read(buffer)) > 0)
					out.writeBytes(buffer, n);
			} finally {
				out.close();
			}
		}
		zip.close();
		return dir;
	}
}
