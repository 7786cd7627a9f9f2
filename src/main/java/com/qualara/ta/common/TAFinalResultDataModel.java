/*
 * Builds a data model with fifteen string columns whose names come from the caller's array, in
 * array order, matching the fifteen comma-separated names in
 * TA_TLANODE_OUTPUT_FIELD_NAMES_DEFAULT.
 */
package com.qualara.ta.common;

import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;

public class TAFinalResultDataModel 
{

	// instance methods
	public DataModel getTlaNodeDataModel(String[] output_field_names) 
	{
		// The anonymous initializer blocks below read this array, so it is held in a final local
		// that the inner classes can capture.
		final String[] foutput_field_names = output_field_names;
		
		// Each call returns a new anonymous DataModel whose instance initializer fills in its
		// fields. The array needs at least 15 entries or an ArrayIndexOutOfBoundsException is
		// thrown, and entries past index 14 are ignored.
		return new DataModel()
		{
			{				
				fields = new Fields()
				{
					{
						// Every field uses string storage and a discrete measure; only the name
						// changes, taken from the same array position.
						addField(new Field(){{ name=foutput_field_names[0]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[1]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[2]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[3]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[4]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[5]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[6]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[7]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[8]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[9]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[10]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[11]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[12]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						addField(new Field(){{ name=foutput_field_names[13]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
						// Index 14 is the last entry read from the array.
						addField(new Field(){{ name=foutput_field_names[14]; storage = Storage.STRING;	measure = Measure.DISCRETE;}});
					}
				};
			}
		};	
	}
}
