/*
 * Builds the ready zip of compiled text analysis resources for one session from an input SPSSML
 * file. prepareTads loads the input, reads its template name and looks for that template under a
 * "tatemplates" folder found by getTADSPath. It then does one of three things: copy the template's
 * prebuilt tads_ready.zip unchanged, unzip that zip and compile only the delta, or, with no
 * template, convert and compile everything. prepareTadsFromUnknownTemplate writes its output into
 * the "xtr" and "idx" subfolders of the session folder and zips that folder to the target path.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytic.ResourceProviderTams;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor.CompilationMode;
import com.ibm.spss.textanalytics.indexing.spsstoaqlconverter.SPSSIndexingToAQLConverter;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterSettings;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;
import com.ibm.spss.textanalytics.utils.ZipUtils;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TADSUtils {

	private static final Logger log = Logger.getLogger(TADSUtils.class);

	/**
	 * The input file is opened three separate times, to load it, to compare it and to pass it as
	 * the changed version, because each read consumes its stream. A missing template spssml.xml
	 * leads to a full build; otherwise the comparison result decides between a plain copy and a
	 * delta build.
	 */
	public static void prepareTads(CompilationMode taCompileMode, String localInputSpssmlPath,
			 ConverterSettings converterSettings, String currentSessionTadsAbsolutePath, String tadsReadyLocalZipPath)
			throws SPSSMLHelperException, IOException, ConverterException, ExtractorException {

		InputStream spssmlInputStream = new FileInputStream(localInputSpssmlPath);
		SPSSMLRawBean spssmlRawBean = SPSSMLUtils.loadSPSSML(spssmlInputStream);
		spssmlInputStream.close();

		String templateName = spssmlRawBean.getTemplateName();
		String tadsTemplatePath = getTADSPath(templateName);

		String tadsTemplateSpssmlPath = tadsTemplatePath + File.separatorChar + "spssml.xml";
		File tadsTemplateSpssmlFile = new File(tadsTemplateSpssmlPath);
		if (!tadsTemplateSpssmlFile.exists()) {
			// Only the first configured language is used, so getLanguages() must return at least
			// one code, and Language.valueOf throws IllegalArgumentException when that code is not
			// the name of a Language constant.
			ResourceProviderTams.copyResourcesForExtraction(Language.valueOf(converterSettings.getLanguages()[0]),
					currentSessionTadsAbsolutePath + "/xtr");
			ResourceProviderTams.copyResourcesForExtraction(Language.valueOf(converterSettings.getLanguages()[0]),
					currentSessionTadsAbsolutePath + "/idx");
			prepareTadsFromUnknownTemplate(taCompileMode, spssmlRawBean, null, converterSettings, currentSessionTadsAbsolutePath,
					tadsReadyLocalZipPath);
		} else {
			InputStream localInputSpssmlInputStream = new FileInputStream(localInputSpssmlPath);
			InputStream tadsTemplateSpssmlInputStream = new FileInputStream(tadsTemplateSpssmlPath);
			// The template's spssml.xml is the first argument and the session input the second; a
			// result with no children means nothing differs.
			SPSSMLRawBean deltaSpssml = SPSSMLUtils.compareSpssml(tadsTemplateSpssmlInputStream,
					localInputSpssmlInputStream);
			localInputSpssmlInputStream.close();
			tadsTemplateSpssmlInputStream.close();

			String tadsTemplateReadyZipPath = tadsTemplatePath + File.separatorChar + "tads_ready.zip";
			if (!deltaSpssml.hasChildren()) {
				// Identical content lets the template's prebuilt zip be copied byte for byte to
				// the target, with no conversion or compilation; the buffer size comes from
				// "read.buffer.size", default 1024.
				FileInputStream tadsTemplateReadyZipPathInputStream = new FileInputStream(tadsTemplateReadyZipPath);
				OutputStream spssmlFileOutputStream = new BufferedOutputStream(new FileOutputStream(tadsReadyLocalZipPath));
				IOUtils.copyStream(tadsTemplateReadyZipPathInputStream, spssmlFileOutputStream, Config.getInt(
						"read.buffer.size", 1024), true);
				spssmlFileOutputStream.close();
				tadsTemplateReadyZipPathInputStream.close();

			} else {


				spssmlInputStream = new FileInputStream(tadsTemplateSpssmlPath);
				converterSettings.setOrigSpssml(spssmlInputStream);
				spssmlInputStream.close();

				spssmlInputStream = new FileInputStream(localInputSpssmlPath);
				converterSettings.setChangedSpssml(spssmlInputStream);
				spssmlInputStream.close();


				File tadsZipReadyAbsolutePath = new File(tadsTemplateReadyZipPath);

				String deltaSpssmlPath = currentSessionTadsAbsolutePath + File.separatorChar + "deltaSpssml.xml";
				if (log.isEnabledFor(Level.INFO))
					log.info("save delta spssml in: " + deltaSpssmlPath);
				// deltaSpssml.xml is written into the session folder, which is the folder zipped
				// at the end of the build.
				SPSSMLUtils.saveSpssml(deltaSpssml, deltaSpssmlPath);

				if (log.isEnabledFor(Level.INFO))
					log.info("TAdirector: unzip "
							+ tadsZipReadyAbsolutePath.getAbsolutePath()
							+ " into " + currentSessionTadsAbsolutePath);
				// The template's compiled output is unpacked first so the delta compile below
				// works on top of it in the same session folder.
				ZipUtils.doUnzip(tadsZipReadyAbsolutePath.getAbsolutePath(), currentSessionTadsAbsolutePath);

				// Delta mode is used here whatever mode the caller passed.
				prepareTadsFromUnknownTemplate(CompilationMode.delta, spssmlRawBean, deltaSpssml, converterSettings,
						currentSessionTadsAbsolutePath, tadsReadyLocalZipPath);
			}
		}
	}


	/**
	 * Runs in a fixed order: convert to AQL under xtr, compile those modules, convert to indexing
	 * dictionaries under idx, then set up the indexing extractor with xtr as its extraction
	 * working folder, so the extraction output exists before that last step. A null delta bean
	 * converts the whole SPSSML.
	 */
	public static void prepareTadsFromUnknownTemplate(CompilationMode taCompilMode, SPSSMLRawBean spssmlBean,
			SPSSMLRawBean spssmlDeltaBean, ConverterSettings converterSettings, String currentSessionTadsAbsolutePath,
			String tadsReadyLocalZipLocation) throws ConverterException, IOException, ExtractorException {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Start SPSSML Convertion into AQL for Extraction...");
		}

		SPSSToAQLConverter spssmlConverter = new SPSSToAQLConverter();
		List<String> modulesToCompil = spssmlConverter.convertSPSSML(spssmlBean, currentSessionTadsAbsolutePath + "/xtr",
				converterSettings, spssmlDeltaBean);

		spssmlConverter = null;
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Convert SPSSML for Extraction completed");
		}

		if (log.isEnabledFor(Level.INFO)) {
			log.info("Start AQL's Compilation for Extraction...");
		}
		SPSSTextExtractor myExtractor = new SPSSTextExtractor();
		myExtractor.setRootDir(currentSessionTadsAbsolutePath + "/xtr");
		myExtractor.setCompil(taCompilMode);
		myExtractor.setModulesToCompile(modulesToCompil);
		myExtractor.setModuleLangs(converterSettings.getLanguages());
		myExtractor.compileAqlModules();

		myExtractor = null;
		if (log.isEnabledFor(Level.INFO)) {
			log.info("AQL's Compilation for Extraction completed");
		}

		if (log.isEnabledFor(Level.INFO)) {
			log.info("Start SPSSML Convertion into AQL for Indexation...");
		}

		SPSSIndexingToAQLConverter converter = new SPSSIndexingToAQLConverter(true);
		converter.convertSPSSMLAsExternalDicts(converterSettings.getLanguages(), spssmlBean, currentSessionTadsAbsolutePath
				+ "/idx");

		if (log.isEnabledFor(Level.INFO)) {
			log.info("Convert SPSSML for Indexation completed");
		}

		if (log.isEnabledFor(Level.INFO)) {
			log.info("Start AQL's Compilation for Indexaton...");
		}
		SPSSTextExtractor idx = new SPSSTextExtractor();
		idx.setRootDir(currentSessionTadsAbsolutePath + "/idx");
		idx.setExtractionWorkingDir(currentSessionTadsAbsolutePath + "/xtr");
		idx.setIndexingMode(true);
		// The indexing pass always uses the tla mode, independent of taCompilMode.
		idx.setCompil(CompilationMode.tla);
		idx.setModuleLangs(converterSettings.getLanguages());
		idx.init();
		if (log.isEnabledFor(Level.INFO)) {
			log.info("AQL's Compilation for Indexation completed");
		}

		// leave the resources of languages not in use out of the zip
		String[] all_languages = { "de", "fr", "en", "it", "es", "pt", "nl" };
		// After the removal only unused languages remain; for settings {"en","fr"} the loop runs
		// for de, it, es, pt and nl, each adding five patterns such as
		// "^xtr.textAnalytics.bin.abbrev_de.tam$", with "|" between them. Codes outside these
		// seven are never excluded.
		List<String> lAllanguages = new ArrayList<String>(Arrays.asList(all_languages));
		List<String> llanguages = new ArrayList<String>(Arrays.asList(converterSettings.getLanguages()));
		lAllanguages.removeAll(llanguages);
		String skip_tams_regexp = "";
		for (String lang : lAllanguages) {
			if (!skip_tams_regexp.isEmpty()) {
				skip_tams_regexp += "|";
			}
			skip_tams_regexp += "^xtr.textAnalytics.bin.abbrev_" + lang + ".tam$";
			skip_tams_regexp += "|^xtr.textAnalytics.bin.doc_" + lang + ".tam$";
			skip_tams_regexp += "|^xtr.textAnalytics.bin.pos_base_" + lang + ".tam$";
			skip_tams_regexp += "|^xtr.textAnalytics.bin.sentence_" + lang + ".tam$";
			skip_tams_regexp += "|^xtr.temp.langDictPoses_" + lang + ".txt$";
		}
		// The xtr source folder is always skipped; with all seven languages in use the pattern is
		// just "^xtr.textAnalytics.src.*$". Each unescaped '.' is a regex wildcard, so it also
		// matches a path separator.
		String skips = "^xtr.textAnalytics.src.*$";
		if (!skip_tams_regexp.isEmpty()) {
			skips += "|" + skip_tams_regexp;
		}
		ZipUtils.doZip(currentSessionTadsAbsolutePath, tadsReadyLocalZipLocation, skips);
	}

	/**
	 * Prefers the hosting application's app folder; only when that is null does it scan the
	 * ';'-separated java.library.path for the first entry directly containing an entry named
	 * "tatemplates". Returns "" after a warning when nothing is found.
	 */
	private static String getTADSPath() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("in getEngineConfigurationArchive : CF appFolder=" + ComponentFrameworkHostingApplication.getAppFolder());
		}

		File appFolder = null;
		if (ComponentFrameworkHostingApplication.getAppFolder() == null) {
			String lpath = System.getProperty("java.library.path");
			if (lpath != null) {
				String[] pathes = lpath.split(";");
				for (String path : pathes) {
					if (isPathWithTatemplates(path)) {
						appFolder = new File(path);
						break;
					}
				}
			}
		} else {
			appFolder = new File(ComponentFrameworkHostingApplication.getAppFolder());
		}

		if (appFolder == null) {
			if (log.isEnabledFor(Level.WARN))
				log.warn("no path found for the tads.zip to be used ! ");
			return "";
		}

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("path for the tads.zip to be used: " + appFolder.getAbsolutePath());
		return appFolder.getAbsolutePath();

	}

	/**
	 * listFiles returns null when the path is not a readable directory, which the null check turns
	 * into false; a file named "tatemplates" also counts.
	 */
	private static boolean isPathWithTatemplates(String path) {
		File appFolder = new File(path);
		if (appFolder.exists()) {
			File[] files = appFolder.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					return name.equals("tatemplates");
				}
			});
			if (files != null && files.length > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With folder "/opt/app" and template "std" this gives "/opt/app/tatemplates/std" on a '/'
	 * system; when no folder was found the result is "/tatemplates/std".
	 */
	private static String getTADSPath(String templateName) {
		String tadsPath = getTADSPath();
		return tadsPath + File.separatorChar + "tatemplates" + File.separatorChar + templateName;
	}

}
