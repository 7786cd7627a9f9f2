/*
 * Wraps a WordNormalizerRecord_MR so it can be read through the Record interface as eight
 * positional DataVal fields, each built fresh from the wrapped record on every getField call.
 */
package com.qualara.ta.common;

import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

public class WordNormalizerMRRecord implements Record {

	WordNormalizerRecord_MR rec = null;
	
	public WordNormalizerMRRecord(WordNormalizerRecord_MR rec) {
		this.rec = rec;
	}
	
	public int getNumFields() {
		return 8;
	}

	@Override
	public DataVal getField(int pos) {
		// Field order: key, source word, occurrence count, path string, targets string, term flag
		// as "true"/"false", record type name, record status name.
		if (pos == 0)
			return new StringVal(rec.getKey());
		else if (pos == 1)
			return new StringVal(rec.getSourceWord());
		else if (pos == 2)
			return new IntVal(rec.getNbOcc());
		else if (pos == 3)
			return new StringVal(rec.getPathString());
		else if (pos == 4)
			return new StringVal(rec.getTargetsString());
		else if (pos == 5)
			return new StringVal((Boolean.toString(rec.isTerm())));
		else if (pos == 6) {
			// A record without a type yields null here instead of a StringVal.
			if (rec.getRecordType() != null)
				return new StringVal(rec.getRecordType().name());
			else
				return null;
		} else if (pos == 7)
			return new StringVal(rec.getRecordStatus().name());
		// Positions outside 0 to 7, including negatives, return null.
		return null;
	}
	
}
