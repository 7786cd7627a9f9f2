/*
 * Defines a fixed record layout as a data model of fifteen string-stored, discrete fields: six
 * numbered Concept and Type pairs, then a rule name, a document identifier and the matched text. A
 * single static factory builds the model on demand, and the class holds no state of its own.
 */
package com.qualara.ta.common;

import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;

public class TAFinalResultDataModel {
	
	
	/**
	 * Each call builds a new DataModel through double-brace initialization: each anonymous
	 * subclass runs its instance-initializer block while it is constructed, so all fields are set
	 * before the model is returned.
	 */
	public static DataModel getTlaNodeDataModel() {
		return new DataModel() {{
			fields = new Fields() {{ 
				// Concept and Type entries alternate from 1 to 6, giving twelve of the fifteen
				// fields; keep that alternation when adding or removing a pair.
				addField(
						new Field() {{
							name = "Concept1";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Type1";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Concept2";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Type2";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Concept3";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Type3";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Concept4";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Type4";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Concept5";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Type5";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Concept6";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Type6";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				// The last three names contain spaces, unlike the pair fields, so any lookup by
				// name must match them exactly, spaces included.
				addField(
						new Field() {{
							name = "Rule Name";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Doc ID";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "Matched Text";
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
