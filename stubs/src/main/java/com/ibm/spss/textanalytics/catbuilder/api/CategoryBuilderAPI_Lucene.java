// Stand-in for the text engine's frequency-based category builder: one category per most frequent lead term, in <repo>/category.
package com.ibm.spss.textanalytics.catbuilder.api;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.index.IndexWriterConfig.OpenMode;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.BuildCategoriesResult;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;

public class CategoryBuilderAPI_Lucene {

	/**
	 * Takes the maxCategories lead terms of an allowed type with the most documents (ties by form) and adds, under the
	 * root, one category per term, named after it, whose descriptors are the term and its follows. A category of the
	 * same name already under the root is replaced.
	 */
	public BuildCategoriesResult buildCategories(String repositoryPath, CategoryParams params) {
		List<TermInfo> terms = new ArrayList<TermInfo>();
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(repositoryPath);
		reader.open();
		try {
			Iterator<TermInfo> it = reader.getLeadTermInfos();
			while (it.hasNext()) {
				TermInfo term = it.next();
				if (params.isAllowedTypeName(term.getType())) {
					terms.add(term);
				}
			}
		} finally {
			reader.close();
		}
		Collections.sort(terms, new Comparator<TermInfo>() {
			public int compare(TermInfo t1, TermInfo t2) {
				int cmp = t2.getDocFreq() - t1.getDocFreq();
				return cmp != 0 ? cmp : t1.getForm().compareTo(t2.getForm());
			}
		});
		if (terms.size() > params.getMaxCategories()) {
			terms = terms.subList(0, params.getMaxCategories());
		}

		Map<String, List<String>> follows = getFollowsByLead(repositoryPath);
		int nbDescriptors = 0;
		CategoryWriterLucene writer = new CategoryWriterLucene(repositoryPath);
		writer.open(OpenMode.CREATE_OR_APPEND);
		try {
			CategoryInfo root = writer.createRootCategory();
			for (TermInfo term : terms) {
				List<String> descriptors = new ArrayList<String>();
				descriptors.add(term.getForm());
				if (follows.containsKey(term.getForm())) {
					descriptors.addAll(follows.get(term.getForm()));
				}
				for (CategoryInfo existing : new ArrayList<CategoryInfo>(root.getChildren())) {
					if (existing.getName().equals(term.getForm())) {
						writer.removeCategory(existing);
					}
				}
				writer.addCategory(root, term.getForm(), descriptors);
				nbDescriptors += descriptors.size();
			}
		} finally {
			writer.close();
		}
		return new BuildCategoriesResult(terms.size(), nbDescriptors);
	}

	/** lead term -> its follows (sorted), from the lead-term mapping index of the repository (empty if there is none). */
	public static Map<String, List<String>> getFollowsByLead(String repositoryPath) {
		Map<String, List<String>> result = new TreeMap<String, List<String>>();
		if (!new File(repositoryPath, StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME).isDirectory()) {
			return result;
		}
		StorageManagerLucene storage = new StorageManagerLucene();
		storage.setStoragePath(repositoryPath);
		LeadTermMappingReaderLucene mapping = new LeadTermMappingReaderLucene(storage);
		mapping.open();
		try {
			for (Map.Entry<String, String> e : new TreeMap<String, String>(mapping.getFollowsToLeadMap(0)).entrySet()) {
				if (e.getKey().equals(e.getValue())) {
					continue;
				}
				List<String> list = result.get(e.getValue());
				if (list == null) {
					list = new ArrayList<String>();
					result.put(e.getValue(), list);
				}
				list.add(e.getKey());
			}
		} finally {
			mapping.close();
		}
		return result;
	}
}
