/*
 * Exposes one WordLink (source form, link type, target form) as a three-field record. getField
 * serves positions 0, 1 and 2 in the same order as the fields of getDataModel, gives the link type
 * as its toString text, and returns null for any other position. Each call builds a new StringVal.
 */
package com.qualara.ta.common;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

public class ComponentLinkMRRecord implements Record {
	
	private WordLink link = null;
	
	public WordLink getLink() {
		return link;
	}

	public ComponentLinkMRRecord(String sourceForm, LinkType linkType, String targetForm) {
		link = new WordLink(sourceForm, linkType, targetForm);
	}

	@Override
	public int getNumFields() {
		return 3;
	}

	@Override
	public DataVal getField(int pos) {
		if (pos==0) {
			return new StringVal(link.getSourceForm());
		} else if (pos==1) {
			return new StringVal(link.getLinkType().toString());
		} else if (pos==2) {
			return new StringVal(link.getTargetForm());
		} else
			return null;
	}

	/**
	 * Returns a new model on every call, built with double-brace initializers; the field order
	 * here must stay in step with the positions in getField.
	 */
	public static DataModel getDataModel() {
		return new DataModel() {{
			fields = new Fields() {{ 
				addField(
						new Field() {{
							name = "SourceForm";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "LinkType";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "TargetForm";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
			}
			};
		} 
		};
	}
}
