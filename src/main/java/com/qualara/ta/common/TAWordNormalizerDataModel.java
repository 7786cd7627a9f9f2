/*
 * Builds the column layout for word normalizer records as an eight-field DataModel. All fields are
 * discrete and stored as strings, except NbOcc, which is an integer.
 */
package com.qualara.ta.common;

import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;

public class TAWordNormalizerDataModel {

	public static DataModel getDataModel()
	{
		// Double-brace initialization creates anonymous subclasses whose instance initializers set
		// the inherited fields, so each call returns a new model. The order of the addField calls
		// matches the positions that WordNormalizerMRRecord.getField reads, from 0 for Key to 7
		// for RecordStatus.
		return new DataModel()
		{
			{
				this.fields = new Fields()
				{
					{
						addField(new Field()
						{
							{
								this.name = "Key";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								this.name = "SourceWord";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								// NbOcc is the only integer column, and it pairs with the IntVal
								// returned at position 2.
								this.name = "NbOcc";
								this.storage = Storage.INT;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								this.name = "PathString";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								this.name = "TargetsString";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								// IsTerm holds a boolean written as the text "true" or "false".
								this.name = "IsTerm";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								// RecordType and RecordStatus both hold enum constant names as
								// plain text.
								this.name = "RecordType";
								this.storage = Storage.STRING;
								this.measure = Measure.DISCRETE;
							}
						});
						addField(new Field()
						{
							{
								this.name = "RecordStatus";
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
