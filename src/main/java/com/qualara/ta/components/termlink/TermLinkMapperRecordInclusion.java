/*
 * Presents a component, a term and a type as a nine-field record read by position, tagged
 * "Inclusion" with the remaining fields fixed.
 */
package com.qualara.ta.components.termlink;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.StringVal;

public class TermLinkMapperRecordInclusion extends TermLinkMapperRecord {

	private String comp ;
	private String term ;
	private String type ;
	
	/**
	 * The three strings are stored as given and come back as fields 1 to 3.
	 */
	public TermLinkMapperRecordInclusion(String comp, String term, String type){
		this.comp = comp ;
		this.term = term ;
		this.type = type ;
	}
	
	@Override
	public DataVal getField(int index) {
		// Only indexes 0 to 8 give a value; any other index, negative included, yields null.
		// Fields 4 and 5 are always empty strings and 6 to 8 always zero.
		if ( index == 0 )
			return new StringVal("Inclusion"); 
		else if ( index == 1 )
			return new StringVal(this.comp); // comp
		else if ( index == 2 )
			return new StringVal(this.term); // term
		else if ( index == 3 )
			return new StringVal(this.type); // type
		else if ( index == 4 )
			return new StringVal("");
		else if ( index == 5 )
			return new StringVal("");
		else if ( index == 6 )
			return new IntVal(0);
		else if ( index == 7 )
			return new IntVal(0);
		else if ( index == 8 )
			return new IntVal(0);
		else
			return null ;
	}
}
