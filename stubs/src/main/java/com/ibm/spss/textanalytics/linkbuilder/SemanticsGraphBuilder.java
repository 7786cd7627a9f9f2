// Stand-in for the text engine's semantic link builder. No semantic network here: a head-word heuristic links a lead term
// of two or more words (e.g. "battery life") under its last word when that word is itself a lead term ("life").
package com.ibm.spss.textanalytics.linkbuilder;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

public class SemanticsGraphBuilder {

	private final LinkBuildContext context;
	private final boolean append;

	public SemanticsGraphBuilder(LinkBuildContext context, boolean append) {
		this.context = context;
		this.append = append;
	}

	/** Writes (head word, HAS_SPE_SEM, term) links through the context's link writer. */
	public void loadAndRun(Language language) {
		Map<String, String> typeOfLead = new LinkedHashMap<String, String>();
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(context.getRepositoryPath());
		reader.open();
		try {
			Iterator<TermInfo> it = reader.getLeadTermInfos();
			while (it.hasNext()) {
				TermInfo term = it.next();
				typeOfLead.put(term.getForm(), term.getType());
			}
		} finally {
			reader.close();
		}

		LinkWriter writer = context.getTermLinkWriter();
		if (!append && writer instanceof LinkWriterLucene) {
			((LinkWriterLucene) writer).open(false);
		} else {
			writer.open();
		}
		try {
			for (Map.Entry<String, String> lead : typeOfLead.entrySet()) {
				String[] words = lead.getKey().trim().split("\\s+");
				if (words.length < 2) {
					continue;
				}
				String head = words[words.length - 1];
				if (typeOfLead.containsKey(head)) {
					writer.write(head, typeOfLead.get(head), LinkType.HAS_SPE_SEM, 0, 0, lead.getKey(), lead.getValue());
				}
			}
		} finally {
			writer.close();
		}
	}
}
