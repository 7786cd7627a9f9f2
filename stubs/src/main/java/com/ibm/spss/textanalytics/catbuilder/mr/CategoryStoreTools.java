// Stand-in for the text engine's category store tools: turn the serialized category trees into categories of <repo>/category.
package com.ibm.spss.textanalytics.catbuilder.mr;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexWriterConfig.OpenMode;

import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;

public class CategoryStoreTools {

	private CategoryWriterLucene writer;

	public void createReaderWriter(String repositoryPath, OpenMode mode, boolean unused) {
		writer = new CategoryWriterLucene(repositoryPath);
		writer.open(mode);
	}

	public CategoryInfo getRootCategory(GetCategoriesConfig config) {
		return writer.createRootCategory();
	}

	/**
	 * Adds one category per serialized tree under the root (replacing a category of the same name there). A tree node
	 * with children becomes a category whose descriptors are its term and its childless children; its other children
	 * become its subcategories.
	 */
	public void writeSerializedCategoriesToCategoryStore(String repositoryPath, CategoryParams params, CategoryInfo root) {
		for (SerializedCategory serialized : SerializedCategoryWriter.readAll(repositoryPath)) {
			CategoryBuildTools.TreeNode top = CategoryBuildTools.TreeNode.parse(serialized.getSerialized());
			if (top == null) {
				continue;
			}
			for (CategoryInfo existing : new ArrayList<CategoryInfo>(root.getChildren())) {
				if (existing.getName().equals(top.term)) {
					writer.removeCategory(existing);
				}
			}
			addCategory(root, top);
		}
	}

	private void addCategory(CategoryInfo parent, CategoryBuildTools.TreeNode node) {
		List<String> descriptors = new ArrayList<String>();
		descriptors.add(node.term);
		for (CategoryBuildTools.TreeNode child : node.children) {
			if (child.children.isEmpty()) {
				descriptors.add(child.term);
			}
		}
		CategoryInfo category = writer.addCategory(parent, node.term, descriptors);
		for (CategoryBuildTools.TreeNode child : node.children) {
			if (!child.children.isEmpty()) {
				addCategory(category, child);
			}
		}
	}

	public void close() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
}
