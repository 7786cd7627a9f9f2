/*
 * End-to-end test of the text-analytics extraction and grouping jobs on a local host. The one-time
 * setup writes three texts to an ASBF file, runs `TADirector.init` on a settings container, and
 * keeps the resulting shell context in static fields. `extraction()` runs the extraction job once
 * and caches it for both tests. The grouping test first does the word normalization in-process to
 * write the component-link file, then runs the grouping job and checks its reducer output.
 */
package com.qualara.ta.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParams;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParamsSupplier;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR.RecordStatus;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizer_SQ;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.ae.asbfwriter.AsbfWriter;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.OutputDataComponent;
import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.executionshelldef.impl.LocalExecutionInfo;
import com.qualara.ae.executionshelldef.impl.LocalExecutionTracker;
import com.qualara.ae.executionshelldef.impl.LocalShellContext;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.host.LocalHost;
import com.qualara.ae.orchestrator.director.DirectorShellBase;
import com.qualara.ae.pathservice.PathService;
import com.qualara.ae.security.User;
import com.qualara.ae.sharedobjectmodel.locations.FileLocInfo;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.FileContainer;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.ComponentLinkOutput;
import com.qualara.ta.ComponentLinkRecordChannel;
import com.qualara.ta.ExtractionJobBuilder;
import com.qualara.ta.ExtractionOutput;
import com.qualara.ta.GroupingJobBuilder;
import com.qualara.ta.GroupingOutput;
import com.qualara.ta.TADirector;
import com.qualara.ta.TAExecutionShell;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.common.TAProperties.ExtractionSolution;
import com.qualara.ta.job.grouping.ASGrouperEnvirProvider;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

/**
 * The extraction and grouping MapReduce jobs, built by their job builders from TADirector's first plan (streams
 * `computeconceptandword` / `computesum`, then `computegroupingkey` / `computelead` + the output writer) and run by
 * the stand-in local job runner over an ASBF file of text records.
 */
public class JobsTest {

	/**
	 * Each text's array index becomes its recordId, which the jobs report as docids. "great"
	 * appears once in text 0 and twice in text 2, giving count 3 and docids "0,2".
	 */
	static final String[] TEXTS = { "The battery is great.", "Batteries die fast.", "Great battery, great price." };

	/**
	 * Static state set up once by `firstPlan` and shared by both tests; `extraction` stays null
	 * until first requested.
	 */
	static FileSystemProvider fs;
	static Path project;
	static LocalShellContext setting;
	static ExtractionOutput extraction;

	@BeforeClass
	public static void firstPlan() throws Exception {
		// Must boot before the `ServiceRegistrar` lookups below, which read the host's services.
		LocalHost.boot();
		fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		project = ServiceRegistrar.get().getService(PathService.class).getProjectsPath().appendPart("jobs-test");
		// Removes an earlier run's folder, so the jobs and CSV reads see only files written by
		// this run.
		if (fs.exists(project))
			fs.delete(project);

		// the input records and the settings container, as the server writes them for a ta() call
		DataModel model = new DataModel.Builder().setFields(new Fields.Builder().addField(field("recordId", Storage.INT))
				.addField(field("text", Storage.STRING)).build()).build();
		Path records = project.appendPart("texts.asbf");
		AsbfWriter writer = new AsbfWriter();
		writer.open(fs.createFile(records, true), model);
		// Writes rows (0, text 0), (1, text 1), (2, text 2) with the two-field model above.
		for (int i = 0; i < TEXTS.length; i++)
			writer.write(record(new IntVal(i), new StringVal(TEXTS[i])));
		writer.close();
		Path container = project.appendPart("spssmlContainer");
		// The path is relative, so the test must run from a working directory that contains
		// 015_executeta.
		fs.createFile(new FileInputStream("015_executeta/englishOpinions.xml"), container.appendPart("pmml.xml"), true);

		// TADirector.init prepares tads_ready.zip, spssml.xml and the type files in HdfsRepositoryPath
		TADirector director = new TADirector();
		// The director finds its settings container under the name "spssmlContainerLocation",
		// pointing at the folder holding pmml.xml.
		director.setContainers(channel(new FileContainer("spssmlContainerLocation", new File(container.asString()))));
		director.init(new Parameters(Parameter.makeBoolParam("performExtraction", true), Parameter.makeBoolParam("buildLinksInclusion", false),
				Parameter.makeStringParam("mode", "concept"), Parameter.makeStringParam("languages", "en"),
				Parameter.makeStringParam("template_language", "en"), Parameter.makeStringParam("inputFieldNameForId", "recordId"),
				Parameter.makeStringParam("inputFieldNameForText", "text"),
				Parameter.makeStringParam("HdfsRepositoryPath", project.appendPart("repository").asString()),
				Parameter.makeStringParam("serializedIndexOutputDir", project.appendPart("serializedIndexes").asString()),
				Parameter.makeStringParam("sessionName", "jobs-test"),
				Parameter.makeStringParam("LocalFinalRepositoryPath", TAProperties.LOCAL_FINAL_REPOSITORY_PATH + "/jobs-test")),
				new DirectorContext() {
					// Both services come back null, so `init` here runs without a stream executor
					// or container service.
					public StreamExecutorService getStreamExecutorService() {
						return null;
					}

					public ContainerService getContainerService() {
						return null;
					}
				});

		// the code of a ta() call, completed by the host, with the first plan ("TextAnalyticsJob") set
		DirectorCode<Parameters> code = new DirectorCode<Parameters>(director);
		// `getExecutionPlan` is read only after `init` has run.
		code.setExecutionPlan(director.getExecutionPlan());
		// The single input is the ASBF file, tagged with `AsbfParser` as its parser by `asbf`.
		code.setInputLocations(new ArrayList<LocInfo>(Collections.singletonList(asbf(records))));
		code.setInputDataModel(model);
		// Adds a "datawrite" output component with id "out" to run after the plan.
		code.getPostExecution().add(new OutputDataComponent(new StreamComponent.Builder().setId("out").setComponentId("datawrite")
				.setModuleId("datawrite").setParameters(new Parameters()).build()));
		// Built last, after the code is complete, because both job builders and the shell read
		// everything from this context.
		setting = new LocalShellContext(code, new LocalExecutionInfo(project, "jobs", new User("test")), new AslRuntime(), 0, model);
	}

	/**
	 * Ignores the `Cancelable` it is given, so the jobs run without any cancel hook.
	 */
	static final Function1Unit<Cancelable> NO_CANCEL = new Function1Unit<Cancelable>() {
		public void apply(Cancelable c) {
		}
	};

	/** The extraction job of the first plan, run once (do1pass: the solution of a concept run). */
	static synchronized ExtractionOutput extraction() {
		// The null check runs inside a synchronized method, so the extraction job runs at most
		// once per JVM whichever test asks first; both tests then read the same output folders.
		if (extraction == null)
			extraction = new ExtractionJobBuilder(NO_CANCEL).build(setting, fs, setting.getAslRuntime(), new LocalExecutionTracker(),
					ExtractionSolution.do1pass, ExtractionSolution.do1pass);
		return extraction;
	}

	@Test
	public void extractionJobCountsTheConceptsOfTheTextsAndTheirWords() throws Exception {
		// Keyed by the first column, the form; a repeated form keeps only its last line.
		Map<String, List<String>> concepts = csv(extraction().getConceptsPath());
		// form,-1,-1,lang,count,type,lead,substituted,inflected,docids
		assertEquals(Arrays.asList("great", "-1", "-1", "en", "3", "Positive", "", "0", "0", "0,2"), concepts.get("great"));
		// Column 4 is the count and column 9 the docids: "battery" occurs in texts 0 and 2;
		// "batteries" occurs only in text 1.
		assertEquals(Arrays.asList("2", "0,2"), Arrays.asList(concepts.get("battery").get(4), concepts.get("battery").get(9)));
		assertEquals(Arrays.asList("1", "1"), Arrays.asList(concepts.get("batteries").get(4), concepts.get("batteries").get(9)));
		// word,count,isConcept: a word's WORD record counts the concepts it is part of ("battery", "great battery")
		assertEquals(Arrays.asList("battery", "2", "1"), csv(extraction().getWordsPath()).get("battery"));
	}

	@Test
	public void groupingJobPutsTheSingularAndThePluralUnderOneLead() throws Exception {
		// Grouping needs the extraction's words and concepts, so it reuses the cached run.
		ExtractionOutput xtr = extraction();
		// TAExecutionShell's in-process word normalization (a small word list), written to ComponentLink.asbf
		Path spssml = project.appendPart("repository").appendPart("spssml.xml");
		Dictionary dictionary = new Dictionary(Language.en);
		dictionary.loadGoWords();
		// Reads the spssml.xml that `TADirector.init` wrote under the repository path.
		dictionary.loadUserResourceFromSpssml(fs.readFile(spssml));
		WordNormalizerParams params = WordNormalizerParamsSupplier.createSmallCorpusParams(Language.en);
		params.initWithSPSSML(fs.readFile(spssml));
		WordNormalizer_SQ normalizer = new WordNormalizer_SQ(dictionary, params);
		List<WordNormalizerRecord_MR> words = new ArrayList<WordNormalizerRecord_MR>();
		for (List<String> w : csv(xtr.getWordsPath()).values())
			words.add(new WordNormalizerRecord_MR(w.get(0), Long.parseLong(w.get(1)), "1".equals(w.get(2)), RecordStatus.WORD));
		normalizer.loadGlobalWordList(words.iterator());
		List<WordNormalizerRecord_MR> terms = new ArrayList<WordNormalizerRecord_MR>();
		for (List<String> c : csv(xtr.getConceptsPath()).values())
			if (!TAProperties.setTypeNamesNonLing.contains(c.get(5)))
				terms.add(new WordNormalizerRecord_MR(c.get(0), Long.parseLong(c.get(4)), true, RecordStatus.WORD));
		normalizer.loadTermList(terms.iterator());
		Path temp = project.appendPart("temp").appendPart("0-componentLink");
		ComponentLinkOutput links = new ComponentLinkOutput(temp.appendPart("ComponentLink.asbf"), temp.appendPart("ComponentLink.datamodel"));
		// The channel wraps the normalizer's result, and its data model is also the one the writer
		// uses.
		ComponentLinkRecordChannel channel = new ComponentLinkRecordChannel(normalizer.run(), dictionary);
		AsbfWriter writer = new AsbfWriter();
		writer.open(fs.createFile(links.getDataPath(), true), channel.getDataModel());
		for (RecordIterator it = channel.getRecordIterator(); it.hasNext();)
			writer.write(it.next());
		writer.close();

		DirectorShellBase shell = (DirectorShellBase) new TAExecutionShell().getRunner();
		// The shell needs the same context as the jobs before the grouping builder can use it.
		shell.init(setting);
		GroupingOutput out = new GroupingJobBuilder(xtr, links, shell, NO_CANCEL).build(setting, fs, setting.getAslRuntime(),
				new LocalExecutionTracker());

		// LeadTermRecord: key, leadform, leadtype, nboccs, ownnboccs, followforms, followtypes, docids
		AsbfParser parser = new AsbfParser();
		// Only reducer file part-r-0 is read.
		parser.init(fs.readFile(out.getDataPath().appendPart("part-r-0")), new Properties());
		Map<String, List<String>> leads = new HashMap<String, List<String>>();
		for (Iterator<Record> it = parser.iterator(); it.hasNext();) {
			Record r = it.next();
			List<String> fields = new ArrayList<String>();
			for (int i = 0; i < r.getNumFields(); i++)
				fields.add(r.getField(i).toString());
			// Keyed by lead form (field 1); field 0 is the key.
			leads.put(fields.get(1), fields);
		}
		// Fields 1 to 7 of the "battery" lead: nboccs 3 = own 2 ("battery") + 1 ("batteries" as
		// follow), and docids are the tab-joined union 0, 1, 2.
		assertEquals(Arrays.asList("battery", "Unknown", "3", "2", "batteries", "Unknown", "0\t1\t2"), leads.get("battery").subList(1, 8));
		// "batteries" appears only as a follow of "battery", never as a lead of its own.
		assertFalse(leads.containsKey("batteries"));
	}

	/** The lines of a CSV folder the extraction job wrote, by their first column. */
	static Map<String, List<String>> csv(Path folder) throws Exception {
		// Turns the folder into the concept-list path that `CSVParser.open` takes.
		ASGrouperEnvirProvider files = new ASGrouperEnvirProvider();
		files.setConceptsList(folder.asString());
		CSVParser parser = new CSVParser();
		parser.open(files.getConceptsList());
		Map<String, List<String>> lines = new HashMap<String, List<String>>();
		// Reads until `next` returns null; every line must have at least one column.
		for (List<String> line = parser.next(); line != null; line = parser.next())
			lines.put(line.get(0), line);
		parser.close();
		return lines;
	}

	/**
	 * The location's properties hold a nested "parser" entry whose "class" names `AsbfParser`.
	 */
	static LocInfo asbf(Path file) {
		Properties parser = new Properties();
		parser.put("class", AsbfParser.class.getName());
		Properties props = new Properties();
		props.put("parser", parser);
		return new FileLocInfo(file, null, props);
	}

	static ContainerChannel channel(final ReadableContainer container) {
		return new ContainerChannel() {
			public String getName() {
				return "inputContainers";
			}

			public ContainerIterator getContainerIterator() {
				// Each `getContainerIterator` call yields the same single container from a new
				// iterator; progress is always 0.
				final Iterator<ReadableContainer> it = Collections.singletonList(container).iterator();
				return new ContainerIterator() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public ReadableContainer next() {
						return it.next();
					}

					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	static Field field(String name, Storage storage) {
		return new Field.Builder().setName(name).setStorage(storage).build();
	}

	/**
	 * Same as `Streams.record`: a position outside the given values throws
	 * `ArrayIndexOutOfBoundsException`.
	 */
	static Record record(final DataVal... vals) {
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
