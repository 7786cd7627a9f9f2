// Stand-in for the text engine's lead-term mapping index reader: loads every lead of `<repo>/leadterm_mapping`
// (or of a given directory) into memory at open.
package com.ibm.spss.textanalytics.extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

public class LeadTermMappingReaderLucene {

	/** One lead term of the index. */
	private static class Lead {
		String form;
		String type;
		int groupNbOccs;
		int ownNbOccs;
		final List<String> follows = new ArrayList<String>();
	}

	private final StorageManagerLucene env;
	private Directory directory;
	private final List<Lead> leads = new ArrayList<Lead>();
	private final Map<String, Lead> leadByForm = new LinkedHashMap<String, Lead>();
	private final Map<String, String> leadOfFollow = new HashMap<String, String>();

	public LeadTermMappingReaderLucene(StorageManagerLucene env) {
		this.env = env;
	}

	/** Reads that directory instead of the repository's mapping index. */
	public void setDirectory(Directory directory) {
		this.directory = directory;
	}

	public void open() {
		leads.clear();
		leadByForm.clear();
		leadOfFollow.clear();
		try {
			Directory dir = directory != null ? directory
					: FSDirectory.open(env.getIndexFolder(StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME));
			DirectoryReader reader = StorageManagerLucene.openReader(dir);
			if (reader != null) {
				load(reader);
				reader.close();
			}
			if (directory == null)
				dir.close();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private void load(DirectoryReader reader) throws IOException {
		Bits live = MultiFields.getLiveDocs(reader);
		for (int i = 0; i < reader.maxDoc(); i++) {
			if (live != null && !live.get(i))
				continue;
			Document doc = reader.document(i);
			Lead lead = new Lead();
			lead.form = doc.get("leadform");
			lead.type = doc.get("leadtype");
			lead.groupNbOccs = doc.getField("leadnboccs").numericValue().intValue();
			lead.ownNbOccs = doc.getField("ownnboccs").numericValue().intValue();
			for (String follow : doc.getValues("follow"))
				lead.follows.add(follow);
			leads.add(lead);
			Lead same = leadByForm.get(lead.form);
			if (same == null) {
				Lead sum = new Lead();
				sum.form = lead.form;
				sum.type = lead.type;
				leadByForm.put(lead.form, sum);
				same = sum;
			}
			same.groupNbOccs += lead.groupNbOccs;
			same.ownNbOccs += lead.ownNbOccs;
			for (String follow : lead.follows)
				if (!leadOfFollow.containsKey(follow))
					leadOfFollow.put(follow, lead.form);
		}
	}

	public void close() {
	}

	/** type -> the leads and follows of the groups with at least {@code threshold} occurrences. */
	public HashMap<String, ArrayList<String>> getLeadFollowsNbOccsThreshold(int threshold) {
		Map<String, Set<String>> byType = new LinkedHashMap<String, Set<String>>();
		for (Lead lead : leads) {
			if (lead.groupNbOccs < threshold)
				continue;
			Set<String> concepts = byType.get(lead.type);
			if (concepts == null) {
				concepts = new LinkedHashSet<String>();
				byType.put(lead.type, concepts);
			}
			concepts.add(lead.form);
			concepts.addAll(lead.follows);
		}
		HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
		for (Map.Entry<String, Set<String>> e : byType.entrySet())
			result.put(e.getKey(), new ArrayList<String>(e.getValue()));
		return result;
	}

	/** follow -> lead (a lead maps to itself) for the groups with at least {@code threshold} occurrences. */
	public HashMap<String, String> getFollowsToLeadMap(int threshold) {
		HashMap<String, String> result = new HashMap<String, String>();
		for (Lead lead : leads) {
			if (lead.groupNbOccs < threshold)
				continue;
			result.put(lead.form, lead.form);
			for (String follow : lead.follows)
				if (!result.containsKey(follow))
					result.put(follow, lead.form);
		}
		return result;
	}

	/** lead -> type for the groups with at least {@code threshold} occurrences. */
	public HashMap<String, String> getLeadToTypeMap(int threshold) {
		HashMap<String, String> result = new HashMap<String, String>();
		for (Lead lead : leads)
			if (lead.groupNbOccs >= threshold && !result.containsKey(lead.form))
				result.put(lead.form, lead.type);
		return result;
	}

	/** Occurrences of the lead form itself; 0 if unknown. */
	public int getLeadTermOwnNboccs(String lead) {
		Lead l = leadByForm.get(lead);
		return l == null ? 0 : l.ownNbOccs;
	}

	/** Occurrences of the lead's group; 0 if unknown. */
	public int getLeadTermGroupNboccs(String lead) {
		Lead l = leadByForm.get(lead);
		return l == null ? 0 : l.groupNbOccs;
	}

	public Iterator<String> getLeadTerms() {
		return new ArrayList<String>(leadByForm.keySet()).iterator();
	}

	/** The lead of a form: itself if it is a lead, its lead if it is a follow, else null. */
	public String getLeadTerm(String form) {
		if (leadByForm.containsKey(form))
			return form;
		return leadOfFollow.get(form);
	}

	/** The type of a lead; null if unknown. */
	public String getLeadTermType(String lead) {
		Lead l = leadByForm.get(lead);
		return l == null ? null : l.type;
	}
}
