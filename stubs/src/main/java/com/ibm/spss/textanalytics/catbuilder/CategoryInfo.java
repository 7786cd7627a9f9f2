// Stand-in for the text engine's category: an id, its parent's id, a name, its descriptors (terms) and its subcategories.
package com.ibm.spss.textanalytics.catbuilder;

import java.util.ArrayList;
import java.util.List;

public class CategoryInfo {

	public static final int ROOT_ID = 0;
	public static final int NO_PARENT = -1;

	private final int id;
	private final int parentId;
	private final String name;
	private final List<String> descriptors = new ArrayList<String>();
	private final List<CategoryInfo> children = new ArrayList<CategoryInfo>();

	public CategoryInfo(int id, int parentId, String name) {
		this.id = id;
		this.parentId = parentId;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public String getName() {
		return name;
	}

	/** The descriptors (mutable). */
	public List<String> getDescriptors() {
		return descriptors;
	}

	/** The subcategories (mutable). */
	public List<CategoryInfo> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		return "Category " + id + " '" + name + "' " + descriptors;
	}
}
