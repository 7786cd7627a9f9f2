/*
 * Builds a fresh five-field DataModel on every call: key, word and type as strings, NbDescR as an
 * int, and CategoryTree as a string, all discrete and in that order.
 */
package com.qualara.ta.common;

import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;

public class TACategoryBuilderDataModel {
	
	/**
	 * Each "new X() {{ ... }}" creates an anonymous subclass whose instance initializer sets the
	 * inherited fields, so a field's position is simply the order of the addField calls.
	 */
	public static DataModel getDataModel() {
		return new DataModel() {{
			fields = new Fields() {{ 
				addField(
						new Field() {{
							name = "key";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "word";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "type";
							storage = Storage.STRING;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "NbDescR";
							storage = Storage.INT;
							measure = Measure.DISCRETE;
						}}
				);
				addField(
						new Field() {{
							name = "CategoryTree";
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
