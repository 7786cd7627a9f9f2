/*
 * Adapts a WordNormalizerRecord_MR to the Record interface by giving each of its eight properties
 * a fixed position. Every getField call builds a new DataVal from the wrapped record.
 */
package com.qualara.ta.common;

import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

public class WordNormalizerMRRecord implements Record {

	WordNormalizerRecord_MR rec = null;	

	public WordNormalizerMRRecord(WordNormalizerRecord_MR rec)
	{
		this.rec = rec;
	}

	@Override
	public int getNumFields() {
		// This count matches the eight columns in TAWordNormalizerDataModel.
		return 8;
	}

	// Field positions follow TAWordNormalizerDataModel.
	@Override
	public DataVal getField(int pos)
	{
		if ( pos == 0 )
			return new StringVal(rec.getKey());
		if ( pos  == 1 )
			return new StringVal(rec.getSourceWord());
		if ( pos  == 2 )
			return new IntVal(rec.getNbOcc());
		if ( pos  == 3 )
			return new StringVal(rec.getPathString());
		if ( pos  == 4 )
			return new StringVal(rec.getTargetsString());
		// The boolean is turned into its text form because the IsTerm column is stored as a
		// string.
		if ( pos  == 5 )
			return new StringVal(Boolean.toString(rec.isTerm()));
		if ( pos  == 6 ) 
		{
			// When there is no record type, this position returns null instead of calling name()
			// on null.
			if (rec.getRecordType()!=null)
				return new StringVal(rec.getRecordType().name());
			return null;
		}
		if ( pos  == 7 )
			return new StringVal(rec.getRecordStatus().name());
		// Any position outside 0 to 7 returns null rather than throwing.
		return null;
	}

}
