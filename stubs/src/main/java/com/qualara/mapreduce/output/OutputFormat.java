// Stand-in for the host MapReduce layer's key/value output format (a type only: the jobs write through AF streams).
package com.qualara.mapreduce.output;

import com.qualara.mapreduce.Binary;

public interface OutputFormat<K extends Binary, V extends Binary> {
}
