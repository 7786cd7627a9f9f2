package com.qualara.ta;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StaticFollowLeadManagerForAQL;
import com.ibm.spss.textanalytics.StaticLeadTypeManagerForAQL;
import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.synorules.SynoRulesManagerFactory;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.ibm.spss.textanalytics.utils.ZipUtils;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.common.TASummary;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ExtractionEnvir is responsible to comprise a holder of extraction-related components
 * extractor, concept typing applier, synoRulesManager, dictionary
 * in an envir-like approach.
 * 
 * Is is meant to be shared by all mappers of a same mr job computing env by env. 
 */
public class ExtractionEnvir
{
	
	/** The Constant log. */
	private static final Logger	log	= LogManager.getLogger(ExtractionEnvir.class);
	
	/** The extractor. */
	private SPSSTextExtractor extractor;
	
	/** The dictionary. */
	private Dictionary dictionary = null;
	
	/** The synonym rules manager. */
	private SynoRulesManager synoRulesManager = null;
	
	/** The concept typing applier. */
	private ConceptTypingApplier conceptTypingApplier = null;
	
	/** The nb attached mappers. */
	private int nbAttachedMappers = 0;
	
	/** The session name. */
	private String sessionName;
	 
	/**
	 * Instantiates a new extraction environnement.
	 *
	 * @param tadsReadyZipHdfsLocation the tads ready zip hdfs location
	 * @param currentPass the current pass
	 * @param mode the mode
	 * @param lang the lang
	 * @param extractionSolution the extraction solution
	 * @param sessionName the session name
	 * @throws ExtractorException 
	 */
	public ExtractionEnvir(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass, String mode, 
				Language lang, TAProperties.ExtractionSolution extractionSolution,  String sessionName, 
				String localFinalRepositoryPath, String inputSpssmlLocation, Path hdfsExtDictsPath, String inputTypeBaseLocation, String inputTypeUserLocation,
				String nttdataBaseDir, String nttdataWorkdir
			) 
			throws ExtractorException 
	{
		try
		{
			FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
			
			this.sessionName = sessionName;
			String tadsLocalPath =  null;
			// This keeps the HDFS location of the tads zip. It is later passed to the synonym
			// rules manager as its ini dir, while the extractor gets nttdataWorkdir instead.
			String nttdataIniDir = tadsReadyZipHdfsLocation;
			
			// These are cleared here and again in release(), bracketing the life of each
			// environment's extractor.
			StaticFollowLeadManagerForAQL.clearIfSingle();
			StaticLeadTypeManagerForAQL.clearIfSingle();
			Date date = new Date();
			
			this.dictionary = new Dictionary(lang);
			if(tadsReadyZipHdfsLocation!=null)
			{
				String workingDirectory = TAProperties.LOCAL_FS_TEMP_DIR;
			
				String tadsReadyZipHdfsFullPath = tadsReadyZipHdfsLocation + File.separator + "tads_ready.zip";
				
				// The random UUID keeps two environments with the same session name from unzipping
				// into the same local directory.
				tadsLocalPath = workingDirectory + "/xtr-mapper-tads-" + sessionName + "-" + UUID.randomUUID();
				String tadsReadyLocalZipLocation = tadsLocalPath + File.separator + "tads_ready.zip";
				
				if (log.isEnabled(Level.INFO))
					log.info("extraction mapper working directory=" + tadsLocalPath);
				File file = new File(tadsLocalPath);
				file.mkdirs();
				//copy tads from hdfs to local filesystem
				OutputStream tadsReadyLocalZipOuputStream = new BufferedOutputStream(new FileOutputStream(tadsReadyLocalZipLocation));
				InputStream tadsReadyHdfsZipInputStream = new BufferedInputStream(fs.readFile(new Path(tadsReadyZipHdfsFullPath)));
				// The buffer size comes from the configuration key "read.buffer.size", defaulting
				// to 1024.
				IOUtils.copyStream(tadsReadyHdfsZipInputStream, tadsReadyLocalZipOuputStream, Config.getInt("read.buffer.size", 1024), true);
				// The local output is closed, and so flushed, before unzipping. Bytes still held
				// in the buffer would otherwise be missing from the zip that doUnzip reads.
				IOUtils.close(new Closeable[]{tadsReadyHdfsZipInputStream});
				IOUtils.close(new Closeable[]{tadsReadyLocalZipOuputStream});
				ZipUtils.doUnzip(tadsReadyLocalZipLocation, tadsLocalPath);
			}
				
			// extractionSolution describes the whole job; currentPass says which pass this
			// environment serves. Both passes of a two-pass job reset the local external
			// dictionary folders, but only the indexing pass fills them from HDFS.
			if(extractionSolution.equals(TAProperties.ExtractionSolution.do2pass))
			{
				Path hdfsConceptsExtDictsPath = hdfsExtDictsPath.appendPart("concept_" + lang.name());
				// For example, this gives tadsLocalPath/idx/textAnalytics/externalDicts/concept_
				// followed by lang.name(), which lies inside the idx subtree used as the extractor
				// root below.
				Path localConceptsExtDictsPath = new Path(tadsLocalPath).appendPart("idx").appendPart("textAnalytics").appendPart("externalDicts").appendPart("concept_" + lang.name());
				
				Path hdfsCoreExtDictsPath = hdfsExtDictsPath.appendPart("core_" + lang.name());
				Path localCoreExtDictsPath = new Path(tadsLocalPath).appendPart("idx").appendPart("textAnalytics").appendPart("externalDicts").appendPart("core_" + lang.name());
				
				// Delete and then recreate, so no dictionary files from an earlier unzip remain.
				// The folders then exist even when nothing is copied into them.
				FileUtils.deletePath(localConceptsExtDictsPath.asString(), true);
				FileUtils.deletePath(localCoreExtDictsPath.asString(), true);
				
				File f = new File(localConceptsExtDictsPath.asString());
				f.mkdirs();
				f = new File(localCoreExtDictsPath.asString());
				f.mkdirs();
				
				//indexing mode
				if(currentPass == TAProperties.ExtractionSolution.do2pass)
				{
					// The folder is created if absent so readFolder in copyHdfsDirectoryToLocal
					// has a path to list. An empty folder means nothing is copied.
					if(!fs.exists(hdfsConceptsExtDictsPath))
						fs.createFolder(hdfsConceptsExtDictsPath, true);
					copyHdfsDirectoryToLocal(hdfsConceptsExtDictsPath, localConceptsExtDictsPath);
					if(!fs.exists(hdfsCoreExtDictsPath))
						fs.createFolder(hdfsCoreExtDictsPath, true);
					copyHdfsDirectoryToLocal(hdfsCoreExtDictsPath, localCoreExtDictsPath);
					tadsLocalPath = tadsLocalPath + "/idx"; 
				}
				// search mode
				else
				{
					tadsLocalPath = tadsLocalPath + "/xtr"; 
					// Whatever mode the caller passed, the non-indexing pass of a two-pass job is
					// forced to "concept". initExtractor then hands that value to setExtract
					// instead of "all".
					mode = "concept";
				}
			}
			else  //do1pass
			{
				tadsLocalPath = tadsLocalPath + "/xtr";
			}
			if (log.isEnabled(Level.INFO))
				log.info("init extractor with  mode="+ mode+" currentPass=" + currentPass.toString() + " path=" + tadsLocalPath);
			this.extractor = initExtractor(currentPass, mode, lang, tadsLocalPath, localFinalRepositoryPath, nttdataBaseDir, nttdataWorkdir);
			if (log.isEnabled(Level.INFO))
				log.info("init extractor completed in " + TimeUtil.getElapsedTime(date));
			// Synonym rules and concept typing are loaded only for a one-pass job or when this
			// pass is do1pass. Otherwise synoRulesManager and conceptTypingApplier stay null, so
			// readers of those getters must allow for null.
			if(extractionSolution == TAProperties.ExtractionSolution.do1pass || currentPass==TAProperties.ExtractionSolution.do1pass)
			{
				// The SPSSML is read here for the synonym rules and read again from HDFS inside
				// initConceptTypingApplier. The stream is closed right after parsing.
				final InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(inputSpssmlLocation)));
				
				SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(inputSpssmlStream);
				//release the file descriptor and buffers as early as possible
				IOUtils.close(new Closeable[]{inputSpssmlStream});
				
				// A null term normalizer is passed.
				initSynonymRulesManager(bean, lang, null, nttdataBaseDir, nttdataIniDir);
				initConceptTypingApplier( inputSpssmlLocation, inputTypeBaseLocation, inputTypeUserLocation, lang);
			}
			if(log.isEnabled(Level.INFO))
				log.info("Extractor initialisation (entire initialisation) completed in " + TimeUtil.getElapsedTime(date));
		}
		catch(GrouperException e)
		{
			if(log.isEnabled(Level.ERROR))
				log.error("ExtractionEnvir creation error: "+e.getMessage());
			throw new ExtractorException(e);
		} catch (SPSSMLHelperException e) {
			if(log.isEnabled(Level.ERROR))
				log.error("ExtractionEnvir creation error: "+e.getMessage());
			throw new ExtractorException(e);
		} catch (IOException e) {
			if(log.isEnabled(Level.ERROR))
				log.error("ExtractionEnvir creation error: "+e.getMessage());
			throw new ExtractorException(e);
		}
		catch(Exception e)
		{
			if(log.isEnabled(Level.ERROR))
				log.error("ExtractionEnvir creation error: "+e.getMessage());
			throw new ExtractorException(e);
		}
	}

	/**
	 * Gets the nb attached mappers.
	 *
	 * @return the nb attached mappers
	 */
	public int getNbAttachedMappers() {
		// This count is maintained by ExtractionEnvirProvider.attachMapper and detachMapper. At
		// zero, the last detach triggers cleanup.
		return nbAttachedMappers;
	}

	/**
	 * Sets the nb attached mappers.
	 *
	 * @param nbAttachedMappers the new nb attached mappers
	 */
	public void setNbAttachedMappers(int nbAttachedMappers) {
		this.nbAttachedMappers = nbAttachedMappers;
	}

	/**
	 * Gets the session name.
	 *
	 * @return the session name
	 */
	public String getSessionName() {
		return sessionName;
	}

	/**
	 * Sets the session name.
	 *
	 * @param sessionName the new session name
	 */
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	
	/**
	 * Inits the extractor.
	 *
	 * @param currentPass the current pass
	 * @param mode the mode
	 * @param lang the lang
	 * @param tadsPath the local tads path
	 * @return the SPSS text extractor
	 * @throws ExtractorException the extractor exception
	 */
	private SPSSTextExtractor initExtractor(
			TAProperties.ExtractionSolution currentPass, String mode, 
			Language lang, String tadsPath, String localFinalRepositoryPath, String nttdataBaseDir, String nttdataWorkdir) throws ExtractorException 
	{
		Date date = new Date();	
		List<String> summary = new ArrayList<>();
		
		SPSSTextExtractor textExtractor = new SPSSTextExtractor();
		// The root is the idx or xtr subtree chosen by the constructor.
		textExtractor.setRootDir(tadsPath);
		
		textExtractor.setNttDataBaseDir(nttdataBaseDir);
		textExtractor.setNttDataIniDir(nttdataWorkdir);
		textExtractor.setLucenePath(localFinalRepositoryPath);
	
		String[] langModules = new String[1];
		langModules[0] = lang.name();
		textExtractor.setModuleLangs(langModules);
		textExtractor.setCompil(SPSSTextExtractor.CompilationMode.none);
		
		// Mode must be non-null. Any value other than "concept", compared ignoring case, selects
		// "all".
		if(mode.equalsIgnoreCase("concept"))
			textExtractor.setExtract(mode);
		else
			textExtractor.setExtract("all");
		
		// Indexing is switched on only for the do2pass pass.
		if(currentPass == TAProperties.ExtractionSolution.do2pass)
			textExtractor.setIndexingMode(true);
		
		if (log.isEnabled(Level.INFO))
			log.info("starting extractor initialisation...");
		textExtractor.init();
		summary.add("Extractor Initialisation for mode=" + mode + " completed in " + TimeUtil.getElapsedTime(date));
		if (log.isEnabled(Level.INFO))
			log.info(summary.get(summary.size()-1));
		// One timing line is recorded in the summary kept under localFinalRepositoryPath.
		TASummary.addSummary(summary, localFinalRepositoryPath);
		
		return textExtractor;
	}

	/**
	 * Gets the extractor.
	 *
	 * @return the extractor
	 */
	public SPSSTextExtractor getExtractor() {
		return extractor;
	}

	/**
	 * Sets the extractor.
	 *
	 * @param extractor the new extractor
	 */
	public void setExtractor(SPSSTextExtractor extractor) {
		this.extractor = extractor;
	}

	/**
	 * Gets the dictionary.
	 *
	 * @return the dictionary
	 */
	public Dictionary getDictionary() {
		return dictionary;
	}

	/**
	 * Sets the dictionary.
	 *
	 * @param dictionary the new dictionary
	 */
	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	/**
	 * Gets the synonym rules manager.
	 *
	 * @return the synonym rules manager
	 */
	public SynoRulesManager getSynoRulesManager() {
		return synoRulesManager;
	}

	/**
	 * Sets the synonym rules manager.
	 *
	 * @param synoRulesManager the new synonym rules manager
	 */
	public void setSynoRulesManager(SynoRulesManager synoRulesManager) {
		this.synoRulesManager = synoRulesManager;
	}

	/**
	 * Gets the concept typing applier.
	 *
	 * @return the concept typing applier
	 */
	public ConceptTypingApplier getConceptTypingApplier() {
		return conceptTypingApplier;
	}

	/**
	 * Sets the concept typing applier.
	 *
	 * @param conceptTypingApplier the new concept typing applier
	 */
	public void setConceptTypingApplier(ConceptTypingApplier conceptTypingApplier) {
		this.conceptTypingApplier = conceptTypingApplier;
	}

	// initialization methods
	/**
	 * Inits the synonym rules manager.
	 *
	 * @param bean the SPSSML bean
	 * @param lang the lang
	 * @param termNormalizer the term normalizer
	 * @throws GrouperException the grouper exception
	 */
	private void initSynonymRulesManager(SPSSMLRawBean bean, Language lang, 
			TermNormalizer termNormalizer, String nttdataBaseDir, String nttdataIniDir) 
		throws GrouperException  
	{
		synoRulesManager = SynoRulesManagerFactory.createSynoRulesManager(
				lang, nttdataBaseDir, nttdataIniDir);
		synoRulesManager.initFromSPSSML(bean, termNormalizer);
	}
	
	/**
	 * Inits the concept type applier.
	 *
	 * @param inputSpssmlZipHdfsPath the input spssml zip hdfs path
	 * @param inputTypeBaseHdfsPath the input type base hdfs path
	 * @param userLexiconsDirHdfsPath the user lexicons dir hdfs path
	 * @param lang the lang
	 */
	private void initConceptTypingApplier(String inputSpssmlZipHdfsPath, String inputTypeBaseHdfsPath, 
			String userLexiconsDirHdfsPath, Language lang) 
	{
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
		conceptTypingApplier = new ConceptTypingApplier();
		// All three streams stay open until initWithXtrEnvir returns and are closed only
		// afterwards.
		final InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(inputSpssmlZipHdfsPath)));
		final InputStream inputTypeBaseStream = new BufferedInputStream(fs.readFile(new Path(inputTypeBaseHdfsPath)));
		final InputStream inputTypeUserStream = new BufferedInputStream(fs.readFile(new Path(userLexiconsDirHdfsPath)));
		conceptTypingApplier.initWithXtrEnvir(inputSpssmlStream, inputTypeBaseStream, 
				inputTypeUserStream, lang.name());
		IOUtils.close(new Closeable[]{inputSpssmlStream});
		IOUtils.close(new Closeable[]{inputTypeBaseStream});
		IOUtils.close(new Closeable[]{inputTypeUserStream});
	}
	
	/**
	 * Copy hdfs directory to local.
	 *
	 * @param hdfsdictsPath the hdfsdicts path
	 * @param localdictsPath the localdicts path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void copyHdfsDirectoryToLocal(Path hdfsdictsPath, Path localdictsPath) throws IOException
	{
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
		// This is a flat copy: each entry keeps its last path part as its file name. The local
		// target folder must already exist, which the constructor ensures.
		List<Path> lexternalDicts = fs.readFolder(hdfsdictsPath);
		for(Path externalDict : lexternalDicts){
			copyHdfsFileToLocal(hdfsdictsPath.appendPart(externalDict.lastPart()),localdictsPath.appendPart(externalDict.lastPart()));
		}
	}
	
	/**
	 * Copy hdfs file to local.
	 *
	 * @param hdfsfilePath the hdfsfile path
	 * @param localfilePath the localfile path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void copyHdfsFileToLocal(Path hdfsfilePath, Path localfilePath) throws IOException
	{
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
		// FileOutputStream truncates any existing local file of the same name.
		OutputStream dictOuputStream = new BufferedOutputStream(new FileOutputStream(localfilePath.asString()));
		InputStream dictInputStream = new BufferedInputStream(fs.readFile(hdfsfilePath));
		IOUtils.copyStream(dictInputStream, dictOuputStream, Config.getInt("read.buffer.size", 1024), true);
		IOUtils.close(new Closeable[]{dictInputStream});
		IOUtils.close(new Closeable[]{dictOuputStream});
	}

	/**
	 * Releases the extractor and clears the held components.
	 */
	public void release(){
		try {
			// A release failure is logged and swallowed, so the remaining fields are still
			// cleared. Afterwards extractor is null, so release must be called only once.
			extractor.release();
		} catch (ExtractorException e) {
			if(log.isEnabled(Level.ERROR))
			{
				log.error("error when release SpssTextExtractor", e);
			}
		}
		extractor = null;
		StaticFollowLeadManagerForAQL.clearIfSingle();
		StaticLeadTypeManagerForAQL.clearIfSingle();
		conceptTypingApplier = null;
		synoRulesManager = null;
		dictionary = null;
	}
}
