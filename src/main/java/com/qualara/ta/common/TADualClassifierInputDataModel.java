/*
 * Declares three record-kind names as string constants and builds a six-field data model, returned
 * as a new instance on each call.
 */
package com.qualara.ta.common;

import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;

public class TADualClassifierInputDataModel {
	
	public static final String ConceptsAndNormalizedComponentsRecord = "ConceptsAndNormalizedComponentsRecord";
	public static final String ConceptsAndNbDocsListPerDocRecord = "ConceptsAndNbDocsListPerDocRecord";
	public static final String ConceptsAndTypesRecord = "ConceptsAndTypesRecord";
	
	/**
	 * Fields come in the order Kind, Id, nbElems (int), ListConcepts, ListTypes and ListNbDocs,
	 * all discrete. Each list field is a single string column, so a list has to be packed into one
	 * string value. Positions follow the order of the addField calls, so reordering them shifts
	 * every later field.
	 */
	public static DataModel getDualDataModel() {
		return new DataModel() {{
			fields = new Fields() {{ 
				addField(
						new Field() {{
							name = "Kind";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Id";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "nbElems";
							storage = Storage.INT;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "ListConcepts";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "ListTypes";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "ListNbDocs";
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
