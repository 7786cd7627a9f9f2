/*
 * End-to-end tests boot the local host once, then push a fixed list of short review sentences
 * through TaCall.run under a separate project name per run, and read what the run left in that
 * project's repository back through Lucene readers. Each static helper opens a reader on the
 * repository path, copies lead terms, lead-term mappings or co-occurrence links into collections,
 * and closes it again. Sorted maps make assertion messages stable. The normalizer test compares
 * two runs whose inputs differ only by one large filler text.
 */
package com.qualara.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.qualara.ae.executionshelldef.ExecutionShellRegistrar;
import com.qualara.ae.host.LocalHost;
import com.qualara.ae.host.TaCall;
import com.qualara.ae.pathservice.PathService;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TAProperties;
import com.qualara.utilities.services.ServiceRegistrar;

/** Whole ta() runs, from the module as the host boots it to the repository. */
public class ModuleRunTest {

	/**
	 * The asserted document counts follow from these exact sentences, so editing any one of them
	 * changes the expected numbers in several tests.
	 */
	static final List<String> TEXTS = Arrays.asList("The battery life is great and the screen is bright.",
			"Great screen, but the battery died after a day.", "The price is too high for such a small screen.",
			"Batteries are cheap; the price of the phone is not.");

	@BeforeClass
	public static void boot() {
		// Runs once before all tests; the first test looks up the shells and the ta function
		// through ServiceRegistrar, which relies on this boot.
		LocalHost.boot();
	}

	static String repository(String project) {
		// Every reader helper reaches a project's repository through this path: the local final
		// repository root joined with the project name.
		return TAProperties.LOCAL_FINAL_REPOSITORY_PATH + File.separator + project;
	}

	/** Lead term -> number of documents, from the repository's lead-term index. */
	static Map<String, Integer> leadTermDocCounts(String project) {
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(repository(project));
		reader.open();
		// A TreeMap keeps the forms sorted, so docs.toString() in failure messages reads the same
		// from run to run; a repeated form would keep its last count.
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (Iterator<TermInfo> it = reader.getLeadTermInfos(); it.hasNext();) {
			TermInfo t = it.next();
			counts.put(t.getForm(), t.getDocFreq());
		}
		reader.close();
		return counts;
	}

	@Test
	public void bootedModuleRunsAConceptExtractionIntoTheRepository() throws Exception {
		ExecutionShellRegistrar shells = ServiceRegistrar.get().getService(ExecutionShellRegistrar.class);
		assertNotNull(shells.getShell("TextAnalyticsJob"));
		assertNotNull(shells.getShell("CategoryBuilderJob"));
		assertNotNull(shells.getAslFunction("ta"));

		// With outputFormat none the returned results are ignored and everything is checked from
		// the repository instead.
		TaCall.run("run1", Runs.settings("run1", "concept", "outputFormat", "none"), TEXTS);
		Map<String, Integer> docs = leadTermDocCounts("run1");
		assertEquals(docs.toString(), Integer.valueOf(3), docs.get("battery")); // battery, battery, Batteries
		assertEquals(Integer.valueOf(3), docs.get("screen"));
		assertEquals(Integer.valueOf(2), docs.get("price"));
		assertEquals(Integer.valueOf(1), docs.get("phone"));
		// The plural is folded into the lead "battery", and "the" must not have been kept as a
		// lead term at all.
		assertTrue(docs.toString(), !docs.containsKey("batteries") && !docs.containsKey("the"));
	}

	@Test
	public void tlaRunReturnsTheTlaNodeRecords() throws Exception {
		DirectorExecutionResults results = TaCall.run("run2", Runs.settings("run2", "tla"), TEXTS);
		List<String> nodes = new ArrayList<String>();
		for (Result result : results) {
			for (RecordIterator it = result.asRecordChannel().getRecordIterator(); it.hasNext();) {
				Record r = it.next();
				// Each node record has 15 fields; fields 0, 2 and 12 are joined with "|", giving
				// strings such as "price|high|PAIR".
				assertEquals(15, r.getNumFields());
				nodes.add(r.getField(0) + "|" + r.getField(2) + "|" + r.getField(12));
			}
			// Each result is closed once its records have been drained.
			result.close();
		}
		assertTrue(nodes.toString(), nodes.contains("price|high|PAIR"));
		// Four texts must yield exactly five node records.
		assertEquals(nodes.toString(), TEXTS.size() + 1, nodes.size());
	}

	/** Lead term of each form, from the repository's lead-term mapping. */
	static Map<String, String> leads(String project, List<String> forms) {
		StorageManagerLucene env = new StorageManagerLucene();
		env.setStoragePath(repository(project));
		LeadTermMappingReaderLucene reader = new LeadTermMappingReaderLucene(env);
		reader.open();
		Map<String, String> leads = new TreeMap<String, String>();
		for (String form : forms)
			leads.put(form, reader.getLeadTerm(form));
		reader.close();
		return leads;
	}

	@Test
	public void largeWordListTakesTheMapReduceWordNormalizerWithTheSameLeads() throws Exception {
		List<String> forms = Arrays.asList("battery", "batteries", "screen", "price", "prices", "phones", "phone");
		List<String> small = new ArrayList<String>(TEXTS);
		// The fifth text brings in "prices" and "phones", so all seven forms can be looked up.
		small.add("Phones with good prices.");
		TaCall.run("run3", Runs.settings("run3", "concept"), small);

		// over 1 MB of distinct words: the words.csv of the extraction gets past the in-process limit
		StringBuilder filler = new StringBuilder();
		// Builds 50000 distinct tokens. For example i = 26 gives base-26 "10", which becomes
		// "zq1xlexiconentry. ", and i = 0 gives "zqxlexiconentry. ".
		for (int i = 0; i < 50000; i++)
			filler.append("zq").append(Integer.toString(i, 26).replace('0', 'x')).append("lexiconentry. ");
		List<String> large = new ArrayList<String>(small);
		large.add(filler.toString());
		TaCall.run("run4", Runs.settings("run4", "concept"), large);

		// Lists the file names in run4's temp directory; a name containing "-preWordNormalizer" is
		// taken as proof that the large-list path ran.
		String temp = Arrays.toString(new File(ServiceRegistrar.get().getService(PathService.class).getProjectsPath().appendPart("run4")
				.appendPart("temp").asString()).list());
		assertTrue(temp, temp.contains("-preWordNormalizer"));
		// The lead of each of the seven forms must be the same with and without the filler.
		assertEquals(leads("run3", forms), leads("run4", forms));
		assertEquals("battery", leads("run4", forms).get("batteries"));
	}

	static List<String> coocLinks(String project, String index) {
		LinkReaderLucene reader = new LinkReaderLucene(repository(project), index);
		reader.open();
		List<String> links = new ArrayList<String>();
		// All co-occurrence links of the named index are collected through their toString form,
		// e.g. "battery -HAS_COOC-> screen".
		for (Iterator<LinkInfo> it = reader.getCoocLinks(null, -1); it.hasNext();)
			links.add(it.next().toString());
		reader.close();
		return links;
	}

	@Test
	public void extractionWithCoocLinksBuildsThemAndSortsThem() throws Exception {
		for (String mode : Arrays.asList("concept", "tla")) { // one pass, then two passes
			String project = "cooc-" + mode;
			TaCall.run(project, Runs.settings(project, mode, "buildLinksCooccurence", true, "outputFormat", "none"), TEXTS);
			List<String> links = coocLinks(project, "link");
			assertTrue(mode, links.contains("battery -HAS_COOC-> screen"));
			// Compared as sets, so only membership counts: the sorted index must hold exactly the
			// links of the unsorted one.
			assertEquals(mode, new TreeSet<String>(links), new TreeSet<String>(coocLinks(project, "sorted_cooc_link")));
		}

		// the documents the links come from: each record carries the id of the document whose concepts it lists
		ConceptsAndNbDocsListPerDocRecordChannel docs = new ConceptsAndNbDocsListPerDocRecordChannel(repository("cooc-concept"), 1);
		// shiftChunk is called before the record iterator is requested.
		docs.shiftChunk();
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(repository("cooc-concept"));
		reader.open();
		// With four texts, minNbDocs is the threshold that calculateMinNbDoc derives for that
		// document count.
		int records = 0, minNbDocs = TAProperties.calculateMinNbDoc(TEXTS.size());
		for (RecordIterator it = docs.getRecordIterator(); it.hasNext(); records++) {
			Record r = it.next();
			Set<String> concepts = new TreeSet<String>();
			// Field 1 holds the document id as a string; it is parsed to look up that document's
			// lead terms.
			for (TermInfo t : reader.getLeadTermInfoSetByDoc(Integer.parseInt(((StringVal) r.getField(1)).getVal()), minNbDocs))
				if (t.getDocFreq() >= minNbDocs) // the concepts the channel keeps
					concepts.add(t.getForm());
			// Field 3 holds the concepts as one tab-separated string; split and compared as a set.
			assertEquals(concepts, new TreeSet<String>(Arrays.asList(((StringVal) r.getField(3)).getVal().split("\t"))));
		}
		reader.close();
		// Guards against an empty channel, which would let the per-record checks pass without
		// checking anything.
		assertTrue(records > 0);
	}
}
