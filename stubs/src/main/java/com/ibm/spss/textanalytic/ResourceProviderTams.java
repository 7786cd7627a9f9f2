// Stand-in for the text engine's provider of built-in language resources: lays down the resource folders of a new
// template and a short built-in stop-word list (no compiled linguistic resources exist here).
package com.ibm.spss.textanalytic;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;

public class ResourceProviderTams {

	/**
	 * Creates dir/textAnalytics/{bin,src,externalDicts} and dir/temp, and writes the built-in stop words of the
	 * language to dir/textAnalytics/stopwords_&lt;lang&gt;.txt, one a line (empty for a language with no list).
	 */
	public static void copyResourcesForExtraction(Language lang, String dir) {
		File textAnalytics = new File(dir, "textAnalytics");
		for (String sub : new String[] { "bin", "src", "externalDicts" })
			new File(textAnalytics, sub).mkdirs();
		new File(dir, "temp").mkdirs();
		String words = Dictionary.builtInStopWords(lang.name()) == null ? "" : Dictionary.builtInStopWords(lang.name()).replace(' ', '\n') + "\n";
		try {
			Files.write(new File(textAnalytics, "stopwords_" + lang.name() + ".txt").toPath(), words.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write the language resources in " + dir, e);
		}
	}
}
