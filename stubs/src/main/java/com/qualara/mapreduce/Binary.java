// Stand-in for the host MapReduce layer's serializable key/value type (a marker here: everything stays in memory).
package com.qualara.mapreduce;

public interface Binary {
}
