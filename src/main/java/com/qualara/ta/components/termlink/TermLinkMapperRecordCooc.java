/*
 * Holds one co-occurrence of two concepts as a nine-field record, building a fresh value for each
 * field on request: the fixed kind "CoocPair", the pair key, both concepts and their types, the
 * shared-document count, and then each concept's own document count.
 */
package com.qualara.ta.components.termlink;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.StringVal;

// Two concepts that occur in the same documents, with their document counts.
public class TermLinkMapperRecordCooc extends TermLinkMapperRecord {

	private int nbDocCooc;
	private String concept1;
	private String concept2;
	private String type1;
	private String type2;
	private long nbDocTerm1;
	private long nbDocTerm2;

	public TermLinkMapperRecordCooc(int nbDocCooc, String concept1, String concept2, String type1, String type2,
			long nbDocTerm1, long nbDocTerm2) {
		this.nbDocCooc = nbDocCooc;
		this.concept1 = concept1;
		this.concept2 = concept2;
		this.type1 = type1;
		this.type2 = type2;
		this.nbDocTerm1 = nbDocTerm1;
		this.nbDocTerm2 = nbDocTerm2;
	}

	@Override
	public DataVal getField(int index) {
		// Indexes 0 to 8 cover the nine fields the parent class declares; any other index,
		// negative ones included, gives null. For concepts "battery" and "screen", index 1 gives
		// "battery_screen".
		if (index == 0)
			return new StringVal("CoocPair");
		else if (index == 1)
			return new StringVal(concept1 + "_" + concept2); // concept pair
		else if (index == 2)
			return new StringVal(concept1);
		else if (index == 3)
			return new StringVal(concept2);
		else if (index == 4)
			return new StringVal(type1);
		else if (index == 5)
			return new StringVal(type2);
		else if (index == 6)
			return new IntVal(nbDocCooc);
		else if (index == 7)
			return new IntVal(nbDocTerm1);
		else if (index == 8)
			return new IntVal(nbDocTerm2);
		else
			return null;
	}
}
