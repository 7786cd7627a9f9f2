// Stand-in for the Analytic Server side of the two clients: projects, locks and containers over the projects
// folder, one TA run per executeTA, and the readers of the final repository it writes.
package com.qualara.ae.taclient.local;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.qualara.ae.asl.compiler.terms.json.JObject;
import com.qualara.ae.asl.compiler.terms.json.JValue;
import com.qualara.ae.client.exception.ApiException;
import com.qualara.ae.host.TaCall;
import com.qualara.ae.pathservice.PathService;
import com.qualara.ae.taclient.TLASimulationInfo;
import com.qualara.ta.common.TAProperties;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class LocalServer {

	/** The TA settings that are JSON booleans; every other setting stays a string. */
	private static final Set<String> BOOLEAN_SETTINGS = new HashSet<String>(Arrays.asList(
			"performExtraction", "buildLinksCooccurence", "buildLinksInclusion", "buildLinksGeneralize",
			"buildLinksSemantic", "buildLinksTextLinks", "buildCategories", "debugMode", "saveResultInRepository",
			"typing_enabled", "StructuredTextMode"));

	private static final Set<String> lockedProjects = new HashSet<String>();

	// Projects

	public static Path getProject(String name) {
		File dir = projectDir(name);
		if (!dir.isDirectory())
			throw new ApiException("No project " + name);
		return new Path(dir.getPath());
	}

	public static Path createProject(String name) {
		File dir = projectDir(name);
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new ApiException("Cannot create project " + name + " at " + dir);
		return new Path(dir.getPath());
	}

	public static void lockProject(String name) {
		getProject(name);
		synchronized (lockedProjects) {
			if (!lockedProjects.add(name))
				throw new ApiException("Project " + name + " is already locked");
		}
	}

	public static void discardProjectLock(String name) {
		synchronized (lockedProjects) {
			lockedProjects.remove(name);
		}
	}

	// Containers

	/** Creates an empty zip file, or an empty folder. */
	public static void createContainer(Path path, boolean zip) {
		File file = containerFile(path);
		file.getParentFile().mkdirs();
		try {
			if (zip)
				writeZip(file, new LinkedHashMap<String, byte[]>());
			else if (!file.mkdirs() && !file.isDirectory())
				throw new IOException("cannot create folder " + file);
		} catch (IOException e) {
			throw new ApiException("Cannot create container " + path, e);
		}
	}

	/** Adds or replaces the item in a zip container, or writes it as a file of a folder container. */
	public static void putContainerItemContent(Path path, String item, InputStream content) {
		File file = containerFile(path);
		try {
			byte[] bytes;
			try {
				bytes = readAll(content);
			} finally {
				content.close();
			}
			if (file.isDirectory()) {
				File itemFile = new File(file, item);
				itemFile.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(itemFile);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} else if (file.isFile()) {
				Map<String, byte[]> items = readZip(file);
				items.put(item, bytes);
				writeZip(file, items);
			} else
				throw new IOException("no container at " + file);
		} catch (IOException e) {
			throw new ApiException("Cannot put item " + item + " into container " + path, e);
		}
	}

	// TA

	/** Runs TA on the project props "projectName" over the records, with the props as TA settings. */
	public static void executeTA(Properties props, List<String> records) {
		String project = props.getProperty("projectName");
		try {
			TaCall.run(project, toSettings(props), records);
		} catch (Exception e) {
			throw new ApiException("TA execution failed on project " + project, e);
		}
	}

	/** The props as a JSON object: the boolean settings as JSON booleans, the rest as strings. */
	static JObject toSettings(Properties props) {
		JObject settings = new JObject();
		for (String name : new TreeSet<String>(props.stringPropertyNames())) {
			String value = props.getProperty(name);
			if (BOOLEAN_SETTINGS.contains(name) && (value.equals("true") || value.equals("false")))
				settings.addEntry(name, new JValue(Boolean.parseBoolean(value)));
			else
				settings.addEntry(name, new JValue(value));
		}
		if (settings.get("buildLinksInclusion") == null)
			settings.addEntry("buildLinksInclusion", new JValue(false));
		// the results are read back from the repository: save them there rather than output them as records
		if (settings.get("outputFormat") == null)
			settings.addEntry("outputFormat", new JValue("none"));
		return settings;
	}

	/** The TLA instances of the project's repository, by document then position, as one simulation. */
	public static List<TLASimulationInfo> getTLASimulationResults(String project) {
		TLAReaderLucene reader = new TLAReaderLucene();
		reader.setStoragePath(repositoryPath(project));
		reader.open();
		List<TLAInfo> tlas = new ArrayList<TLAInfo>();
		try {
			for (Iterator<TLAInfo> it = reader.getTLAInfosByDocInOriginalOrder(); it.hasNext();)
				tlas.add(it.next());
		} finally {
			reader.close();
		}
		List<TLASimulationInfo> result = new ArrayList<TLASimulationInfo>();
		result.add(new TLASimulationInfo(tlas));
		return result;
	}

	/**
	 * Page {@code page} (1-based, {@code max} terms a page) of the lead terms in at least config.getMinNbD()
	 * documents, by descending number of occurrences, then by form.
	 */
	public static PagedResult<TermInfo> getTopMostFrequentConcepts(String project, XtrTopMostFreqConfig config,
			int max, int page) {
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(repositoryPath(project));
		reader.open();
		List<TermInfo> terms = new ArrayList<TermInfo>();
		try {
			for (Iterator<TermInfo> it = reader.getLeadTermInfos(); it.hasNext();) {
				TermInfo term = it.next();
				if (term.getDocFreq() >= config.getMinNbD())
					terms.add(term);
			}
		} finally {
			reader.close();
		}
		Collections.sort(terms, new Comparator<TermInfo>() {
			@Override
			public int compare(TermInfo a, TermInfo b) {
				if (a.getTermFreq() != b.getTermFreq())
					return a.getTermFreq() > b.getTermFreq() ? -1 : 1;
				return a.getForm().compareTo(b.getForm());
			}
		});
		long from = Math.min((long) (page - 1) * max, terms.size());
		long to = Math.min(from + max, terms.size());
		return new PagedResult<TermInfo>(new ArrayList<TermInfo>(terms.subList((int) from, (int) to)));
	}

	// Files

	/** The final repository of a run; the run names it after the project (repositoryName = projectName). */
	private static String repositoryPath(String project) {
		return TAProperties.LOCAL_FINAL_REPOSITORY_PATH + "/" + project;
	}

	private static Path projectsPath() {
		return ServiceRegistrar.get().getService(PathService.class).getProjectsPath();
	}

	private static File projectDir(String name) {
		return new File(projectsPath().appendPart(name).asString());
	}

	/** The container's file; a relative path lies in the projects folder. */
	private static File containerFile(Path path) {
		return new File(projectsPath().concat(path).asString());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static Map<String, byte[]> readZip(File file) throws IOException {
		Map<String, byte[]> items = new LinkedHashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(file));
		try {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
				items.put(e.getName(), readAll(in));
		} finally {
			in.close();
		}
		return items;
	}

	private static void writeZip(File file, Map<String, byte[]> items) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		try {
			for (Map.Entry<String, byte[]> e : items.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}
}
