/*
 * Converts a lead-term entry from the text extractor into a nine-field map-reduce Record, and
 * converts such a record back. getField exposes a key, the LeadTermInfo's lead form and type, two
 * counts, three follow lists and the document ids, turning each list into one tab-joined string.
 * getDataModel names the same nine fields in the same order, and createLeadTermInfo reads fields 1
 * to 8 to rebuild a LeadTermInfo, so the index order must match in all three. The key is written
 * but never read back.
 */
package com.qualara.ta.common;

import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class LeadTermMappingMRRecord implements Record
{

	// instance initialization
	private final String key;
	/**
	 * Held by reference and read on every getField call, so later changes to the object show up in
	 * the record values.
	 */
	private final LeadTermInfo leadtermInfo;

	// static initialization
	public static final String sortField= "leadform";
	

	// constructors
	public LeadTermMappingMRRecord(String key, LeadTermInfo leadtermInfo) 
	{
		this.key= key;
		this.leadtermInfo= leadtermInfo;
	}

	
	
	// overriding interface Record
	@Override
	public DataVal getField(int ifield) {
		// Indices 0 to 8 follow the field order of getDataModel; any other index falls through to
		// null.
		if (ifield==0) return new StringVal(key);
		if (ifield==1) return new StringVal(leadtermInfo.getLeadform());
		if (ifield==2) return new StringVal(leadtermInfo.getLeadtype());
		if (ifield==3) return new IntVal(leadtermInfo.getLeadnboccs());
		if (ifield==4) return new IntVal(leadtermInfo.getOwnNboccs());
		if (ifield==5) return new StringVal(list2String(leadtermInfo.getListFollows()));
		if (ifield==6) return new StringVal(list2String(leadtermInfo.getListFollowTypes()));
		if (ifield==7) return new StringVal(list2String(leadtermInfo.getListFollowNboccs()));
		if (ifield==8) {
			// With no document ids the field becomes an empty string, the same result list2String
			// gives for an empty list.
			if (leadtermInfo.getDocids()==null) return new StringVal("");
			// The ids are copied into a list only so list2String can join them; their order
			// follows the collection's iteration order.
			return new StringVal(list2String(new ArrayList<String>(leadtermInfo.getDocids())));
			}

		
		return null;
	}

	public int getNumFields() 
	{
		// This count must equal the number of fields declared in getDataModel and handled in
		// getField.
		return 9;
	}

	// static access
	public static DataModel getDataModel()
	{
		return new DataModel()
		{
			{				
				fields = new Fields()
				{
					{
						addField(new Field(){{ name="key"; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name="leadform"; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name="leadtype"; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name="nboccs"; storage = Storage.INT;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name="ownnboccs"; storage = Storage.INT;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name="followforms"; storage = Storage.STRING;	measure = Measure.DISCRETE;}});						
						addField(new Field(){{ name="followtypes"; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name="follownboccs"; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name="docids"; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
					}
				};
			}
		};
	}
	
	// instance methods
	private String list2String(List<String> list)
	{
		// Null and empty lists both map to ""; for example, ["a","b"] becomes "a\tb".
		if (list==null || list.isEmpty()) return "";
		StringBuffer returnBuffer= new StringBuffer();
		for (String elem : list) {
			// The tab goes only between elements, so split("\t") in createLeadTermInfo gets the
			// elements back.
			if (returnBuffer.length()>0) returnBuffer.append("\t");
			returnBuffer.append(elem);
		}
		return returnBuffer.toString();
	}
	
	// class methods	
	/**
	 * Inverse function of getField of this class
	 * Recreate a LeadTermInfo object from a MR record resulting from a getField call on a LeadTermInfo
	 * 
	 */
	public static LeadTermInfo createLeadTermInfo(Record r)
	{
		// These casts assume the record follows getField's layout; any other value type at these
		// indices throws ClassCastException.
		String leadform= ((StringVal)r.getField(1)).getVal();
		String leadtype= ((StringVal)r.getField(2)).getVal();
		int nbOccs= (int)((IntVal)r.getField(3)).getVal();
		int ownNbOccs= (int)((IntVal)r.getField(4)).getVal();
		String followforms= ((StringVal)r.getField(5)).getVal();
		String followtypes= ((StringVal)r.getField(6)).getVal();
		String follownboccs= ((StringVal)r.getField(7)).getVal();
		String docids= ((StringVal)r.getField(8)).getVal();
		
		String[] lfollowforms= followforms.split("\t");
		// The -1 limit keeps trailing empty entries, so a follow whose type is empty still has a
		// slot at its position.
		String[] lfollowtypes= followtypes.split("\t", -1);
		String[] lfollownboccs= follownboccs.split("\t");
		
		LeadTermInfo leadtermInfo= new LeadTermInfo();
		leadtermInfo.setLeadform(leadform);
		leadtermInfo.setLeadtype(leadtype);
		leadtermInfo.setOwnNboccs(ownNbOccs);
		leadtermInfo.setLeadnboccs(nbOccs);
		// The three arrays are parallel, so entry i of each describes the same follow. An empty
		// form is skipped; for example, "" splits into [""], so no follow is added.
		for (int i=0;i<lfollowforms.length;i++)
			if (!lfollowforms[i].isEmpty())
			{
				String snboccs= lfollownboccs[i];
				// Each count string must be a decimal integer, or parseInt throws
				// NumberFormatException.
				int nboccs= Integer.parseInt(snboccs);
				leadtermInfo.addFollow(lfollowforms[i],lfollowtypes[i],nboccs);
			}
		// The document ids are split back into a set, which drops duplicates.
		leadtermInfo.addDocids(new HashSet<String>(Arrays.asList(docids.split("\t"))));
		
		return leadtermInfo;
	}
	
}
