/*
 * Builds the column schema for term-link records. It has eight fields, all discrete measures,
 * stored as strings except the similarity and nbdocs fields, which are ints. getDataModel creates
 * a new anonymous DataModel on each call and fills its Fields through instance initializers, so
 * callers never share one instance.
 */
package com.qualara.ta.common;

import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;

@SuppressWarnings("serial")
public class TATermLinkDataModel {
	/**
	 * Names the similarity column; the schema uses this constant, so code that sorts on it keeps
	 * the same field name.
	 */
	public static final String sortField = "similarity";
	
	public static DataModel getDataModel() {
		return new DataModel() {
			{
				fields = new Fields() {
					{
						addField(new Field() { { name = "kind"; storage = Storage.STRING; measure = Measure.DISCRETE; }});
						addField(new Field() { { name = "concept1"; storage = Storage.STRING; measure = Measure.DISCRETE; }});
						addField(new Field() { { name = "type1"; storage = Storage.STRING; measure = Measure.DISCRETE; }});
						addField(new Field() { { name = sortField; storage = Storage.INT; measure = Measure.DISCRETE; }});
						addField(new Field() { { name = "nbdocs"; storage = Storage.INT; measure = Measure.DISCRETE; }});
						addField(new Field() { { name = "concept2"; storage = Storage.STRING; measure = Measure.DISCRETE; }});
						addField(new Field() { { name = "type2"; storage = Storage.STRING; measure = Measure.DISCRETE; }});
						addField(new Field() { { name = "type_a_term1"; storage = Storage.STRING; measure = Measure.DISCRETE; }});
					}
				};
			}
		};
	}
}
