/*
 * Runs the extraction and grouping components by component id on in-memory records. A class-wide
 * context, built once in setup, holds the English dictionary, an extractor initialized in a
 * temporary folder, concept typing, synonym rules and run flags, and the components read these by
 * key. The grouping test adds a term normalizer to that same context, so it remains there for any
 * test run after it. Extraction turns id/text records into keyed concept and word records.
 * Grouping runs key computation, a sort by key and lead computation in that order.
 */
package com.qualara.ta.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParamsSupplier;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizer_SQ;
import com.ibm.spss.textanalytics.synorules.SynoRulesManagerFactory;
import com.qualara.ae.host.LocalHost;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

/** The extraction and grouping components, run by id through the stand-in executor as TADirector's streams name them. */
public class ComponentsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ContextProperties engine = new ContextProperties();
	static Dictionary dictionary;

	@BeforeClass
	public static void engine() throws Exception {
		LocalHost.boot();
		dictionary = new Dictionary(Language.en);
		dictionary.loadGoWords();
		SPSSTextExtractor extractor = new SPSSTextExtractor();
		extractor.setRootDir(tmp.newFolder("xtr").getPath());
		extractor.setModuleLangs(new String[] { "en" });
		extractor.setExtract("concept");
		extractor.init();
		ConceptTypingApplier typing = new ConceptTypingApplier();
		typing.initWithXtrEnvir(null, null, null, "en");
		// The flags set two extraction passes in total with the first pass current, no output
		// format, and no saving to a repository.
		engine.put("TASKID", 0);
		engine.put("spssTextDictionary", dictionary);
		engine.put("spssTextExtractor", extractor);
		engine.put("spssConceptTypingApplier", typing);
		engine.put("spssTextSynoRulesManager", SynoRulesManagerFactory.createSynoRulesManager(Language.en, null, null));
		engine.put("extractionSolution", "do2pass");
		engine.put("extractionSolutionCurrentPass", "do1pass");
		engine.put("outputFormat", "none");
		engine.put("saveResultInRepository", false);
	}

	/**
	 * Builds a named field with the given storage for the input data model.
	 */
	static Field field(final String name, final Storage storage) {
		return new Field.Builder().setName(name).setStorage(storage).build();
	}

	/**
	 * Casts each output record to KeyedRecord; an output record that is not keyed raises
	 * ClassCastException here.
	 */
	static List<KeyedRecord<?>> keyed(List<Record> records) {
		List<KeyedRecord<?>> out = new ArrayList<KeyedRecord<?>>();
		for (Record r : records)
			out.add((KeyedRecord<?>) r);
		return out;
	}

	static List<KeyedRecord<?>> extract(String... texts) {
		// The input model has an int recordId and a string text, and the inputFieldNameForId and
		// inputFieldNameForText parameters point the component at them. Each text's id is its
		// position in the arguments.
		DataModel model = new DataModel.Builder().setFields(new Fields.Builder().addField(field("recordId", Storage.INT))
				.addField(field("text", Storage.STRING)).build()).build();
		List<Record> records = new ArrayList<Record>();
		for (int i = 0; i < texts.length; i++)
			records.add(Streams.record(new IntVal(i), new StringVal(texts[i])));
		return keyed(Streams.run(Streams.component("computeconceptandword", Parameter.makeStringParam("inputFieldNameForText", "text"),
				Parameter.makeStringParam("inputFieldNameForId", "recordId"), Parameter.makeStringParam("mode", "concept"),
				Parameter.makeStringParam("template_language", "en")), model, records, engine));
	}

	@Test
	public void conceptAndWordRecordsComeFromTheTexts() {
		List<KeyedRecord<?>> out = extract("The battery life is great", "Great battery");
		Map<Object, Integer> counts = new HashMap<Object, Integer>();
		for (KeyedRecord<?> r : out)
			counts.put(r.getKey(), counts.containsKey(r.getKey()) ? counts.get(r.getKey()) + 1 : 1);
		assertTrue(counts.keySet().toString(), counts.containsKey("CONCEPT_battery"));
		assertTrue(counts.containsKey("CONCEPT_battery life"));
		assertTrue(counts.containsKey("WORD_battery"));
		assertTrue(counts.containsKey("WORD_great"));
		// For a CONCEPT_battery record, field 1 holds the bare form without the prefix.
		for (KeyedRecord<?> r : out)
			if (r.getKey().equals("CONCEPT_battery"))
				assertEquals("battery", Streams.s(r, 1));
	}

	@Test
	public void anEmptyTextGivesNoConcept() {
		// An empty text may still yield records, but none of them may carry a concept key.
		for (KeyedRecord<?> r : extract(""))
			assertTrue(r.getKey().toString(), !r.getKey().toString().startsWith("CONCEPT_"));
	}

	@Test
	public void groupingPutsTheSingularAndThePluralUnderOneLead() {
		// Two words are loaded with counts 3 and 2 and normalized with small-corpus parameters.
		// The result goes into a term normalizer, which the grouping components look up in the
		// context under spssTextTermNormalizer.
		WordNormalizer_SQ normalizer = new WordNormalizer_SQ(dictionary, WordNormalizerParamsSupplier.createSmallCorpusParams(Language.en));
		normalizer.loadGlobalWordList(Arrays.asList(new WordNormalizerRecord_MR("car", 3, true, WordNormalizerRecord_MR.RecordStatus.WORD),
				new WordNormalizerRecord_MR("cars", 2, true, WordNormalizerRecord_MR.RecordStatus.WORD)).iterator());
		TermNormalizer termNormalizer = new TermNormalizer(dictionary);
		termNormalizer.load(normalizer.run());
		engine.put("spssTextTermNormalizer", termNormalizer);

		// concept rows as the extraction job writes them to concepts.csv (all strings)
		List<Record> concepts = new ArrayList<Record>();
		// Each row has ten string fields. They are the form, two "-1" values, the language, the
		// count from c[1], the type Unknown, an empty field, two zeros, and a last tab-separated
		// field such as "1\t2" for car.
		for (String[] c : new String[][] { { "car", "3", "1\t2" }, { "cars", "2", "3" }, { "price", "1", "4" } })
			concepts.add(Streams.record(new StringVal(c[0]), new StringVal("-1"), new StringVal("-1"), new StringVal("en"), new StringVal(c[1]),
					new StringVal("Unknown"), new StringVal(""), new StringVal("0"), new StringVal("0"), new StringVal(c[2])));
		// Keys are computed first, then the records are sorted by key before computelead, so that
		// records sharing a key are adjacent, as in a reduce step.
		List<Record> keyed = Streams.sortByKey(Streams.run(Streams.component("computegroupingkey"), null, concepts, engine));
		List<Record> leads = Streams.run(Streams.component("computelead"), null, keyed, engine);

		Map<String, String> followsOfLead = new HashMap<String, String>();
		for (Record r : leads)
			followsOfLead.put(Streams.s(r, 1), Streams.s(r, 5));
		// Two leads remain. "car" has "cars" in field 5, and "price" has an empty field 5 because
		// nothing is grouped under it.
		assertEquals(2, followsOfLead.size());
		assertEquals("cars", followsOfLead.get("car"));
		assertEquals("", followsOfLead.get("price"));
	}
}
