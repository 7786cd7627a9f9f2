// Stand-in for the text engine's MR category builder: category trees grown breadth-first from top terms over the chosen link kinds.
package com.ibm.spss.textanalytics.catbuilder.mr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;

/**
 * A category tree is serialized as one line per term, indented by two spaces per level below the top term.
 */
public class CategoryBuildTools {

	private static final String INDENT = "  ";

	private final CategoryBuildContext context;

	public CategoryBuildTools(String repositoryPath) {
		this.context = new CategoryBuildContext(repositoryPath);
	}

	public void setParams(CategoryParams params) {
		context.setParams(params);
	}

	public CategoryBuildContext getContext() {
		return context;
	}

	/**
	 * The link kinds categories are built over: with patterns, the text-link kinds; otherwise inclusion -> HAS_SPE,
	 * semantic -> HAS_SPE_SEM, generalize -> HAS_GENERALIZE, co-occurrence -> HAS_COOC, and HAS_SPE when none is on.
	 */
	public static EnumSet<LinkType> createLinkTypes(CategoryParams params) {
		EnumSet<LinkType> types = EnumSet.noneOf(LinkType.class);
		if (params != null && params.usePatterns()) {
			return EnumSet.of(LinkType.HAS_SPE, LinkType.HAS_SPE_SEM, LinkType.HAS_SPE_AND_SEM, LinkType.HAS_EQU);
		}
		if (params != null) {
			if (params.isBuildLinksInclusion()) {
				types.add(LinkType.HAS_SPE);
			}
			if (params.isBuildLinksSemantic()) {
				types.add(LinkType.HAS_SPE_SEM);
			}
			if (params.isBuildLinksGeneralize()) {
				types.add(LinkType.HAS_GENERALIZE);
			}
			if (params.isBuildLinksCooccurence()) {
				types.add(LinkType.HAS_COOC);
			}
		}
		if (types.isEmpty()) {
			types.add(LinkType.HAS_SPE);
		}
		return types;
	}

	/**
	 * The category tree of a top term: every term reachable from it over the chosen link kinds, each once, placed under
	 * the term it was first reached from. When building the final categories with a term2top store, a descriptor whose
	 * preferred top term is another top is left out with its subtree. Null when the tree has fewer than 2 terms.
	 */
	public BuildCategoriesRecord buildCategories_MR_Map(BuildCategoriesRecord in, boolean buildFinalCats, LinkReader term2top) {
		EnumSet<LinkType> linkTypes = createLinkTypes(context.getParams());
		TreeNode top = new TreeNode(in.getTerm());
		Set<String> visited = new HashSet<String>();
		visited.add(top.term);
		Queue<TreeNode> queue = new LinkedList<TreeNode>();
		queue.add(top);
		int nbDescriptors = 1;
		while (!queue.isEmpty()) {
			TreeNode node = queue.poll();
			List<LinkInfo> links = context.getTermLinkReader().getSpecificLinks(node.term, linkTypes);
			Collections.sort(links, new Comparator<LinkInfo>() {
				public int compare(LinkInfo l1, LinkInfo l2) {
					return l1.getTargetTerm().compareTo(l2.getTargetTerm());
				}
			});
			for (LinkInfo link : links) {
				String child = link.getTargetTerm();
				if (!visited.add(child)) {
					continue;
				}
				if (buildFinalCats && term2top != null && prefersAnotherTop(child, top.term, term2top)) {
					continue;
				}
				TreeNode childNode = new TreeNode(child);
				node.children.add(childNode);
				queue.add(childNode);
				nbDescriptors++;
			}
		}
		if (nbDescriptors < 2) {
			return null;
		}
		BuildCategoriesRecord out = new BuildCategoriesRecord();
		out.setTerm(in.getTerm());
		out.setType(in.getType());
		out.setNbDescR(nbDescriptors);
		out.setCategoryTree(top.serialize());
		out.setKey(in.getTerm());
		return out;
	}

	private static boolean prefersAnotherTop(String descriptor, String topTerm, LinkReader term2top) {
		List<List<LinkInfo>> paths = term2top.getPathsToTop(descriptor, EnumSet.of(LinkType.HAS_PREF_TOP));
		if (paths.isEmpty()) {
			return false;
		}
		List<LinkInfo> path = paths.get(0);
		return !path.get(path.size() - 1).getTargetTerm().equals(topTerm);
	}

	/** One record per descriptor of the tree (the top term aside), proposing the tree's top term as its top. */
	public List<AssignMPDescriptorToTopTermRecord> assignMPDescriptorsToTopTerm_MR_Map(BuildCategoriesRecord in, EnumSet<LinkType> linkTypes) {
		List<AssignMPDescriptorToTopTermRecord> result = new ArrayList<AssignMPDescriptorToTopTermRecord>();
		TreeNode top = TreeNode.parse(in.getCategoryTree());
		if (top == null) {
			return result;
		}
		List<String> descriptors = new ArrayList<String>();
		top.collectDescendants(descriptors);
		for (String descriptor : descriptors) {
			AssignMPDescriptorToTopTermRecord record = new AssignMPDescriptorToTopTermRecord();
			record.setMultiParentTerm(descriptor);
			record.setTopTerm(in.getTerm());
			record.setTopTermType(in.getType());
			record.setNbDescR(in.getNbDescR());
			result.add(record);
		}
		return result;
	}

	/** The top term with the largest tree wins (ties: the smallest top term). */
	public static AssignMPDescriptorToTopTermRecord assignMPDescriptorsToTopTerm_MR_Reduce(List<AssignMPDescriptorToTopTermRecord> records) {
		AssignMPDescriptorToTopTermRecord winner = null;
		for (AssignMPDescriptorToTopTermRecord record : records) {
			if (winner == null || record.getNbDescR() > winner.getNbDescR()
					|| (record.getNbDescR() == winner.getNbDescR() && record.getTopTerm().compareTo(winner.getTopTerm()) < 0)) {
				winner = record;
			}
		}
		return winner;
	}

	/** A node of a category tree, and its indented-lines form. */
	public static class TreeNode {

		public final String term;
		public final List<TreeNode> children = new ArrayList<TreeNode>();

		public TreeNode(String term) {
			this.term = term;
		}

		public String serialize() {
			StringBuilder sb = new StringBuilder();
			serialize(sb, 0);
			return sb.toString();
		}

		private void serialize(StringBuilder sb, int depth) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			for (int i = 0; i < depth; i++) {
				sb.append(INDENT);
			}
			sb.append(term);
			for (TreeNode child : children) {
				child.serialize(sb, depth + 1);
			}
		}

		/** Every term below this node, depth first. */
		public void collectDescendants(List<String> terms) {
			for (TreeNode child : children) {
				terms.add(child.term);
				child.collectDescendants(terms);
			}
		}

		/** The tree of a serialized category; null when it is empty. */
		public static TreeNode parse(String serialized) {
			if (serialized == null || serialized.isEmpty()) {
				return null;
			}
			List<TreeNode> stack = new ArrayList<TreeNode>();
			TreeNode top = null;
			for (String line : serialized.split("\n")) {
				int depth = 0;
				while (line.startsWith(INDENT, depth * INDENT.length())) {
					depth++;
				}
				TreeNode node = new TreeNode(line.substring(depth * INDENT.length()));
				if (top == null) {
					top = node;
					stack.add(node);
					continue;
				}
				depth = Math.max(1, Math.min(depth, stack.size()));
				while (stack.size() > depth) {
					stack.remove(stack.size() - 1);
				}
				stack.get(depth - 1).children.add(node);
				stack.add(node);
			}
			return top;
		}
	}
}
