// Stand-in for the text engine's in-memory term graph: generic -> specific links between lead terms, and the text links over them.
package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import com.ibm.spss.textanalytics.LinkType;

public class TermGraph {

	private final Map<String, LeadTerm> terms = new LinkedHashMap<String, LeadTerm>();
	private final TextLinks textLinks = new TextLinks();

	/** The node of a form; a new node takes the given type, an existing one keeps its type unless it has none. */
	public LeadTerm getOrCreate(String form, String type) {
		LeadTerm term = terms.get(form);
		if (term == null) {
			term = new LeadTerm(form, type);
			terms.put(form, term);
		} else if (term.getType() == null) {
			term.setType(type);
		}
		return term;
	}

	public LeadTerm getOrCreate(String form) {
		return getOrCreate(form, null);
	}

	LeadTerm get(String form) {
		return terms.get(form);
	}

	public void addSpecific(LeadTerm parent, LeadTerm child) {
		addSpecific(parent, LinkType.HAS_SPE, child);
	}

	public void addSpecific(LeadTerm parent, LinkType linkType, LeadTerm child) {
		if (parent == child) {
			return;
		}
		EnumSet<LinkType> kinds = parent.specifics.get(child);
		if (kinds == null) {
			kinds = EnumSet.noneOf(LinkType.class);
			parent.specifics.put(child, kinds);
		}
		kinds.add(linkType);
	}

	/** The text link over these slot terms and types (one per distinct terms and types). */
	public TextLink createTL(List<String> terms, List<String> types) {
		return textLinks.getOrCreate(this, terms, types);
	}

	public TextLinks getTextLinks() {
		return textLinks;
	}

	/**
	 * The kinds of the links on a shortest path from a term down to another over links of the given kinds (only
	 * those kinds are reported); empty when both are the same term, null when the second is not below the first.
	 */
	EnumSet<LinkType> findSpecificPath(LeadTerm from, LeadTerm to, EnumSet<LinkType> kinds) {
		if (from == to) {
			return EnumSet.noneOf(LinkType.class);
		}
		Map<LeadTerm, LeadTerm> cameFrom = new HashMap<LeadTerm, LeadTerm>();
		cameFrom.put(from, null);
		Queue<LeadTerm> queue = new LinkedList<LeadTerm>();
		queue.add(from);
		while (!queue.isEmpty()) {
			LeadTerm node = queue.poll();
			for (Map.Entry<LeadTerm, EnumSet<LinkType>> e : node.specifics.entrySet()) {
				LeadTerm child = e.getKey();
				if (cameFrom.containsKey(child) || !intersects(e.getValue(), kinds)) {
					continue;
				}
				cameFrom.put(child, node);
				if (child == to) {
					EnumSet<LinkType> seen = EnumSet.noneOf(LinkType.class);
					for (LeadTerm n = child; cameFrom.get(n) != null; n = cameFrom.get(n)) {
						EnumSet<LinkType> edge = EnumSet.copyOf(cameFrom.get(n).specifics.get(n));
						edge.retainAll(kinds);
						seen.addAll(edge);
					}
					return seen;
				}
				queue.add(child);
			}
		}
		return null;
	}

	/** Number of links from a term down to another (0 if the same term, -1 if not below it). */
	int depth(LeadTerm from, LeadTerm to) {
		if (from == to) {
			return 0;
		}
		Map<LeadTerm, Integer> depths = new HashMap<LeadTerm, Integer>();
		depths.put(from, 0);
		Queue<LeadTerm> queue = new LinkedList<LeadTerm>();
		queue.add(from);
		while (!queue.isEmpty()) {
			LeadTerm node = queue.poll();
			for (LeadTerm child : node.specifics.keySet()) {
				if (depths.containsKey(child)) {
					continue;
				}
				int d = depths.get(node) + 1;
				if (child == to) {
					return d;
				}
				depths.put(child, d);
				queue.add(child);
			}
		}
		return -1;
	}

	private static boolean intersects(EnumSet<LinkType> a, EnumSet<LinkType> b) {
		for (LinkType t : a) {
			if (b.contains(t)) {
				return true;
			}
		}
		return false;
	}
}
