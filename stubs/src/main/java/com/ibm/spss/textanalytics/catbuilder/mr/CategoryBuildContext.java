// Stand-in for the text engine's category-build context: the repository, the options, the term link reader and the used descriptors.
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;

public class CategoryBuildContext {

	private final String repositoryPath;
	private CategoryParams params;
	private LinkReaderLucene termLinkReader;
	private UserDescriptorManager userDescriptorManager;

	public CategoryBuildContext(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public CategoryParams getParams() {
		return params;
	}

	public void setParams(CategoryParams params) {
		this.params = params;
	}

	/** The descriptors of the existing categories, read on first use. */
	public UserDescriptorManager getUserDescriptorManager() {
		if (userDescriptorManager == null) {
			userDescriptorManager = new UserDescriptorManager(repositoryPath, params);
			userDescriptorManager.init();
		}
		return userDescriptorManager;
	}

	/** Opens the reader on the links categories are built from: "tl_tl_link" when patterns are used, else "link". */
	public void openTermLinkReader() {
		String indexName = params != null && params.usePatterns() ? "tl_tl_link" : LinkReaderLucene.DEFAULT_INDEX_NAME;
		LinkReaderLucene reader = new LinkReaderLucene(repositoryPath, indexName);
		reader.open();
		termLinkReader = reader;
	}

	/** The term link reader, opened on first use. */
	public LinkReaderLucene getTermLinkReader() {
		if (termLinkReader == null) {
			openTermLinkReader();
		}
		return termLinkReader;
	}

	public void closeTermLinkReader() {
		if (termLinkReader != null) {
			termLinkReader.close();
			termLinkReader = null;
		}
	}
}
