// Stand-in for the text engine's text link: one term per slot, its form being the slot terms joined by '+' ('+' and '\' escaped by '\').
package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import com.ibm.spss.textanalytics.LinkType;

public class TextLink {

	/** The type side of a text link: its slot types joined as the terms are. */
	public static class TypePattern {

		private final String form;

		TypePattern(String form) {
			this.form = form;
		}

		public String getForm() {
			return form;
		}

		@Override
		public String toString() {
			return form;
		}
	}

	private final TermGraph graph;
	private final List<String> terms;
	private final List<String> types;
	private final String form;
	private final TypePattern type;
	private long gNbOcc;
	private TextLink lead;
	private final List<TextLink> follows = new ArrayList<TextLink>();
	private EnumSet<LinkType> linksSeen;

	private List<LeadTerm> distanceTops;
	private int distance;

	TextLink(TermGraph graph, List<String> terms, List<String> types) {
		this.graph = graph;
		this.terms = new ArrayList<String>(terms);
		this.types = new ArrayList<String>(types);
		this.form = join(terms);
		this.type = new TypePattern(join(types));
	}

	static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				sb.append('+');
			}
			for (char c : parts.get(i).toCharArray()) {
				if (c == '+' || c == '\\') {
					sb.append('\\');
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getForm() {
		return form;
	}

	public TypePattern getType() {
		return type;
	}

	List<String> getTerms() {
		return terms;
	}

	public long getgNbOcc() {
		return gNbOcc;
	}

	public void setgNbOcc(long gNbOcc) {
		this.gNbOcc = gNbOcc;
	}

	/** True unless the text link was made the follow of another. */
	public boolean isLead() {
		return lead == null;
	}

	public void addFollowTextLink(TextLink follow) {
		if (follow != this) {
			follows.add(follow);
			follow.lead = this;
		}
	}

	public Collection<TextLink> getFollowTextLinks() {
		return follows;
	}

	public EnumSet<LinkType> getLinksSeen() {
		return linksSeen;
	}

	public void setLinksSeen(EnumSet<LinkType> linksSeen) {
		this.linksSeen = linksSeen;
	}

	/** Sum, over the slots that have a top term, of the number of links from that top down to the slot's term. */
	public int getDistanceFromTop(List<LeadTerm> tops) {
		if (tops == distanceTops) {
			return distance;
		}
		int sum = 0;
		for (int i = 0; i < tops.size() && i < terms.size(); i++) {
			LeadTerm top = tops.get(i);
			LeadTerm term = graph.get(terms.get(i));
			if (top == null || term == null) {
				continue;
			}
			int d = graph.depth(top, term);
			if (d > 0) {
				sum += d;
			}
		}
		distanceTops = tops;
		distance = sum;
		return sum;
	}

	/**
	 * True when, on every slot flagged as used, this text link's term is the parent's term or lies below it over links
	 * that are the inverses of the given generic kinds, and at least one used slot differs. The kinds of the links
	 * followed (HAS_SPE, HAS_SPE_SEM) are added to seenOut.
	 */
	public boolean hasGeneric(TextLink parent, Boolean[] slotFlags, EnumSet<LinkType> genericLinkTypes, EnumSet<LinkType> seenOut) {
		EnumSet<LinkType> specificKinds = EnumSet.noneOf(LinkType.class);
		for (LinkType type : genericLinkTypes) {
			if (type == LinkType.HAS_GEN) {
				specificKinds.add(LinkType.HAS_SPE);
			} else if (type == LinkType.HAS_GEN_SEM) {
				specificKinds.add(LinkType.HAS_SPE_SEM);
			} else {
				specificKinds.add(type);
			}
		}
		EnumSet<LinkType> seen = EnumSet.noneOf(LinkType.class);
		boolean differs = false;
		for (int i = 0; i < slotFlags.length && i < terms.size() && i < parent.terms.size(); i++) {
			if (slotFlags[i] == null || !slotFlags[i]) {
				continue;
			}
			String parentForm = parent.terms.get(i);
			String childForm = terms.get(i);
			if (parentForm.equals(childForm)) {
				continue;
			}
			LeadTerm parentTerm = graph.get(parentForm);
			LeadTerm childTerm = graph.get(childForm);
			if (parentTerm == null || childTerm == null) {
				return false;
			}
			EnumSet<LinkType> pathKinds = graph.findSpecificPath(parentTerm, childTerm, specificKinds);
			if (pathKinds == null) {
				return false;
			}
			seen.addAll(pathKinds);
			differs = true;
		}
		if (differs) {
			seenOut.addAll(seen);
		}
		return differs;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TextLink)) {
			return false;
		}
		TextLink other = (TextLink) o;
		return form.equals(other.form) && type.getForm().equals(other.type.getForm());
	}

	@Override
	public int hashCode() {
		return form.hashCode() * 31 + type.getForm().hashCode();
	}

	@Override
	public String toString() {
		return form + " (" + type.getForm() + ")";
	}
}
