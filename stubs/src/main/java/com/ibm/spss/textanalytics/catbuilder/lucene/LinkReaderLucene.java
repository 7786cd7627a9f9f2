// Stand-in for the text engine's Lucene link store reader: loads the links of <repo>/<name> ("link" by default) at open().
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.lucene.document.Document;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;

/**
 * Direction of the links: HAS_GEN, HAS_GEN_SEM and HAS_PREF_TOP go from the specific term (source) up to the generic
 * one (target); every other kind goes from the generic term (source) down to the specific one (target). HAS_GEN is
 * the inverse of HAS_SPE and HAS_GEN_SEM the inverse of HAS_SPE_SEM, so asking for one kind also follows its inverse.
 */
public class LinkReaderLucene implements LinkReader {

	public static final String DEFAULT_INDEX_NAME = "link";

	private final File indexDir;
	private List<LinkInfo> links;
	/** child term -> links going up from it (source = child, target = parent), in the "up" kind */
	private Map<String, List<LinkInfo>> upLinks;
	/** parent term -> links going down from it (source = parent, target = child), in the "down" kind */
	private Map<String, List<LinkInfo>> downLinks;

	public LinkReaderLucene(String repositoryPath) {
		this(repositoryPath, DEFAULT_INDEX_NAME);
	}

	public LinkReaderLucene(String repositoryPath, String indexName) {
		this.indexDir = new File(repositoryPath, indexName);
	}

	/** Loads the links; throws StorageException when the index does not exist. */
	@Override
	public void open() {
		List<Document> docs = StorageManagerLucene.readDocuments(indexDir);
		if (docs == null) {
			throw new StorageException("No link index at " + indexDir);
		}
		links = new ArrayList<LinkInfo>();
		upLinks = new HashMap<String, List<LinkInfo>>();
		downLinks = new HashMap<String, List<LinkInfo>>();
		Set<String> seenEdges = new HashSet<String>();
		for (Document doc : docs) {
			LinkInfo link = new LinkInfo(doc.get(LinkWriterLucene.FIELD_SOURCE), doc.get(LinkWriterLucene.FIELD_SOURCE_TYPE),
					LinkType.valueOf(doc.get(LinkWriterLucene.FIELD_LINK_TYPE)),
					doc.getField(LinkWriterLucene.FIELD_IVALUE).numericValue().intValue(),
					doc.getField(LinkWriterLucene.FIELD_NB_LINKS).numericValue().intValue(),
					doc.get(LinkWriterLucene.FIELD_TARGET), doc.get(LinkWriterLucene.FIELD_TARGET_TYPE));
			links.add(link);
			addEdge(link, seenEdges);
		}
	}

	private void addEdge(LinkInfo link, Set<String> seenEdges) {
		LinkType type = link.getLinkType();
		LinkInfo up;
		LinkInfo down;
		if (isUpKind(type)) {
			up = link;
			down = new LinkInfo(link.getTargetTerm(), link.getTargetType(), downKind(type), link.getiValue(), link.getNbLinks(),
					link.getSourceTerm(), link.getSourceType());
		} else {
			down = link;
			up = new LinkInfo(link.getTargetTerm(), link.getTargetType(), upKind(type), link.getiValue(), link.getNbLinks(),
					link.getSourceTerm(), link.getSourceType());
		}
		// the same edge may be stored both ways (HAS_SPE and HAS_GEN): keep it once
		if (seenEdges.add(down.getSourceTerm() + '\u0000' + down.getLinkType() + '\u0000' + down.getTargetTerm())) {
			addTo(upLinks, up.getSourceTerm(), up);
			addTo(downLinks, down.getSourceTerm(), down);
		}
	}

	private static void addTo(Map<String, List<LinkInfo>> map, String key, LinkInfo link) {
		List<LinkInfo> list = map.get(key);
		if (list == null) {
			list = new ArrayList<LinkInfo>();
			map.put(key, list);
		}
		list.add(link);
	}

	private static boolean isUpKind(LinkType type) {
		return type == LinkType.HAS_GEN || type == LinkType.HAS_GEN_SEM || type == LinkType.HAS_PREF_TOP;
	}

	private static LinkType downKind(LinkType type) {
		if (type == LinkType.HAS_GEN) {
			return LinkType.HAS_SPE;
		}
		if (type == LinkType.HAS_GEN_SEM) {
			return LinkType.HAS_SPE_SEM;
		}
		return type;
	}

	private static LinkType upKind(LinkType type) {
		if (type == LinkType.HAS_SPE) {
			return LinkType.HAS_GEN;
		}
		if (type == LinkType.HAS_SPE_SEM) {
			return LinkType.HAS_GEN_SEM;
		}
		return type;
	}

	private static EnumSet<LinkType> downKinds(EnumSet<LinkType> types) {
		EnumSet<LinkType> result = EnumSet.noneOf(LinkType.class);
		for (LinkType type : types) {
			result.add(downKind(type));
		}
		return result;
	}

	@Override
	public void close() {
		links = null;
		upLinks = null;
		downLinks = null;
	}

	public Iterator<LinkInfo> getCoocLinks(Set<String> allowedTypeNames, int max) {
		return getLinks(LinkType.HAS_COOC, allowedTypeNames, max);
	}

	/** The stored links of one kind whose both ends have an allowed type (null = any), at most max of them (-1 = all). */
	public Iterator<LinkInfo> getLinks(LinkType linkType, Set<String> allowedTypeNames, int max) {
		List<LinkInfo> result = new ArrayList<LinkInfo>();
		for (LinkInfo link : links) {
			if (max >= 0 && result.size() >= max) {
				break;
			}
			if (link.getLinkType() != linkType) {
				continue;
			}
			if (allowedTypeNames != null
					&& !(allowedTypeNames.contains(link.getSourceType()) && allowedTypeNames.contains(link.getTargetType()))) {
				continue;
			}
			result.add(link);
		}
		return result.iterator();
	}

	/** Terms that are the generic end of some link and the specific end of none. */
	public Iterator<String> getMostGenericTerms() {
		Set<String> result = new LinkedHashSet<String>();
		for (LinkInfo link : links) {
			String generic = isUpKind(link.getLinkType()) ? link.getTargetTerm() : link.getSourceTerm();
			if (!upLinks.containsKey(generic)) {
				result.add(generic);
			}
		}
		return result.iterator();
	}

	/** True when no link of the given kinds has the term as its specific end. */
	public boolean isTop(String term, EnumSet<LinkType> linkTypes) {
		return getGenericLinks(term, downKinds(linkTypes)).isEmpty();
	}

	@Override
	public List<List<LinkInfo>> getPathsToTop(String term, EnumSet<LinkType> genericLinkTypes) {
		List<List<LinkInfo>> paths = new ArrayList<List<LinkInfo>>();
		Set<String> onPath = new HashSet<String>();
		onPath.add(term);
		walkUp(term, downKinds(genericLinkTypes), new ArrayList<LinkInfo>(), onPath, paths);
		return paths;
	}

	private void walkUp(String term, EnumSet<LinkType> kinds, List<LinkInfo> path, Set<String> onPath, List<List<LinkInfo>> paths) {
		List<LinkInfo> ups = new ArrayList<LinkInfo>();
		for (LinkInfo up : getGenericLinks(term, kinds)) {
			if (!onPath.contains(up.getTargetTerm())) {
				ups.add(up);
			}
		}
		if (ups.isEmpty()) {
			if (!path.isEmpty()) {
				paths.add(new ArrayList<LinkInfo>(path));
			}
			return;
		}
		for (LinkInfo up : ups) {
			path.add(up);
			onPath.add(up.getTargetTerm());
			walkUp(up.getTargetTerm(), kinds, path, onPath, paths);
			onPath.remove(up.getTargetTerm());
			path.remove(path.size() - 1);
		}
	}

	/** Links from the term up to its generic terms (source = the term) whose kind is one of the given "down" kinds. */
	private List<LinkInfo> getGenericLinks(String term, EnumSet<LinkType> downKinds) {
		List<LinkInfo> result = new ArrayList<LinkInfo>();
		List<LinkInfo> ups = upLinks.get(term);
		if (ups != null) {
			for (LinkInfo up : ups) {
				if (downKinds.contains(downKind(up.getLinkType()))) {
					result.add(up);
				}
			}
		}
		return result;
	}

	/** Links from the term down to its specific terms (source = the term) over the given kinds (or their inverses). */
	public List<LinkInfo> getSpecificLinks(String term, EnumSet<LinkType> linkTypes) {
		EnumSet<LinkType> kinds = downKinds(linkTypes);
		List<LinkInfo> result = new ArrayList<LinkInfo>();
		List<LinkInfo> downs = downLinks.get(term);
		if (downs != null) {
			for (LinkInfo down : downs) {
				if (kinds.contains(down.getLinkType())) {
					result.add(down);
				}
			}
		}
		return result;
	}

	public int getNbLinks() {
		return links.size();
	}

	/** Number of links per link kind. */
	public Map<String, Integer> getStatistics() {
		Map<String, Integer> stats = new TreeMap<String, Integer>();
		for (LinkInfo link : links) {
			String key = link.getLinkType().name();
			Integer count = stats.get(key);
			stats.put(key, count == null ? 1 : count + 1);
		}
		return stats;
	}
}
