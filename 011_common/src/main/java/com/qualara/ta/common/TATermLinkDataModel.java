/*
 * Describes link records between two concepts as a data model of seven fields. Each field pairs a
 * storage type with a measure. A kind column comes first, then each concept with its type, with
 * the similarity and nbdocs counts in between.
 */
package com.qualara.ta.common;

import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;

public class TATermLinkDataModel {

	/**
	 * Must stay equal to the name given to the similarity field below, since this constant names a
	 * field only by that string.
	 */
	public final static String	sortField	= "similarity";

	/**
	 * Builds a new DataModel on every call, so callers never share one instance.
	 */
	public static DataModel getDataModel()
	{
		// Anonymous subclasses with instance initializers set the protected members; in a static
		// method they capture no enclosing instance.
		return new DataModel()
		{
			{
				this.fields = new Fields()
				{
					{
						addField(new Field()
						{
							{
								this.name = "kind";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								this.name = "concept1";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								this.name = "type1";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								// Similarity and nbdocs are the only integer fields, but they are
								// still marked discrete like the string fields.
								this.name = "similarity";
								this.storage = Storage.INT;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								this.name = "nbdocs";
								this.storage = Storage.INT;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								this.name = "concept2";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								this.name = "type2";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
					}
				};
			}
		};
	}

}
