/*
 * Drives the command-line client through main with argument arrays and reads back the CSV file it
 * writes. The tests check concept lines (form, frequency, type), TLA pair lines, the frequency
 * threshold in the settings, a corpus given as literal text, a missing settings file and the help
 * text. Corpora are written to a class-wide temporary folder, wrapped in DOCS and TEXT tags. Each
 * test uses its own project name and output file.
 */
package com.qualara.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.qualara.ta.executeta.executeta;

/** The command-line client, through its main, on corpora the tests write. */
public class ExecuteTaTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Uses the sample settings file.
	 */
	static List<String> run(String project, String mode, String corpus) throws Exception {
		return run(project, mode, corpus, Runs.SAMPLE_SPSSML);
	}

	/**
	 * The same mode string goes to both -mode and -compil. The output file is named after the
	 * project in the temporary folder and read back as UTF-8 lines, so reading fails if the run
	 * wrote nothing.
	 */
	static List<String> run(String project, String mode, String corpus, String spssml) throws Exception {
		File output = new File(tmp.getRoot(), project + ".csv");
		executeta.main(new String[] { "-project", project, "-spssml", spssml, "-corpus", corpus, "-mode", mode,
				"-compil", mode, "-output", output.getPath() });
		return Files.readAllLines(output.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Writes one DOCS element holding one TEXT element per line. For ("a", "b") the file holds the
	 * lines "<DOCS>", "<TEXT>a</TEXT>" and "<TEXT>b</TEXT>".
	 */
	static String corpus(String... texts) throws Exception {
		File f = tmp.newFile();
		StringBuilder sb = new StringBuilder("<DOCS>\n");
		for (String t : texts)
			sb.append("<TEXT>").append(t).append("</TEXT>\n");
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void conceptModeWritesEachConceptWithItsFrequency() throws Exception {
		List<String> lines = run("cli1", "concept", corpus("The battery life is great.", "Great battery, great screen.", "The screen cracked."));
		// The frequency counts occurrences, not documents: "great" occurs three times across two
		// texts and is listed with 3.
		assertTrue(lines.toString(), lines.contains("battery,2,Unknown"));
		assertTrue(lines.toString(), lines.contains("great,3,Positive")); // a user term of the sample settings
		assertTrue(lines.toString(), lines.contains("screen,2,Unknown"));
		assertTrue(lines.toString(), lines.contains("battery life,1,Unknown"));
		// Lines are ordered by frequency, and "great" at 3 is above every other count in this
		// corpus.
		assertEquals(lines.toString(), "great,3,Positive", lines.get(0)); // most frequent first
	}

	@Test
	public void theSpssmlFrequencyThresholdKeepsTheConceptsSeenThatOftenAndTheForcedTerms() throws Exception {
		File spssml = tmp.newFile("freq2.xml");
		String sample = new String(Files.readAllBytes(new File(Runs.SAMPLE_SPSSML).toPath()), StandardCharsets.UTF_8);
		// Only the threshold attribute of the copied sample is rewritten, from 1 to 2. If the
		// sample lacks that exact text, replace changes nothing and the threshold stays at 1.
		Files.write(spssml.toPath(), sample.replace("\"FrequencyThresHold\" value=\"1\"", "\"FrequencyThresHold\" value=\"2\"")
				.getBytes(StandardCharsets.UTF_8));
		List<String> lines = run("cli4", "concept",
				corpus("The battery life is great.", "Great battery, great screen.", "The screen cracked.", "A terrible case."), spssml.getPath());
		assertTrue(lines.toString(), lines.containsAll(Arrays.asList("great,3,Positive", "battery,2,Unknown", "screen,2,Unknown")));
		assertTrue(lines.toString(), lines.contains("terrible,1,Negative")); // forced in the sample settings
		// Four lines in all: three concepts seen at least twice, plus "terrible", which is seen
		// once.
		assertEquals(lines.toString(), 4, lines.size()); // none seen once, such as "battery life" or "cracked"
	}

	@Test
	public void tlaModeWritesTheTlaNodes() throws Exception {
		List<String> lines = run("cli2", "tla", corpus("The battery life is great.", "The screen is cracked."));
		// Each TLA line lists the first concept and its type, the second concept and its type, the
		// kind PAIR, and a trailing number that is 0 for the first text and 1 for the second.
		assertEquals(lines.toString(), Arrays.asList("battery life,Unknown,great,Positive,PAIR,0", "screen,Unknown,cracked,Unknown,PAIR,1"), lines);
	}

	@Test
	public void aCorpusThatIsNotAFileIsTheTextItself() throws Exception {
		// No file has this name, so the client analyses the string itself, where "cheap" occurs
		// twice.
		List<String> lines = run("cli3", "concept", "Cheap phone, cheap case.");
		assertTrue(lines.toString(), lines.contains("cheap,2,Unknown"));
		assertTrue(lines.toString(), lines.contains("phone,1,Unknown"));
	}

	@Test
	public void aMissingSpssmlStopsTheRunBeforeTheServerIsCalled() throws Exception {
		File output = new File(tmp.getRoot(), "cli5.csv");
		// The settings path points at a file that was never created in the temporary folder. main
		// must return without writing output; an exception thrown here would fail the test.
		executeta.main(new String[] { "-project", "cli5", "-spssml", new File(tmp.getRoot(), "none.xml").getPath(), "-corpus",
				corpus("The battery life is great."), "-mode", "concept", "-compil", "concept", "-output", output.getPath() });
		assertFalse(output.exists());
	}

	@Test
	public void helpPrintsTheUsage() {
		// System.out is swapped for a buffer and restored in finally, so a failing main cannot
		// leave later tests printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			executeta.main(new String[] { "-help" });
		} finally {
			System.setOut(out);
		}
		assertTrue(captured.toString(), captured.toString().contains("Usage: -project <project_name>"));
	}
}
