package com.qualara.ta;

import com.ibm.spss.textanalytic.ResourceProviderTams;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.indexing.spsstoaqlconverter.SPSSIndexingToAQLConverter;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterSettings;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.ibm.spss.textanalytics.utils.ZipUtils;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.ta.common.TASummary;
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
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utilities class which help provide TextAnalytics templates
 *
 */
public class TADSUtils {

	private static final Logger log = Logger.getLogger(TADSUtils.class);

	/**
	 * Prepare TADS prerequisities
	 *
	 * @param taCompileMode
	 * @param localInputSpssmlPath
	 * @param converterSettings
	 * @param currentSessionTadsAbsolutePath
	 * @param tadsReadyLocalZipPath
	 * @param localFinalRepositoryPath
	 * @throws SPSSMLHelperException
	 * @throws IOException
	 * @throws ConverterException
	 * @throws ExtractorException
	 */
	public static void prepareTads(SPSSTextExtractor.CompilationMode taCompileMode,
				String localInputSpssmlPath,
				ConverterSettings converterSettings,
				String currentSessionTadsAbsolutePath,
				String tadsReadyLocalZipPath,
				String localFinalRepositoryPath) throws SPSSMLHelperException, IOException, ConverterException, ExtractorException {

		// The SPSSML is read here only to get the bean and its template name. The file is opened
		// again later wherever a fresh stream is needed.
		InputStream spssmlInputStream = new FileInputStream(localInputSpssmlPath);
		//load the spssml template bean
		SPSSMLRawBean spssmlRawBean = SPSSMLUtils.loadSPSSML(spssmlInputStream);
		spssmlInputStream.close();

		//retrieve templateName
		String templateName = spssmlRawBean.getTemplateName();
		// The result is <app folder>/tatemplates/<templateName>.
		String tadsTemplatePath = getTADSPath(templateName);
		File templatesFolder = new File(getTADSPath() + File.separatorChar + "tatemplates");
		// The template name comes from the submitted SPSSML, so it is checked against the
		// tatemplates folder before any file under it is opened. A name like "../other" resolves
		// outside that folder and is rejected. An empty name resolves to the folder itself and is
		// rejected too.
		if ( !isWithinFolder(templatesFolder, new File(tadsTemplatePath)) )
			throw new IOException("Invalid template name: " + templateName);
		String tadsTemplateSpssmlPath = tadsTemplatePath + File.separatorChar + "spssml.xml";
		File tadsTemplateSpssmlFile = new File(tadsTemplateSpssmlPath);

		//do we have to deal with a new template ?
		if ( !tadsTemplateSpssmlFile.exists() )
		{
			//we have to deal with new template
			//copy all resources for both engines into 'currentSessionTadsAbsolutePath'
			ResourceProviderTams.copyResourcesForExtraction(Language.valueOf(converterSettings.getLanguages()[0]), currentSessionTadsAbsolutePath+"/xtr");
			//copy embedded resources for the indexation into current repository
			ResourceProviderTams.copyResourcesForExtraction(Language.valueOf(converterSettings.getLanguages()[0]), currentSessionTadsAbsolutePath+"/idx");
			//basic templateReadyPath does not exist ....
			prepareTadsFromUnknownTemplate(taCompileMode, spssmlRawBean, null,
					converterSettings, currentSessionTadsAbsolutePath, tadsReadyLocalZipPath,
					localFinalRepositoryPath);
		}
		else
		{
			//new input spssml with changes
			InputStream localInputSpssmlInputStream = new FileInputStream(localInputSpssmlPath);
			//initial spssml
			InputStream tadsTemplateSpssmlInputStream = new FileInputStream(tadsTemplateSpssmlPath);

			//Do we have to get on with a delta compilation ?
			//Yes! we identify the differences between both spssml
			SPSSMLRawBean deltaSpssml = SPSSMLUtils.compareSpssml(tadsTemplateSpssmlInputStream, localInputSpssmlInputStream);
			localInputSpssmlInputStream.close();
			tadsTemplateSpssmlInputStream.close();

			//the TADS ready zip stored in the template folder
			String tadsTemplateReadyZipPath = tadsTemplatePath + File.separatorChar + "tads_ready.zip";
			// When the two SPSSML files do not differ, the cached tads_ready.zip is copied
			// unchanged and no conversion or compilation runs.
			if ( ! deltaSpssml.hasChildren() )
			{
				FileInputStream tadsTemplateReadyZipPathInputStream = new FileInputStream(tadsTemplateReadyZipPath);
				OutputStream spssmlFileOutputStream = new BufferedOutputStream(new FileOutputStream(tadsReadyLocalZipPath));
				IOUtils.copyStream(tadsTemplateReadyZipPathInputStream,
									spssmlFileOutputStream,
									Config.getInt("read.buffer.size",
									1024),
									true);
				spssmlFileOutputStream.close();
				tadsTemplateReadyZipPathInputStream.close();
				//nothing no more to do all resources are ready into tadsReadyLocalZipPath !
			}
			else
			{
				//original template spssml
				spssmlInputStream = new FileInputStream(tadsTemplateSpssmlPath);
				// This stream is closed right after the setter, so the setter must read what it
				// needs before it returns.
				converterSettings.setOrigSpssml(spssmlInputStream);
				spssmlInputStream.close();
				//new submitted input spssml
				spssmlInputStream = new FileInputStream(localInputSpssmlPath);
				converterSettings.setChangedSpssml(spssmlInputStream);
				spssmlInputStream.close();

				File tadsZipReadyAbsolutePath = new File(tadsTemplateReadyZipPath);

				//extract all resources from tadsZipReady
				//we save compare spssml at documented place!
				String deltaSpssmlPath = currentSessionTadsAbsolutePath + File.separatorChar + "deltaSpssml.xml";
				if ( log.isEnabledFor(Level.INFO) )
					log.info("save delta spssml in: " + deltaSpssmlPath);
				// The delta SPSSML is saved into the session folder before the template zip is
				// unpacked there.
				SPSSMLUtils.saveSpssml(deltaSpssml, deltaSpssmlPath);


				if ( log.isEnabledFor(Level.INFO) )
				   log.info("TAdirector: unzip "+tadsZipReadyAbsolutePath.getAbsolutePath() +" into "+currentSessionTadsAbsolutePath);
				// The previously compiled artifacts are unpacked into the session folder before
				// the delta compilation, which then works on top of them.
				ZipUtils.doUnzip(tadsZipReadyAbsolutePath.getAbsolutePath(), currentSessionTadsAbsolutePath);

				// This branch always compiles in delta mode, whatever taCompileMode was passed in.
				prepareTadsFromUnknownTemplate(SPSSTextExtractor.CompilationMode.delta, spssmlRawBean, deltaSpssml,
						converterSettings, currentSessionTadsAbsolutePath, tadsReadyLocalZipPath,
						localFinalRepositoryPath);
			}
		}
	}

	/**
     * Extracts a new set of TADS when the initial spssml is unknown, i.e., never used compiled before.
     * @param taCompilMode
     *            Method of compilation: original TA3 method or delta compilation
     * @param spssmlBean
     *            Original SPSSML template to be compiled
     * @param spssmlDeltaBean
     *            Optional delta SPSSML
     * @param converterSettings
     *            Converter Settings
     * @param currentSessionTadsAbsolutePath
     *            Location for disk-based directory where compiled artifacts will be maintained for this session. The
     *            basic structure of this location must be kept, i.e., the basic folders should remain.
     *            The AQL sources are generated and compiled under "xtr" (extraction) and "idx" (indexation).
     * @param tadsReadyLocalZipLocation
     *            Absolute path to a file where the compiled artifacts stored in
     *            currentSessionTadsAbsolutePath are zipped for future invocations
     * @param localFinalRepositoryPath
     *            Repository where the timing summary is added
     * @throws ConverterException
     * @throws IOException
     * @throws ExtractorException
     */
	public static void prepareTadsFromUnknownTemplate(	SPSSTextExtractor.CompilationMode taCompilMode,
				SPSSMLRawBean spssmlBean,
				SPSSMLRawBean spssmlDeltaBean,
				ConverterSettings converterSettings,
				String currentSessionTadsAbsolutePath,
				String tadsReadyLocalZipLocation,
				String localFinalRepositoryPath) throws ConverterException, IOException, ExtractorException
	{
		List<String> summary = new ArrayList<String>();

		Date date=new Date();
        if ( log.isEnabledFor(Level.INFO) )
        	log.info("Start SPSSML Convertion into AQL for Extraction...");

        //the SPSSML converter instantiation
        SPSSToAQLConverter spssmlConverter = new SPSSToAQLConverter();

        // The returned module list is used for both the extraction compile and the indexation
        // compile.
        List<String> modulesToCompil = spssmlConverter.convertSPSSML(spssmlBean,
                    			currentSessionTadsAbsolutePath+"/xtr",
                    			converterSettings,
                                spssmlDeltaBean
                                );

        spssmlConverter = null;

        // Each phase is timed from its own start Date, which is reset before each step.
        summary.add("SPSSML Convertion into AQL for Extraction completed in " + TimeUtil.getElapsedTime(date));
        if ( log.isEnabledFor(Level.INFO) )
        	log.info(summary.get(summary.size()-1));

        date=new Date();
        if ( log.isEnabledFor(Level.INFO) )
        	log.info("Start AQL's Compilation for Extraction...");

		//the EXTRACTOR instanciation
       	SPSSTextExtractor myExtractor = new SPSSTextExtractor();
       	myExtractor.setRootDir(currentSessionTadsAbsolutePath+"/xtr");
               	myExtractor.setCompil(taCompilMode);
       	myExtractor.setModulesToCompile(modulesToCompil);
       	myExtractor.setModuleLangs(converterSettings.getLanguages());
       	myExtractor.compileAqlModules();

       	myExtractor = null;

       	summary.add("AQL's Compilation for Extraction completed in " + TimeUtil.getElapsedTime(date));
       	if ( log.isEnabledFor(Level.INFO) )
       		log.info(summary.get(summary.size()-1));


       	date=new Date();
        if ( log.isEnabledFor(Level.INFO) )
        	log.info("Start SPSSML Convertion into AQL for Indexation...");
       	//then the indexing converter instanciation
       	SPSSIndexingToAQLConverter converter = new SPSSIndexingToAQLConverter(true);
        //the directory where the indexation resources should be stored
       	converter.convertSPSSMLAsExternalDicts(converterSettings.getLanguages(), spssmlBean, currentSessionTadsAbsolutePath+"/idx");

		summary.add("SPSSML Convertion into AQL for Indexation completed in " + TimeUtil.getElapsedTime(date));
    	if ( log.isEnabledFor(Level.INFO) )
    		log.info(summary.get(summary.size()-1));

		date=new Date();
    	if ( log.isEnabledFor(Level.INFO) )
    		log.info("Start AQL's Compilation for Indexaton...");

		//the EXTRACTOR instanciation
       	SPSSTextExtractor idx = new SPSSTextExtractor();
       	idx.setRootDir(currentSessionTadsAbsolutePath+"/idx");
       	// Indexation uses the xtr folder as its working directory, so the extraction conversion
       	// and compile above have to finish first.
       	idx.setExtractionWorkingDir(currentSessionTadsAbsolutePath+"/xtr");
       	idx.setIndexingMode(true);
       	idx.setCompil(taCompilMode);
       	idx.setModulesToCompile(modulesToCompil);
       	idx.setModuleLangs(converterSettings.getLanguages());
       	idx.init();

        summary.add("AQL's Compilation for Indexaton completed in " + TimeUtil.getElapsedTime(date));
       	if ( log.isEnabledFor(Level.INFO) )
       		log.info(summary.get(summary.size()-1));

    	// The timing summary is written before the zip is built, so it records only the four
    	// conversion and compile phases.
    	TASummary.addSummary(summary, localFinalRepositoryPath);

    	/*
    	 * Language dependent tams of languages which are not used are excluded from the ready tads
    	 */

    	String[] all_languages =     { "de",     "fr",   "en",   "it",      "es",        "pt",         "nl" };

    	// This is a mutable copy, because the fixed-size list from Arrays.asList would throw
    	// UnsupportedOperationException on removeAll.
    	List<String> lAllanguages  = new ArrayList<String>(Arrays.asList(all_languages));
    	//now the list of languages, that shall be excluded in the distributed ready tads

    	List<String> llanguages  = new ArrayList<String>(Arrays.asList(converterSettings.getLanguages()));
    	// Only the languages that are not configured remain. Configured codes outside these seven
    	// have no effect here.
    	lAllanguages.removeAll(llanguages);

    	String skip_tams_regexp = "";
    	for(String lang : lAllanguages)
    	{
      		if ( !skip_tams_regexp.isEmpty() )
    			skip_tams_regexp +="|";

    		// The unescaped "." also matches a path separator, so each pattern covers
    		// "xtr/textAnalytics/bin/abbrev_fr.tam" as well as the backslash form. With languages
    		// ["en"], six languages remain, which gives 6 × 5 = 30 alternatives.
    		skip_tams_regexp +="^xtr.textAnalytics.bin.abbrev_" +lang  + ".tam$";
    		skip_tams_regexp +="|^xtr.textAnalytics.bin.doc_" +lang  + ".tam$";
    		skip_tams_regexp +="|^xtr.textAnalytics.bin.pos_base_" +lang  + ".tam$";
    		skip_tams_regexp +="|^xtr.textAnalytics.bin.sentence_" +lang  + ".tam$";
    		skip_tams_regexp +="|^xtr.temp.langDictPoses_" +lang  + ".txt$";
    	}

    	//the sources are always skipped; the tams of the used languages must stay in the ready-for-deploy tads
    	String skips = "^xtr.textAnalytics.src.*$";
    	// When all seven languages are configured, only the sources are skipped.
    	if ( !skip_tams_regexp.isEmpty() )
    		skips +="|"+skip_tams_regexp;

		/*
		 * ZIP all this stuff into the specified 'tadsReadyLocalZipLocation'
		 * This zip can be saved into the "tatemplates/<tamplatename>" folder as tads_ready.zip
		 */
    	ZipUtils.doZip(currentSessionTadsAbsolutePath, tadsReadyLocalZipLocation, skips);
	}

	/**
	 * Get the path were TADS are stored
	 * @return
	 */
	private static String getTADSPath()
	{
		if ( log.isEnabledFor(Level.DEBUG) )
			log.debug("in getEngineConfigurationArchive : CF appFolder=" +ComponentFrameworkHostingApplication.getAppFolder());

		File appFolder = null;
		// The component framework folder takes precedence. Without it, the first java.library.path
		// entry that contains a tatemplates entry is used.
		if ( ComponentFrameworkHostingApplication.getAppFolder() == null)
		{
		//retrieve the string for the java.library.path
			String lpath = System.getProperty("java.library.path");

			if ( lpath != null )
			{
				// The separator is ";" on Windows and ":" elsewhere.
				String[] pathes = lpath.split(File.pathSeparator);
				for (String path : pathes)
					if ( isPathWithTatemplates(path) )
					{
						appFolder = new File(path);
						break;
					}
			}
		}
		else
			appFolder = new File( ComponentFrameworkHostingApplication.getAppFolder() );

		// When no folder is found, callers get "", so the paths they build start with the
		// separator, e.g. "/tatemplates/<name>" on Unix.
		if ( appFolder == null )
		{
			if ( log.isEnabledFor(Level.WARN) )
				log.warn("no path found for the tads.zip to be used ! ");
			//return empty string, so callers don't run into a NPE
			return "";
		}
		else
		{
			if ( log.isEnabledFor(Level.DEBUG) )
				log.debug("path for the tads.zip to be used: " + appFolder.getAbsolutePath());

			return appFolder.getAbsolutePath();
		}
	}

	/**
	 * Checks whether we could find a 'tatemplates' folder in the folder
	 * @param path
	 * @return
	 */
	private static boolean isPathWithTatemplates(String path) {

		File appFolder = new File(path);
		if ( appFolder.exists() )
		{
			// listFiles returns null when the path is not a directory or cannot be read. That case
			// is handled below.
			File[] files = appFolder.listFiles( new FilenameFilter() {
			    @Override
			    public boolean accept(File dir, String name) {
			        // This is an exact, case-sensitive match, and it accepts a plain file with
			        // that name as well as a folder.
			        return name.equals("tatemplates");
			    }
			});

			if ( files != null && files.length > 0)
				return true;

		}

		return false;
	}

	/**
	 * Returns the absolute path of the TADS template that was used for this execution
	 * @param templateName
	 * @return
	 */
	private static String getTADSPath(String templateName)
	{
		String tadsPath = getTADSPath();
		return tadsPath + File.separatorChar + "tatemplates"+File.separatorChar+templateName;
	}

	/**
	 * Checks whether the file lies below the given folder
	 * @param folder
	 * @param file
	 * @return
	 */
	private static boolean isWithinFolder(File folder, File file)
	{
		java.nio.file.Path base = folder.toPath().toAbsolutePath().normalize();
		java.nio.file.Path target = file.toPath().toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so "tatemplates2/x" does not count as
		// lying under "tatemplates". Both paths are normalized first so that ".." segments are
		// collapsed before the comparison.
		return target.startsWith(base) && !target.equals(base);
	}
}
