// Stand-in host: where a map task's output pairs go (the local runner's in-memory buffer).
package com.qualara.mapreduce.local;

public interface Emitter<K, V> {

	void emit(K key, V value);
}
