// Stand-in for the text engine's exclude-dictionary writer: the <Excludes> terms of a language, for the indexing pass.
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;

public class ExcludeDictsManager {

	/** Writes dir/excludes_&lt;lang&gt;.txt, one excluded term a line (empty when the settings exclude nothing). */
	public void generateDictFromSPSSML(SPSSMLRawBean bean, String lang, String dir) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String term : SPSSMLUtils.getExcludedTerms(bean, lang))
			text.append(term).append('\n');
		File folder = new File(dir);
		folder.mkdirs();
		Files.write(new File(folder, "excludes_" + lang + ".txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
