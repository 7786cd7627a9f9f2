/*
 * Feeds hand-built per-document concept records through the term-link mapper and reducer. It then
 * writes the resulting co-occurrence links into a temporary Lucene repository and runs category
 * building and descriptor assignment on it. The shared context holds an English dictionary, a term
 * normalizer and category parameters with co-occurrence links turned on. Each reducer gets its
 * input sorted by key, and the category step reads the links written just before it.
 */
package com.qualara.ta.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.qualara.ae.host.LocalHost;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TAProperties;

/** The term-link, category and descriptor components, run by id through the stand-in executor. */
public class LinksAndCategoriesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ContextProperties engine = new ContextProperties();
	static String repository;

	@BeforeClass
	public static void engine() throws Exception {
		LocalHost.boot();
		repository = tmp.newFolder("repository").getPath();
		Dictionary dictionary = new Dictionary(Language.en);
		engine.put("spssTextDictionary", dictionary);
		engine.put("spssTextTermNormalizer", new TermNormalizer(dictionary));
		// Only the co-occurrence switch is set; every other category parameter keeps its
		// CategoryParams default.
		Properties p = new Properties();
		p.setProperty("buildLinksCooccurence", "true");
		engine.put("spssTextCategoryParams", new CategoryParams(p));
	}

	/** The concepts of each document, as ConceptsAndNbDocsListPerDocRecordChannel gives them (with each concept's document count). */
	static List<Record> documents(String[][] docs, Map<String, Integer> nbDocs) {
		// Each document becomes one record: a kind label, the document index as a string, the
		// concept count, and three tab-joined lists in the same order. The lists are the concepts,
		// Unknown once per concept, and each concept's document count. For {"battery", "screen"}
		// with counts 3 and 3 they are "battery\tscreen", "Unknown\tUnknown" and "3\t3".
		List<Record> records = new ArrayList<Record>();
		for (int d = 0; d < docs.length; d++) {
			StringBuilder concepts = new StringBuilder(), types = new StringBuilder(), counts = new StringBuilder();
			for (String c : docs[d]) {
				// The separator is empty only before the first concept, so no list starts with a
				// tab.
				String sep = concepts.length() == 0 ? "" : "\t";
				concepts.append(sep).append(c);
				types.append(sep).append("Unknown");
				counts.append(sep).append(nbDocs.get(c));
			}
			records.add(Streams.record(new StringVal("ConceptsAndNbDocsListPerDocRecord"), new StringVal(Integer.toString(d)),
					new IntVal(docs[d].length), new StringVal(concepts.toString()), new StringVal(types.toString()),
					new StringVal(counts.toString())));
		}
		return records;
	}

	static List<Record> termLinks(String[][] docs, String... terms) {
		// Adds one per listing. In DOCS no concept is listed twice within a document, so this
		// gives document counts: battery 3, screen 3, price 3, delivery 2.
		Map<String, Integer> nbDocs = new HashMap<String, Integer>();
		for (String[] doc : docs)
			for (String c : doc)
				nbDocs.put(c, nbDocs.containsKey(c) ? nbDocs.get(c) + 1 : 1);
		List<Record> input = documents(docs, nbDocs);
		// then each term with its components, as ConceptsAndNormalizedComponentsRecordChannel gives them
		for (String t : terms)
			input.add(Streams.record(new StringVal("ConceptsAndNormalizedComponentsRecord"), new StringVal(t),
					new IntVal(t.split(" ").length), new StringVal(t.replace(' ', '\t')), new StringVal("Unknown")));
		// The same minNbDocs of 2 goes to both mapper and reducer. The mapper's pairs are sorted
		// by key in between, so the reducer sees all records of a pair together.
		Parameter minNbDocs = Parameter.makeStringParam("minNbDocs", "2");
		List<Record> pairs = Streams.run(Streams.component("computeTermLinkMapperRecords", minNbDocs), null, input, engine);
		return Streams.run(Streams.component("computeTermLinkReducerRecords", minNbDocs), null, Streams.sortByKey(pairs), engine);
	}

	static final String[][] DOCS = { { "battery", "screen" }, { "battery", "screen", "price" }, { "screen", "battery" },
			{ "price", "delivery" }, { "delivery", "price" } };

	@Test
	public void conceptsThatShareDocumentsGetATermLink() {
		List<String> links = new ArrayList<String>();
		for (Record r : termLinks(DOCS))
			links.add(Streams.s(r, 0) + ":" + Streams.s(r, 1) + "-" + Streams.s(r, 5) + ":" + Streams.s(r, 4));
		// battery and screen share the first three documents, and delivery and price share the
		// last two; field 4 holds that shared count. Pairs with price in the second document share
		// only one document, below minNbDocs, so exactly two links remain.
		assertTrue(links.toString(), links.contains("Coocurrence:battery-screen:3"));
		assertTrue(links.toString(), links.contains("Coocurrence:delivery-price:2"));
		assertEquals(links.toString(), 2, links.size());
	}

	@Test
	public void aTermIncludedInAnotherGetsOneInclusionLinkAndTheCoocLinksKeepTheirCounts() {
		List<String> links = new ArrayList<String>();
		// "good value" shares its words with no other term, so the last inclusion group ("value") gives no link
		for (Record r : termLinks(DOCS, "battery", "battery life", "good value"))
			links.add(Streams.s(r, 0) + ":" + Streams.s(r, 1) + "-" + Streams.s(r, 5) + ":" + Streams.s(r, 4));
		assertEquals(links.toString(), Arrays.asList("Inclusion:battery-battery life:0", "Generalize:battery-[battery life, battery]:0",
				"Coocurrence:battery-screen:3", "Coocurrence:delivery-price:2"), links);
	}

	@Test
	public void categoriesGroupTheConceptsThatOccurTogetherAndEachTopTermGetsItsDescriptors() {
		// the shell writes the cooccurrence links into the repository before building the categories
		LinkWriterLucene writer = new LinkWriterLucene(repository);
		// Each term-link record is stored as a HAS_COOC link built from its fields 1 and 2,
		// integer fields 3 and 4, and string fields 5 and 6.
		writer.open(false);
		for (Record r : termLinks(DOCS))
			writer.write(Streams.s(r, 1), Streams.s(r, 2), LinkType.HAS_COOC, (int) ((IntVal) r.getField(3)).getVal(),
					(int) ((IntVal) r.getField(4)).getVal(), Streams.s(r, 5), Streams.s(r, 6));
		writer.close();

		// The parameter name is the value of LOCAL_FINAL_REPOSITORY_PATH, not a fixed string; it
		// points the category components at the temporary repository.
		Parameter repo = Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH, repository); // the key TADirector uses
		List<Record> tops = new ArrayList<Record>();
		// Each top record repeats the term in its first two fields, then has the type Unknown, a
		// zero and an empty string; battery and delivery are seeded as the two tops.
		for (String top : new String[] { "battery", "delivery" })
			tops.add(Streams.record(new StringVal(top), new StringVal(top), new StringVal("Unknown"), new IntVal(0), new StringVal("")));
		List<Record> mapped = Streams.run(Streams.component("computeCategoriesMapperRecords", repo), null, tops, engine);
		List<Record> categories = Streams.run(Streams.component("computeCategoriesReducerRecords", repo), null, Streams.sortByKey(mapped), engine);
		Map<String, String> trees = new HashMap<String, String>();
		// Field 1 names a category's top term and field 4 holds its tree text. The tree must hold
		// screen under battery and price under delivery, with no member shared across them.
		for (Record r : categories)
			trees.put(Streams.s(r, 1), Streams.s(r, 4));
		assertEquals(trees.toString(), 2, trees.size());
		assertTrue(trees.get("battery"), trees.get("battery").contains("screen"));
		assertTrue(trees.get("battery"), !trees.get("battery").contains("delivery"));
		assertTrue(trees.get("delivery"), trees.get("delivery").contains("price"));

		// Descriptor assignment takes the category records directly as mapper input, and the
		// mapper output is sorted by key for the reducer. Each result maps a concept in field 0 to
		// its top term in field 1.
		List<Record> descriptors = Streams.run(Streams.component("assignMPDescriptorMapperRecords", repo), null, categories, engine);
		List<Record> assigned = Streams.run(Streams.component("assignMPDescriptorReducerRecords", repo), null, Streams.sortByKey(descriptors), engine);
		Map<String, String> topOf = new HashMap<String, String>();
		for (Record r : assigned)
			topOf.put(Streams.s(r, 0), Streams.s(r, 1));
		assertEquals("battery", topOf.get("screen"));
		assertEquals("delivery", topOf.get("price"));
	}
}
