// Stand-in for the text engine's link-build context: the repository, the language, the options and the link writer.
package com.ibm.spss.textanalytics.linkbuilder;

import java.util.Collections;
import java.util.Set;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;

public class LinkBuildContext {

	/** Link-build options: no type restriction. */
	public static class LinkBuildParams {

		/** The types links are restricted to; empty = every type. */
		public Set<String> getAllowedTypeNames() {
			return Collections.<String> emptySet();
		}
	}

	private final String repositoryPath;
	private final Language language;
	private final LinkBuildParams params = new LinkBuildParams();
	private LinkWriter termLinkWriter;

	public LinkBuildContext(String repositoryPath, Language language) {
		this.repositoryPath = repositoryPath;
		this.language = language;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public Language getLanguage() {
		return language;
	}

	public LinkBuildParams getParams() {
		return params;
	}

	public LinkWriter getTermLinkWriter() {
		return termLinkWriter;
	}

	public void setTermLinkWriter(LinkWriter termLinkWriter) {
		this.termLinkWriter = termLinkWriter;
	}
}
