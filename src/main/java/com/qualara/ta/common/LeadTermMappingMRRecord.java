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

/**
 * Record view of a LeadTermInfo under a key, with eight fields in the order listed in getField;
 * getDataModel and createLeadTermInfo use the same positions.
 */
public class LeadTermMappingMRRecord implements Record {

	private final String key;
	private final LeadTermInfo leadtermInfo;

	/**
	 * Name of field 1 in getDataModel.
	 */
	public final static String sortField = "leadform";

	public LeadTermMappingMRRecord(String key, LeadTermInfo leadtermInfo) {
		this.key = key;
		this.leadtermInfo = leadtermInfo;
	}

	public DataVal getField(int ifield) {
		// Data field ordering
		// 0 - key - string
		// 1 - leadform - string
		// 2 - leadtype - string
		// 3 - leadnboccs - integer
		// 4 - ownnboccs - integer
		// 5 - lfollowforms - a list of string separated by "\t"
		// 6 - lfollowypes - a list of string separated by "\t"
		// 7 - ldocids - list of ids separated by "\t",

		if (ifield == 0) {
			// key
			return new StringVal(this.key);

		}
		else if (ifield == 1) {
			// lead form
			return new StringVal(this.leadtermInfo.getLeadform());
		}
		else if (ifield == 2) {
			// lead type
			return new StringVal(this.leadtermInfo.getLeadtype());
		}
		else if (ifield == 3) {
			// lead nbOccs
			return new IntVal(this.leadtermInfo.getLeadnboccs());
		}
		else if (ifield == 4) {
			// own nbOccs
			return new IntVal(this.leadtermInfo.getOwnNboccs());
		}
		else if (ifield == 5) {
			// lfollowforms
			return new StringVal(list2String(this.leadtermInfo.getListFollows()));
		}
		else if (ifield == 6) {
			// lfollowtypes
			return new StringVal(list2String(this.leadtermInfo.getListFollowTypes()));
		}
		else if (ifield == 7) {
			// ldocids
			if (this.leadtermInfo.getDocids() == null) {
				// A missing docid set is written as an empty string; read back by
				// createLeadTermInfo it becomes a set holding one empty id.
				return new StringVal("");
			}
			return new StringVal(list2String(new ArrayList<String>(this.leadtermInfo.getDocids())));
		}

		else {
			// Positions outside 0-7 yield null rather than an error.
			return null;
		}
	}

	public int getNumFields() {
		// key + leadform + leadtype + leadnboccs + ownnboccs + lfollowforms
		// + lfollowtypes + ldocids
		return 8;
	}

	// datamodel for the previous record
	public static DataModel getDataModel() {
		// Fields must be added in getField's order, since records are read by position.
		DataModel model = new DataModel() {
			{
				fields = new Fields() {
					{
						// Data field ordering
						// 0 - key - string
						// 1 - leadform - string
						// 2 - leadtype - string
						// 3 - leadnboccs - integer
						// 4 - ownnboccs - integer
						// 5 - lfollowforms - a list of string separated by
						// "\t"
						// 6 - lfollowypes - a list of string separated by
						// "\t"
						// 7 - ldocids - list of ids separated by "\t",
						addField(new Field() {
							{
								this.name = "key";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								this.name = "leadform";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								this.name = "leadtype";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								this.name = "nboccs";
								this.storage = Storage.INT;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								this.name = "ownnboccs";
								this.storage = Storage.INT;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								this.name = "followforms";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								this.name = "followtypes";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								this.name = "docids";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
					}
				};

			}
		};

		return model;
	}

	/**
	 * Joins with tabs, e.g. [a, b, c] gives "a\tb\tc"; null or empty gives "". An element
	 * containing a tab splits into more entries when read back.
	 */
	private String list2String(List<String> list) {
		if (list == null || list.isEmpty()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (String elem : list) {
			if (sb.length() > 0) {
				sb.append("\t");
			}
			sb.append(elem);
		}
		return sb.toString();
	}

	/**
	 * Inverse of getField: rebuilds a LeadTermInfo from a record in this layout. Field 0, the key,
	 * is not read.
	 */
	public static LeadTermInfo createLeadTermInfo(Record r) {
		// Data field ordering
		// 0 - key - string
		// 1 - leadform - string
		// 2 - leadtype - string
		// 3 - leadnboccs - integer
		// 4 - ownnboccs - integer
		// 5 - lfollowforms - a list of string separated by "\t"
		// 6 - lfollowypes - a list of string separated by "\t"
		// 7 - ldocids - list of ids separated by "\t",
		String leadform = ((StringVal) r.getField(1)).getVal();
		String leadtype = ((StringVal) r.getField(2)).getVal();
		// Cast to int, so stored values outside int range wrap.
		int nbOccs = (int) (((IntVal) r.getField(3)).getVal());
		int ownNbOccs = (int) (((IntVal) r.getField(4)).getVal());
		String followforms = ((StringVal) r.getField(5)).getVal();
		String followtypes = ((StringVal) r.getField(6)).getVal();
		String docids = ((StringVal) r.getField(7)).getVal();

		// Forms drop trailing empty entries while types keep them (limit -1), so every kept form
		// index has a type at the same index; e.g. types "x\t" gives ["x", ""].
		String[] lfollowforms = followforms.split("\t");
		String[] lfollowtypes = followtypes.split("\t", -1);

		LeadTermInfo leadtermInfo = new LeadTermInfo();
		leadtermInfo.setLeadform(leadform);
		leadtermInfo.setLeadtype(leadtype);
		leadtermInfo.setOwnNboccs(ownNbOccs);
		leadtermInfo.setLeadnboccs(nbOccs);

		for (int i = 0; i < lfollowforms.length; i++) {
			// Empty forms, e.g. from an empty field 5, are skipped along with their type.
			if (!lfollowforms[i].isEmpty()) {
				leadtermInfo.addFollow(lfollowforms[i], lfollowtypes[i]);
			}
		}

		leadtermInfo.addDocids(new HashSet<String>(Arrays.asList(docids.split("\t"))));

		return leadtermInfo;
	}

}
