// Stand-in for the text engine's set of text links of a term graph, with an index of the text links equal on some slots.
package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextLinks implements Iterable<TextLink> {

	private final Map<String, TextLink> textLinks = new LinkedHashMap<String, TextLink>();
	private int[] indexedSlots;
	private Map<String, Set<TextLink>> slotIndex;

	TextLink getOrCreate(TermGraph graph, List<String> terms, List<String> types) {
		TextLink candidate = new TextLink(graph, terms, types);
		String key = candidate.getForm() + '\u0000' + candidate.getType().getForm();
		TextLink existing = textLinks.get(key);
		if (existing != null) {
			return existing;
		}
		textLinks.put(key, candidate);
		slotIndex = null;
		return candidate;
	}

	@Override
	public Iterator<TextLink> iterator() {
		return textLinks.values().iterator();
	}

	/** The text links that follow no other (a new, mutable list). */
	public List<TextLink> getLeadTextLinksAsList() {
		List<TextLink> result = new ArrayList<TextLink>();
		for (TextLink tl : textLinks.values()) {
			if (tl.isLead()) {
				result.add(tl);
			}
		}
		return result;
	}

	/** Groups the text links by their terms on the given slots. */
	public void buildSlotIndex(int[] slots) {
		indexedSlots = slots.clone();
		slotIndex = new HashMap<String, Set<TextLink>>();
		for (TextLink tl : textLinks.values()) {
			String key = slotKey(tl, slots);
			Set<TextLink> group = slotIndex.get(key);
			if (group == null) {
				group = new LinkedHashSet<TextLink>();
				slotIndex.put(key, group);
			}
			group.add(tl);
		}
	}

	/** The text links (this one included) that have the same terms as the given one on the given slots. */
	public Set<TextLink> getSlotEquivalents(TextLink tl, int[] slots) {
		if (slotIndex == null || !Arrays.equals(indexedSlots, slots)) {
			buildSlotIndex(slots);
		}
		Set<TextLink> result = new LinkedHashSet<TextLink>();
		Set<TextLink> group = slotIndex.get(slotKey(tl, slots));
		if (group != null) {
			result.addAll(group);
		}
		result.add(tl);
		return result;
	}

	private static String slotKey(TextLink tl, int[] slots) {
		StringBuilder sb = new StringBuilder();
		List<String> terms = tl.getTerms();
		for (int slot : slots) {
			sb.append(slot < terms.size() ? terms.get(slot) : "").append('\u0000');
		}
		return sb.toString();
	}
}
