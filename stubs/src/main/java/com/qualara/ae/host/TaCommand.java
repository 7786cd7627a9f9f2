// Stand-in host's command for one `ta()` call: what the server does when an ASL script calls `ta(json)`.
// Arguments: a JSON settings file (one flat object of strings, booleans and numbers), a corpus file of
// <TEXT>...</TEXT> lines, a project name, and optionally the SPSSML file that goes into the project's container
// named by `spssmlContainerLocation` (by default 015_executeta/englishOpinions.xml). The repository and the data
// source are named after the project unless the settings name them. Prints the repository folder with its indexes,
// and the results of the call (the last ones the director returned).
package com.qualara.ae.host;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.qualara.ae.asl.compiler.terms.json.JObject;
import com.qualara.ae.asl.compiler.terms.json.JValue;
import com.qualara.ae.taclient.local.LocalServer;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.ta.common.TAProperties;
import com.qualara.utilities.path.Path;

public class TaCommand {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: TaCommand <settings.json> <corpus file of <TEXT>...</TEXT> lines> <project> [<spssml>]");
			return;
		}
		JObject settings = parse(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		DirectorExecutionResults results = run(settings, args[1], args[2],
				args.length > 3 ? args[3] : "015_executeta/englishOpinions.xml");
		File repository = new File(TAProperties.LOCAL_FINAL_REPOSITORY_PATH, settings.getString("repositoryName"));
		String[] indexes = repository.list();
		Arrays.sort(indexes);
		System.out.println("repository: " + repository + " " + Arrays.toString(indexes));
		if (results != null)
			for (Result r : results)
				System.out.println("results: " + r);
	}

	/** Runs `ta(settings)` on the texts of the corpus file in the project, after writing the SPSSML container. */
	public static DirectorExecutionResults run(JObject settings, String corpus, String project, String spssml) throws Exception {
		for (String name : new String[] { "repositoryName", "dataSourceName" })
			if (settings.get(name) == null)
				settings.addEntry(name, new JValue(project));
		List<String> texts = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get(corpus), StandardCharsets.UTF_8))
			if (line.startsWith("<TEXT>"))
				texts.add(line.replace("</TEXT>", "").replace("<TEXT>", ""));

		LocalHost.boot();
		String container = settings.getString("spssmlContainerLocation");
		if (container != null) {
			Path containerPath = new Path(project).appendPart(container);
			LocalServer.createProject(project);
			LocalServer.createContainer(containerPath, true);
			LocalServer.putContainerItemContent(containerPath, "pmml.xml", new FileInputStream(spssml));
		}
		return TaCall.run(project, settings, texts);
	}

	/** A flat JSON object: string, boolean and number values (numbers with a fraction or exponent are reals). */
	public static JObject parse(String json) {
		JObject o = new JObject();
		int[] at = { skip(json, 0) };
		expect(json, at, '{');
		while (json.charAt(at[0]) != '}') {
			String key = string(json, at);
			expect(json, at, ':');
			o.addEntry(key, value(json, at));
			if (json.charAt(at[0]) == ',')
				at[0] = skip(json, at[0] + 1);
			else if (json.charAt(at[0]) != '}')
				throw new IllegalArgumentException("',' or '}' expected at " + at[0]);
		}
		return o;
	}

	private static JValue value(String s, int[] at) {
		char c = s.charAt(at[0]);
		if (c == '"')
			return new JValue(string(s, at));
		int end = at[0];
		while (end < s.length() && ",} \t\r\n".indexOf(s.charAt(end)) < 0)
			end++;
		String word = s.substring(at[0], end);
		at[0] = skip(s, end);
		if (word.equals("true") || word.equals("false"))
			return new JValue(Boolean.parseBoolean(word));
		if (word.matches("-?\\d+"))
			return new JValue(Long.parseLong(word));
		return new JValue(Double.parseDouble(word));
	}

	private static String string(String s, int[] at) {
		expect(s, at, '"');
		StringBuilder b = new StringBuilder();
		int i = at[0];
		for (char c; (c = s.charAt(i)) != '"'; i++) {
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("nrtbf".indexOf(c) >= 0)
					c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
			}
			b.append(c);
		}
		at[0] = skip(s, i + 1);
		return b.toString();
	}

	private static void expect(String s, int[] at, char c) {
		if (s.charAt(at[0]) != c)
			throw new IllegalArgumentException("'" + c + "' expected at " + at[0]);
		at[0] = c == '"' ? at[0] + 1 : skip(s, at[0] + 1);
	}

	private static int skip(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return i;
	}
}
