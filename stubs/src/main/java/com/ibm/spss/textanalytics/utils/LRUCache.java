// Stand-in for the text engine's LRU cache: a map in access order that evicts its eldest entry beyond a maximum size.
package com.ibm.spss.textanalytics.utils;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;
	private Map.Entry<K, V> removedEldestEntry;

	public LRUCache(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	public V put(K key, V value) {
		removedEldestEntry = null;
		return super.put(key, value);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		if (size() <= maxSize)
			return false;
		removedEldestEntry = new AbstractMap.SimpleImmutableEntry<K, V>(eldest.getKey(), eldest.getValue());
		return true;
	}

	/** The entry the last put evicted, or null. */
	public Map.Entry<K, V> getRemovedEldestEntry() {
		return removedEldestEntry;
	}
}
