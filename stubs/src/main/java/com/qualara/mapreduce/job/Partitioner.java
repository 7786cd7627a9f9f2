// Stand-in for the host MapReduce layer's partitioner (a type only: the local runner hash-partitions the keys).
package com.qualara.mapreduce.job;

import com.qualara.mapreduce.Binary;

public interface Partitioner<K extends Binary, V extends Binary> {
}
