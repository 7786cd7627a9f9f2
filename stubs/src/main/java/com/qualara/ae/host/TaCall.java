// Stand-in host: the server's part of one ASL call `ta(json)` on a list of texts. It writes the texts as records
// (fields `recordId` and the text field the settings name) to <project>/<dataSourceName>.asbf, calls the ASL
// function `ta` that the booted module registered, completes the DirectorCode it returns (input location and data
// model; the director loop adds the output writer) and loops the director.
package com.qualara.ae.host;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.qualara.ae.asbfwriter.AsbfWriter;
import com.qualara.ae.asl.compiler.AslHooks;
import com.qualara.ae.asl.compiler.AslParams;
import com.qualara.ae.asl.compiler.AslParamsScope;
import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.asl.compiler.terms.json.JObject;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.InputDataComponent;
import com.qualara.ae.executionshelldef.ExecutionShellRegistrar;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.iodata.DataModelFile;
import com.qualara.ae.pathservice.PathService;
import com.qualara.ae.security.User;
import com.qualara.ae.sharedobjectmodel.locations.FileLocInfo;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.orchestrator.local.DirectorRunner;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class TaCall {

	/** Runs `ta(settings)` on the texts in the project's folder and returns the director's last results. */
	public static DirectorExecutionResults run(String project, JObject settings, List<String> texts) throws Exception {
		return runner(project).run(prepare(project, settings, texts));
	}

	/** The director loop of a call in the project's folder. */
	public static DirectorRunner runner(String project) {
		LocalHost.boot();
		return new DirectorRunner(ServiceRegistrar.get().getService(PathService.class).getProjectsPath().appendPart(project),
				new User(System.getProperty("user.name", "admin")), 0);
	}

	/** Writes the texts as the project's records, calls `ta(settings)` and returns the completed DirectorCode. */
	@SuppressWarnings("unchecked")
	public static DirectorCode<Parameters> prepare(String project, JObject settings, List<String> texts) throws Exception {
		LocalHost.boot();
		ServiceRegistrar services = ServiceRegistrar.get();
		FileSystemProvider fs = services.getService(FileSystemProvider.class);
		Path projectPath = services.getService(PathService.class).getProjectsPath().appendPart(project);
		fs.createFolder(projectPath, true);

		String textField = settings.getString("inputFieldNameForText") == null ? "text" : settings.getString("inputFieldNameForText");
		String dataSource = settings.getString("dataSourceName") == null ? project : settings.getString("dataSourceName");
		DataModel model = new DataModel.Builder().setFields(new Fields.Builder()
				.addField(new Field.Builder().setName("recordId").setStorage(Storage.INT).setMeasure(Measure.CONTINUOUS).build())
				.addField(new Field.Builder().setName(textField).setStorage(Storage.STRING).setMeasure(Measure.DISCRETE).build())
				.build()).build();
		Path records = projectPath.appendPart(dataSource + ".asbf");
		AsbfWriter writer = new AsbfWriter();
		writer.open(fs.createFile(records, true), model);
		for (int i = 0; i < texts.size(); i++)
			writer.write(record(new IntVal(i), new StringVal(texts.get(i))));
		writer.close();
		OutputStream dm = fs.createFile(projectPath.appendPart(dataSource + ".datamodel"), true);
		DataModelFile.write(model, dm);
		dm.close();

		User user = new User(System.getProperty("user.name", "admin"));
		AslParamsScope.get().setValue(new AslParams().putRef(AslHooks.class, AslHooks.forProject(project)).putRef(User.class, user));
		FunctionDef ta = services.getService(ExecutionShellRegistrar.class).getAslFunction("ta");
		Properties asbf = new Properties();
		asbf.put("class", "com.qualara.ae.asbfparser.AsbfParser");
		Properties locationProps = new Properties();
		locationProps.put("parser", asbf);
		LocInfo input = new FileLocInfo(records, null, locationProps);
		Object function = ((FunctionDef) ((FunctionDef) ta.apply(settings)).apply(null)).apply(null);
		Code chain = (Code) ((FunctionDef) function).apply(new Code().add(new InputDataComponent(input)));
		DirectorCode<Parameters> code = null;
		for (Code c : chain.getMembers())
			if (c instanceof DirectorCode)
				code = (DirectorCode<Parameters>) c;
		code.setInputLocations(new ArrayList<LocInfo>(Collections.singletonList(input)));
		code.setInputDataModel(model);
		return code;
	}

	private static Record record(final DataVal... vals) {
		return new Record() {
			public DataVal getField(int pos) {
				return vals[pos];
			}

			public int getNumFields() {
				return vals.length;
			}
		};
	}
}
