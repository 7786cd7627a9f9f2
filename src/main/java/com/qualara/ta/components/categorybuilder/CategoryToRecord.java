/*
 * Holds one category row as five plain fields and exposes them through the positional Record
 * interface. Positions 0 to 2 and 4 return strings, and position 3 returns an int.
 */
package com.qualara.ta.components.categorybuilder;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

public class CategoryToRecord implements Record {
	private String key;
	private String term;
	private String termType;
	private int nbDescriptorsR;
	private String serializedCategory;

	public CategoryToRecord(String key, String term, String termType, int nbDescriptorsR, String serializedCategory) {
		super();
		this.key = key;
		this.term = term;
		this.termType = termType;
		this.nbDescriptorsR = nbDescriptorsR;
		this.serializedCategory = serializedCategory;
	}

	/**
	 * A new value wrapper is built on each call, so the record keeps only the raw values and no
	 * wrapper objects.
	 */
	@Override
	public DataVal getField(int pos) {
		if (pos == 0)
			return new StringVal(this.key);
		if (pos == 1)
			return new StringVal(this.term);
		if (pos == 2)
			return new StringVal(this.termType);
		if (pos == 3)
			return new IntVal(this.nbDescriptorsR);
		if (pos == 4)
			return new StringVal(this.serializedCategory);

		// Any position outside 0 to 4, including a negative one, throws instead of returning null.
		throw new RuntimeException("Unexpected field pos: " +pos);
	}

	@Override
	public int getNumFields() {
		// Must match the five positions that getField accepts.
		return 5;
	}

}
