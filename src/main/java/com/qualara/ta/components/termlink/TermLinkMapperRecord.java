package com.qualara.ta.components.termlink;

import com.qualara.datarecord.Record;

// A record of the term link mapper, in the 9 fields of its data model:
// kind, concept_pair, concept_1, concept_2, type_1, type_2, NbOcc, NbDocs_1, NbDocs_2.
public abstract class TermLinkMapperRecord implements Record {

	/**
	 * Must match the nine fields listed above and getField indices 0 to 8.
	 */
	@Override
	public int getNumFields() {
		return 9;
	}
}
