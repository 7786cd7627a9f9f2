// Stand-in host's data model file: one field a line, "name<TAB>STORAGE<TAB>MEASURE<TAB>ROLE".
package com.qualara.ae.iodata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;

public class DataModelFile {

	public static void write(DataModel model, OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Field f : model.getFields())
			sb.append(f.getName()).append('\t').append(f.getStorage()).append('\t').append(f.getMeasure()).append('\t')
					.append(f.getRole()).append('\n');
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static DataModel read(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		Fields.Builder fields = new Fields.Builder();
		for (String line; (line = r.readLine()) != null;) {
			if (line.isEmpty())
				continue;
			String[] p = line.split("\t", -1);
			fields.addField(new Field.Builder().setName(p[0]).setStorage(value(Storage.class, p[1]))
					.setMeasure(value(Measure.class, p[2])).setRole(value(Role.class, p[3])).build());
		}
		return new DataModel.Builder().setFields(fields.build()).build();
	}

	private static <E extends Enum<E>> E value(Class<E> type, String name) {
		return name.equals("null") ? null : Enum.valueOf(type, name);
	}
}
