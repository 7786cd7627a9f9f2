package com.qualara.ta;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import com.qualara.ae.asl.compiler.terms.json.JObject;
import com.qualara.ae.asl.compiler.terms.json.JValue;
import com.qualara.ae.client.ContainerApi;
import com.qualara.ae.client.remote.ApiContext;
import com.qualara.ae.client.remote.RemoteClientFactory;
import com.qualara.utilities.path.Path;

/** The settings of a ta() call on a project whose SPSSML container holds the sample settings, as executeta sends them. */
class Runs {

	/**
	 * Relative path, resolved against the working directory of the test run.
	 */
	static final String SAMPLE_SPSSML = "015_executeta/englishOpinions.xml";

	/** Stores the sample SPSSML as the project's container, as executeta does. */
	static void container(String project) throws IOException {
		ContainerApi containers = RemoteClientFactory.get().getStub(new ApiContext(new Properties(), Locale.US)).getContainerApi();
		// Must match spssmlContainerLocation in settings below.
		Path path = new Path(project).appendPart("spssmlContainer");
		containers.createContainer(path, ContainerApi.ContainerType.zip);
		containers.putContainerItemContent(path, "pmml.xml", "application/vnd.pmml+xml", new FileInputStream(SAMPLE_SPSSML));
	}

	/** The settings executeta sends for a mode (concept or tla), typed as the server types them; `extra` are name/value pairs. */
	static JObject settings(String project, String mode, Object... extra) throws IOException {
		container(project);
		JObject json = new JObject();
		// The id and language field names are left empty; the texts are read from the field
		// "text".
		String[][] strings = { { "inputFieldNameForId", "" }, { "inputFieldNameForText", "text" }, { "inputFieldNameForLanguage", "" },
				{ "projectName", project }, { "repositoryName", project }, { "dataSourceName", project },
				{ "spssmlContainerLocation", "spssmlContainer" }, { "isContainer", "true" }, { "mode", mode }, { "languages", "en" },
				{ "template_language", "en" }, { "taAqlCompil", mode } };
		for (String[] kv : strings)
			json.addEntry(kv[0], new JValue(kv[1]));
		json.addEntry("typing_enabled", new JValue(true));
		json.addEntry("debugMode", new JValue(false));
		json.addEntry("buildLinksInclusion", new JValue(false));
		// extra alternates name and value; a value must be a Boolean or a String, otherwise the
		// cast throws, and an odd length throws an index error. The pairs are added after the
		// defaults.
		for (int i = 0; i < extra.length; i += 2)
			json.addEntry((String) extra[i], extra[i + 1] instanceof Boolean ? new JValue((Boolean) extra[i + 1]) : new JValue((String) extra[i + 1]));
		return json;
	}
}
