/*
 * Runs the extraction settings and then the category settings, in that order, on one randomly
 * named project and the sample corpus, and checks the repository they fill. Setup keeps the
 * category run's results and the lowercased corpus lines in static fields that both tests read.
 * One test checks the top-level categories against the raw texts. The other checks the sorted
 * co-occurrence links against the records the category run returned.
 */
package com.qualara.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.qualara.ae.host.LocalHost;
import com.qualara.ae.host.TaCommand;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.datamodel.Field;
import com.qualara.datarecord.Record;
import com.qualara.ta.common.TAProperties;

/** The sample run: extraction, then category building with co-occurrence links on the same repository. */
public class CategoriesRunTest {

	/**
	 * The random eight-character suffix gives each test run its own project name, and so its own
	 * repository folder.
	 */
	static final String PROJECT = "categories-" + UUID.randomUUID().toString().substring(0, 8);
	static final String CORPUS = "015_executeta/opinions.txt";
	static String repository;
	static List<String> texts = new ArrayList<String>();
	static DirectorExecutionResults results;

	@BeforeClass
	public static void extractThenBuildCategories() throws Exception {
		LocalHost.boot();
		run("015_executeta/extraction.json");
		results = run("015_executeta/categories.json");
		repository = TAProperties.LOCAL_FINAL_REPOSITORY_PATH + "/" + PROJECT;
		// Each corpus line is taken as one document and lowercased, so together() matches against
		// lowercased text.
		for (String line : Files.readAllLines(Paths.get(CORPUS), StandardCharsets.UTF_8))
			texts.add(line.toLowerCase());
	}

	/**
	 * Reads a JSON settings file, parses it, and runs it on the shared corpus, project and
	 * settings file; only that run's results are returned.
	 */
	static DirectorExecutionResults run(String settings) throws Exception {
		return TaCommand.run(TaCommand.parse(new String(Files.readAllBytes(Paths.get(settings)), StandardCharsets.UTF_8)),
				CORPUS, PROJECT, "015_executeta/englishOpinions.xml");
	}

	@Test
	public void categoriesGroupConceptsThatOccurTogether() {
		List<String> battery = null;
		int tops = 0;
		for (CategoryInfo category : CategoryWriterLucene.readCategories(repository)) {
			// Only categories directly under the root are counted and checked; subcategories are
			// skipped.
			if (category.getParentId() != CategoryInfo.ROOT_ID)
				continue;
			tops++;
			// Each descriptor must appear in at least one corpus line that also holds the category
			// name. A substring match is enough, so "screen" also matches inside "screens".
			for (String member : category.getDescriptors())
				assertTrue(category.getName() + " and " + member, together(category.getName(), member));
			// If more than one top category lists "battery", the last one read is kept.
			if (category.getDescriptors().contains("battery"))
				battery = category.getDescriptors();
		}
		assertTrue(tops >= 2);
		assertTrue(String.valueOf(battery), battery.contains("screen"));
		assertFalse(battery.contains("delivery"));
	}

	@Test
	public void sortedCoocLinksComeInDescendingSimilarity() {
		LinkReaderLucene sorted = new LinkReaderLucene(repository, "sorted_cooc_link");
		sorted.open();
		List<Integer> similarities = new ArrayList<Integer>();
		for (Iterator<LinkInfo> it = sorted.getCoocLinks(null, -1); it.hasNext();)
			similarities.add(it.next().getiValue());
		sorted.close();
		// The first similarity must be strictly above the last one, so a list where every link
		// ties fails here even though the loop below would pass.
		assertTrue(similarities.toString(), similarities.get(0) > similarities.get(similarities.size() - 1));
		for (int i = 1; i < similarities.size(); i++)
			assertTrue(similarities.toString(), similarities.get(i - 1) >= similarities.get(i));

		// what the call returns: the links before the sort, one record each, in the layout of their data model
		int links = 0;
		for (Result r : results) {
			RecordChannel ch = r.asRecordChannel();
			int width = 0;
			// Counts the fields of the channel's data model by advancing the iterator in the loop
			// update; every record of that channel must report the same count.
			for (Iterator<Field> f = ch.getDataModel().getFields().iterator(); f.hasNext(); f.next())
				width++;
			// links is incremented in the loop update, once per record across all results; the
			// total must equal the number of sorted links read from the index.
			for (RecordIterator it = ch.getRecordIterator(); it.hasNext(); links++) {
				Record record = it.next();
				assertEquals(width, record.getNumFields());
			}
		}
		assertEquals(similarities.size(), links);
	}

	/**
	 * True as soon as a single lowercased line contains both strings; word boundaries are not
	 * checked.
	 */
	static boolean together(String a, String b) {
		for (String text : texts)
			if (text.contains(a) && text.contains(b))
				return true;
		return false;
	}
}
