/*
 * Represents a term as its surface form plus a set of components, so that one term can be tested
 * for containing every component of another. Components come either from splitting the form on
 * spaces, hyphens and apostrophes or from a supplied normalizer, and both fall back to the whole
 * form when nothing is found. Equality and hashing use the form alone, and the comparator orders
 * terms by how many components they have.
 */
package com.qualara.ta.components;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;

public class TermWithComps {

	/**
	 * Only form takes part, matching equals; type and components are ignored, so two terms with
	 * the same form are equal whatever their types.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((form == null) ? 0 : form.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TermWithComps other = (TermWithComps) obj;
		if (form == null) {
			if (other.form != null)
				return false;
		} else if (!form.equals(other.form))
			return false;
		return true;
	}

	/**
	 * Orders terms by component count, fewest first, e.g. a one-word term before a two-word one.
	 */
	public static Comparator<TermWithComps> BY_ASCENDING_NB_COMPS = new Comparator<TermWithComps>() {
		@Override
		public int compare(TermWithComps arg0, TermWithComps arg1) {
			int s1 = arg0.getNbComps();
			int s2 = arg1.getNbComps();
			return (s1 < s2 ? -1 : (s1 > s2 ? 1 : 0));
		}
	};

	private String form = null;
	private String type = null;

	private TreeSet<String> components;
	private Set<String> myIgnorableComponents = Collections.emptySet();

	public TermWithComps(String form, String type) {
		this.form = form;
		this.type = type;
		// myIgnorableComponents is already set by its field initializer here, and being empty it
		// removes nothing.
		components = componentizeTerm(this.form, myIgnorableComponents);

	}

	// components normalized by the term normalizer (inflections, derivations), so that "battery" is included in "batteries life"
	public TermWithComps(String form, String type, TermNormalizer termNormalizer) {
		this.form = form;
		this.type = type;
		components = termNormalizer.getNormalizedComponentsAsTreeSet(form, type, true, false);
		// A normalizer that yields no components falls back to the whole form, as componentizeTerm
		// does.
		if (components.size() == 0) {
			components.add(form);
		}
	}

	public int getNbComps() {
		return components.size();
	}

	public String getForm() {
		return form;
	}

	/**
	 * Only the form changes; components keep the values computed at construction.
	 */
	public void setForm(String form) {
		this.form = form;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * True when every component of genTerm is among this term's components, e.g. {battery, life}
	 * includes {battery}; a term always includes itself.
	 */
	public boolean includes(TermWithComps genTerm) {
		return components.containsAll(genTerm.components);
	}

	private TreeSet<String> componentizeTerm(String form,
			Set<String> ignorableComponents) {
		TreeSet<String> components = new TreeSet<String>();
		// Example: "lithium-ion battery" splits into lithium, ion and battery; empty pieces from
		// adjacent separators are skipped below.
		String[] myComponents = form.split("[ \\-\']");
		for (String component : myComponents) {
			if (component == null || component.isEmpty())
				continue;
			if (ignorableComponents.contains(component))
				continue;
			components.add(component);
		}
		if (components.size() == 0) {
			components.add(form);
		}
		return components;
	}

}
