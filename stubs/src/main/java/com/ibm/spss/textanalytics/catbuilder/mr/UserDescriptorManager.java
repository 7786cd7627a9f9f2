// Stand-in for the text engine's record of the terms already used as descriptors in the categories of <repo>/category.
package com.ibm.spss.textanalytics.catbuilder.mr;

import java.util.HashSet;
import java.util.Set;

import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;

public class UserDescriptorManager {

	private final String repositoryPath;
	private final Set<String> descriptors = new HashSet<String>();

	public UserDescriptorManager(String repositoryPath, CategoryParams params) {
		this.repositoryPath = repositoryPath;
	}

	/** Reads the descriptors of the existing categories. */
	public void init() {
		descriptors.clear();
		for (CategoryInfo category : CategoryWriterLucene.readCategories(repositoryPath)) {
			descriptors.addAll(category.getDescriptors());
		}
	}

	public boolean isUserDescriptor(String term) {
		return descriptors.contains(term);
	}
}
