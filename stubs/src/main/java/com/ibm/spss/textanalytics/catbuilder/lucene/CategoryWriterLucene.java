// Stand-in for the text engine's Lucene category store: <repo>/category, one document per category (id, parent, name, descriptors).
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

/**
 * The categories are loaded at open(), changed in memory, and the whole index is rewritten at close().
 */
public class CategoryWriterLucene {

	public static final String INDEX_NAME = "category";

	private static final String FIELD_ID = "id";
	private static final String FIELD_PARENT = "parent";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_DESCRIPTOR = "descriptor";

	private final File indexDir;
	/** id -> category, only while open */
	private Map<Integer, CategoryInfo> categories;
	private int nextId;

	public CategoryWriterLucene(String repositoryPath) {
		this.indexDir = new File(repositoryPath, INDEX_NAME);
	}

	public void open(OpenMode mode) {
		if (mode == OpenMode.CREATE) {
			categories = new TreeMap<Integer, CategoryInfo>();
		} else {
			categories = read(indexDir);
			if (categories == null) {
				if (mode == OpenMode.APPEND) {
					throw new StorageException("No category index at " + indexDir);
				}
				categories = new TreeMap<Integer, CategoryInfo>();
			}
		}
		nextId = CategoryInfo.ROOT_ID + 1;
		for (Integer id : categories.keySet()) {
			nextId = Math.max(nextId, id + 1);
		}
	}

	/** The root category (id 0), created if the store has none. */
	public CategoryInfo createRootCategory() {
		CategoryInfo root = categories.get(CategoryInfo.ROOT_ID);
		if (root == null) {
			root = new CategoryInfo(CategoryInfo.ROOT_ID, CategoryInfo.NO_PARENT, "root");
			categories.put(root.getId(), root);
		}
		return root;
	}

	/** Adds a category under the given parent. */
	public CategoryInfo addCategory(CategoryInfo parent, String name, List<String> descriptors) {
		int id = nextId++;
		CategoryInfo category = new CategoryInfo(id, parent.getId(), name);
		category.getDescriptors().addAll(descriptors);
		categories.put(id, category);
		parent.getChildren().add(category);
		return category;
	}

	/** Removes a category and its subcategories. */
	public void removeCategory(CategoryInfo category) {
		for (CategoryInfo child : new ArrayList<CategoryInfo>(category.getChildren())) {
			removeCategory(child);
		}
		categories.remove(category.getId());
		CategoryInfo parent = categories.get(category.getParentId());
		if (parent != null) {
			parent.getChildren().remove(category);
		}
	}

	/** Writes the categories and closes the store; does nothing when the store is not open. */
	public void close() {
		if (categories == null) {
			return;
		}
		try {
			IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_47, null);
			config.setOpenMode(OpenMode.CREATE);
			Directory directory = FSDirectory.open(indexDir);
			try {
				IndexWriter writer = new IndexWriter(directory, config);
				try {
					for (CategoryInfo category : categories.values()) {
						Document doc = new Document();
						doc.add(new StringField(FIELD_ID, Integer.toString(category.getId()), Store.YES));
						doc.add(new StringField(FIELD_PARENT, Integer.toString(category.getParentId()), Store.YES));
						doc.add(new StringField(FIELD_NAME, category.getName(), Store.YES));
						for (String descriptor : category.getDescriptors()) {
							doc.add(new StringField(FIELD_DESCRIPTOR, descriptor, Store.YES));
						}
						writer.addDocument(doc);
					}
				} finally {
					writer.close();
				}
			} finally {
				directory.close();
			}
		} catch (IOException e) {
			throw new StorageException("Cannot write the category index " + indexDir, e);
		} finally {
			categories = null;
		}
	}

	/** Every category of the store of a repository, with their children linked (empty when there is no store). */
	public static List<CategoryInfo> readCategories(String repositoryPath) {
		Map<Integer, CategoryInfo> read = read(new File(repositoryPath, INDEX_NAME));
		return read == null ? new ArrayList<CategoryInfo>() : new ArrayList<CategoryInfo>(read.values());
	}

	/** null when there is no index. */
	private static Map<Integer, CategoryInfo> read(File indexDir) {
		List<Document> docs = StorageManagerLucene.readDocuments(indexDir);
		if (docs == null) {
			return null;
		}
		Map<Integer, CategoryInfo> result = new TreeMap<Integer, CategoryInfo>();
		for (Document doc : docs) {
			CategoryInfo category = new CategoryInfo(Integer.parseInt(doc.get(FIELD_ID)), Integer.parseInt(doc.get(FIELD_PARENT)),
					doc.get(FIELD_NAME));
			for (String descriptor : doc.getValues(FIELD_DESCRIPTOR)) {
				category.getDescriptors().add(descriptor);
			}
			result.put(category.getId(), category);
		}
		for (CategoryInfo category : result.values()) {
			CategoryInfo parent = result.get(category.getParentId());
			if (parent != null) {
				parent.getChildren().add(category);
			}
		}
		return result;
	}
}
