// Stand-in for the Analytic Framework's record with a key (the MapReduce key of a mapper's output).
package com.qualara.analyticframework.api.pull;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

public class KeyedRecord<K> implements Record {

	private final K key;
	private final Record record;

	public KeyedRecord(K key, Record record) {
		this.key = key;
		this.record = record;
	}

	public K getKey() {
		return key;
	}

	@Override
	public DataVal getField(int pos) {
		return record.getField(pos);
	}

	@Override
	public int getNumFields() {
		return record.getNumFields();
	}
}
