/*
 * Drives a text-analytics job over several framework iterations, sharing state through fields
 * rather than return values. init reads the parameters and copies the spssml container to a local
 * session folder; when extraction is on, setContainers must have set that container first. It then
 * prepares a zipped bundle and copies the bundle, spssml and type files to the repository path
 * that the distributed components read. getExecutionPlan, checkFinished and postAnalyze all branch
 * on the iteration counter, bPerformExtraction, buildCoocLinks and xtrSolution, and postAnalyze
 * advances that counter. Post-analysis merges partial indexes into the local final repository,
 * writes summaries, emits output through the writer from setWriterInfo, and stores sorted
 * co-occurrence links.
 */
package com.qualara.ta;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.ibm.spss.spssml.ExtractionSettingsHelper.ParamName;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageUpdaterLucene.IndexName;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.frequency.ConceptModelBuilder;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor.CompilationMode;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterSettings;
import com.ibm.spss.textanalytics.tla.TLADetailWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAIndexWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsInputStream;
import com.qualara.ae.filesystem.FsOutputStream;
import com.qualara.ae.filesystem.localfilesystem.impl.LocalFileSystemProvider;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.Connections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.PostAnalysisRecordWriter;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.NamedExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.SortExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.SharedResourcesPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec.Direction;
import com.qualara.analyticframework.directorapi.plans.ta.CategoryBuilderPlan;
import com.qualara.analyticframework.directorapi.plans.ta.TextAnalyticsPlan;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.ta.common.AsHdfsLuceneDirectory;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.common.TASummary;
import com.qualara.ta.common.TaCommonUtils;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 *  This is the main module configuring the job, using first plan mapreduces task to prepare the data that will be used to build the links
 * 
 *
 */
public class TADirector implements IterativeExecutionDirector, ContainerConsumerDirector, PostAnalysisRecordWriter {
	
	private static final Logger log = LogManager.getLogger(TADirector.class);
	
	/**
	 * Writer component and result supplier set by setWriterInfo. postAnalyseProduceFinalResult and
	 * postAnalysePrepareSortCoocLinks dereference it, so it must be set before those post-analysis
	 * steps run.
	 */
	private PostAnalysisRecordWriter.WriterInfo writerInfo;

	/**
	 * Orders paths by their string forms compared lexicographically, so index part files are
	 * merged and dispatched in a stable name order. For example "part-10" sorts before "part-2",
	 * because '1' comes before '2'.
	 */
	public class PathCompare implements Comparator<Path> {
		@Override
		public int compare(Path o1, Path o2) {
			return o1.asString().compareTo(o2.asString());
		}
	} 

	/**
	 * Number of postAnalyze calls so far. getExecutionPlan, checkFinished and postAnalyze branch
	 * on it, and postAnalyze increments it in a finally block.
	 */
	private int iteration = 0;
	/**
	 * Cleared by the first FirstPlan.getMapStream call. That call advertises do1pass as the
	 * current pass to the extraction mapper, and every later call advertises do2pass.
	 */
	private boolean FirstPlanFirstTime = true;
	/**
	 * Taken from the DirectorContext in init, before the early return, because post-analysis
	 * without extraction still runs writer components for cooc links.
	 */
	private StreamExecutorService streamExecutorService ;

	/**
	 * Single descriptor shared by all instances, created in the static block after the component
	 * framework is initialized.
	 */
	private static final TADescriptor DESC;
	
	/**
	 * Result that exposes only the record channel given at construction. The stream and container
	 * views return null, and close does nothing to the channel.
	 */
	public class TlaNodeResults extends DirectorExecutionResults.Result {

		private RecordChannel rc = null;
		
		public TlaNodeResults(RecordChannel rc) {
			super();
			this.rc = rc;
		}

		@Override
		public void close() throws IOException {
		}

		public InputStream asInputStream() {
			return null;
		}

		public ContainerChannel asContainerChannel() {
			return null;
		}

		@Override
		public RecordChannel asRecordChannel() {
			return this.rc;
		}
		
	}

	

	// INPUT variables configured by the init parameters
	private Parameters parameters = null;
	/**
	 * Input containers assigned by setContainers. spssml must be set before init when extraction
	 * is enabled, since init opens and reads it and throws otherwise.
	 */
	private ReadableContainer spssml = null;
	private ReadableContainer tads = null;
	
	/**
	 * Set in init to the same value as hdfsRepositoryPath. The bundle zip, the spssml copy and the
	 * type files are all written under it.
	 */
	private String tadsReadyZipHdfsPath = null;
	
	/**
	 * Comma-separated language list. init splits it and uses only the first entry for the
	 * type-user file, so "en,fr" gives type_user_en.txt.
	 */
	private String talanguages = "en";
	private String template_language = "en";
	/**
	 * Parsed from a string parameter with Boolean.valueOf, so only "true" in any letter case
	 * enables it. When it is set and extraction runs, the job ends after one iteration.
	 */
	private boolean bCompilAndloadGraphOnly = false;
	/**
	 * Name of a CompilationMode constant resolved with valueOf in init, so an unknown name throws
	 * IllegalArgumentException. The modes tla, tla_only and all count as TLA.
	 */
	private String stamode = "concept";
	/**
	 * Compilation mode for the bundle. It equals the mode from stamode unless taAqlCompil is
	 * given. The value none skips the folder recreation, the bundle preparation and the type-file
	 * copies.
	 */
	private SPSSTextExtractor.CompilationMode taCompilMode;
	/**
	 * Chosen in init by TAProperties.getExtractionSolution. do1pass inserts the SecondPlan
	 * index-update iteration and shifts every later plan by one.
	 */
	TAProperties.ExtractionSolution xtrSolution ;
	
	private boolean bDebugMode = false;
	/**
	 * Paragraph settings are read from the spssml settings only when compilation is enabled.
	 * TextualUnity "0" turns paragraph mode on; otherwise the defaults false, 1 and 300 stay.
	 */
	private boolean bParagraphMode = false;
	private int iMinCharInParagraph = 1;
	private int iMaxCharInParagraph = 300;
	
	/**
	 * An explicit nbOccsThreshold parameter wins over FrequencyThresHold from the spssml settings.
	 * The value also feeds the choice of extraction solution.
	 */
	private int nbOccsThreshold = 1;
	
	private boolean bDoFullPartialGroupingOnPerson = false ;
	
	private String input_field_name_id=null;		
	private String input_field_name_text=null;	
	private String input_field_name_language=null;
	
	/**
	 * Default list of 15 comma-separated field names. postAnalyseProduceFinalResult splits it on
	 * commas for the tlanode record channel.
	 */
	private String output_field_names = "Concept1,Type1,Concept2,Type2,Concept3,Type3,Concept4,Type4,Concept5,Type5,Concept6,Type6,Rule Name,Doc ID,Matched Text";
	private boolean bSaveResultInRepository = true;
	
	/**
	 * Repository locations of the spssml copy and the type files, filled in by init after each
	 * copy and passed to the plan streams. The two type paths stay null when taAqlCompil is none.
	 */
	private String groupingInputSpssmlResolvedHdfsPath = null;
	private String typeBaseResolvedHdfsPath = null;
	private String typeUserResolvedHdfsPath = null;
	
	/**
	 * Read in init without the hasValue check used for optional flags, then forwarded to the
	 * grouping mapper.
	 */
	private Boolean buildLinksInclusion = false;
	
	private String hdfsRepositoryPath = null; // temporary repository location for writer
	
	/**
	 * Folder of serialized partial index files. SecondPlan splits it into mapper instructions, the
	 * 2-pass finalize merges and deletes it, and the 1-pass finalize deletes it.
	 */
	private String serializedIndexesOutputDir  = null; 
	
	/**
	 * Selects the final output, compared ignoring case. tlanode, the default, streams records to
	 * the writer; non_interactive_model produces a model container; any other value returns the
	 * previous results unchanged.
	 */
	private String outputFormat = "tlanode";
	
	// internal variables and info during the execution
	private DirectorContext context;
	
	/**
	 * Parent of the per-session local folders. With session s1, the spssml copy lands at
	 * <root>/tadirector-tads-s1/tads/spssml.xml.
	 */
	private final String sessionRootAbsolutePath = TAProperties.LOCAL_FS_TEMP_DIR;
	 /**
	  * Holds the sessionName parameter when it is non-empty, otherwise a random UUID. Reusing a
	  * name reuses the same local folder.
	  */
	 private String sessionUUID ;
	 private String currentSessionAbsolutePath;
	private String currentSessionTadsAbsolutePath;
	private String localInputSpssmlPath;
	private String localModelAbsolutePath;	
	
	/**
	 * Local folder holding the merged repository, the summaries and the links. init creates it and
	 * makes it writable for all users.
	 */
	private String localFinalRepositoryPath;
	
	/**
	 * Name of the container for non_interactive_model output. It stays null unless
	 * spssmlModelOutputContainerName is given.
	 */
	private String outputContainerName;
	
	
	/**
	 * Lines collected for the next TASummary.addSummary call. Each step that flushes the summary
	 * clears the list afterwards.
	 */
	private List<String> summary = new ArrayList<String>();
	/**
	 * Start time of the index-update iteration. It is set at iteration 0 under do1pass and read at
	 * iteration 1.
	 */
	private Date secondPlanTime = null;
	private Date overallTime = null;
	
	/**
	 * Built in init from all parameters, then converted back into parameters for each
	 * category-builder stream of ThirdPlan.
	 */
	private CategoryBuilderAPI.CategoryParams categoryParams = null;
	
	/**
	 * When false, init returns before any file preparation and the job starts directly with
	 * ThirdPlan.
	 */
	private  boolean bPerformExtraction = true;
	private boolean buildCoocLinks = false;
	
	static {
		
		
		// initialize the extraction component framework wrapper
		if (log.isEnabled(Level.DEBUG)) {
			log.debug("call ComponentFrameworkHostingApplication.initialize() started...");
		}
		// Runs once per class load, before any instance exists, so the extraction component
		// framework is ready before init runs. The descriptor is created after it.
		ComponentFrameworkHostingApplication.initialize();
		if (log.isEnabled(Level.DEBUG)) {
			log.debug("call ComponentFrameworkHostingApplication.initialize() completed.");
		}
		DESC = new TADescriptor();
	}

	public DirectorDescriptor getDescriptor() {
		return DESC;
	}
	
	/**
	 * Must run before any plan is requested, because it fills every field the plans and the
	 * post-analysis read. Reading the common parameters, creating the repository folder and
	 * deriving category parameters happen for every job; everything after the extraction check
	 * happens only with extraction. IO, extractor, converter and spssml-helper failures are
	 * rethrown as RuntimeException.
	 */
	public void init(Parameters parameters, DirectorContext context)  {
		////////////////////////////////////////////////////////////////////////////////////
		// Step1: Read the parameters 
		// Step2: create the Spssml typebase and typeuser files
		////////////////////////////////////////////////////////////////////////////////////
		
		this.parameters = parameters;
		this.context = context;
		
		// check configuration
		if ( (parameters.getParameter("performExtraction") != null) &&
				(parameters.getParameter("performExtraction").hasValue()) ) {
			// Optional boolean flag: a missing or valueless parameter keeps the default true, and
			// buildLinksCooccurence below keeps false the same way.
			bPerformExtraction =  (Boolean) ( (BoolParamValue) parameters.getParameter("performExtraction").getValue()).getValue(); 
		}
		
		if ( (parameters.getParameter("buildLinksCooccurence") != null) &&
				(parameters.getParameter("buildLinksCooccurence").hasValue()) ) {
			buildCoocLinks =  (Boolean) ( (BoolParamValue) parameters.getParameter("buildLinksCooccurence").getValue()).getValue(); 
		}

		// !////////////
		// outputFormat
		// !////////////
		if ( (parameters.getParameter("outputFormat") != null) &&
				(parameters.getParameter("outputFormat").hasValue()) ){
			outputFormat =  (String) ( (StringParamValue) parameters.getParameter("outputFormat").getValue()).getValue();			
		}
		
		// !///////////////////				
		// sourceLanguages
		// !///////////////////
		if (parameters.getParameter("languages").hasValue()) {
			// languages and template_language are read without a null check on the Parameter
			// object, so the descriptor must declare them; only their values are optional.
			talanguages    = (String) (  (StringParamValue) parameters.getParameter("languages").getValue() ).getValue();// for compilation
		}
		// Split before the extraction check. The array feeds the converter settings and the
		// first-language type-user file.
		final String[] languages    = talanguages.split(",");  // for grouping
		// !///////////////////
		// templateLanguage
		// !///////////////////
		if (parameters.getParameter("template_language").hasValue()) {
			template_language = (String) ( (StringParamValue)parameters.getParameter("template_language").getValue()  ).getValue();        // for template compil & grouping
		}

		// !///////////////////
		// getLocalFinalRepositoryPath
		// !///////////////////
		localFinalRepositoryPath = ( (StringParamValue) parameters.getParameter("LocalFinalRepositoryPath").getValue()).getValue();       // for grouping and compil
		// The local final repository path is mandatory. It is created through the registered
		// FileSystemProvider here, and again with File.mkdirs when extraction runs.
		final FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		
		fs.createFolder(new Path(localFinalRepositoryPath), true);
        
		
		// make folder writable for everyone at operating system level
		File tapath = new File(localFinalRepositoryPath);
		// setWritable(true, false) grants write permission to all users, not only the owner. The
		// boolean result is ignored.
		tapath.setWritable(true,false);
		
		
		// Category parameters are derived before the early return, because ThirdPlan needs them
		// even when extraction is skipped.
		Properties pcategoryParams = TaCommonUtils.convertParametersToProperties(parameters);
		categoryParams = new CategoryBuilderAPI.CategoryParams(pcategoryParams);
				
		streamExecutorService = context.getStreamExecutorService();
		
		////////////////////////////////////////////////////////////////////////
		// create temporary folder to build/copy AQLs and compiled .env
		// prepare the TADS
		////////////////////////////////////////////////////////////////////////
		if (!bPerformExtraction) {
			// skip TADS creation since no extraction is performed
			return;
		}
		
		// create folder if not existing
        File fLocalFinalRepositoryPath = new File(localFinalRepositoryPath);
        fLocalFinalRepositoryPath.mkdirs();
		
		// overallTime starts here, so the overall time in the extraction summary excludes the
		// parameter reading above.
		overallTime = new Date();
		Date date = new Date();
			
		try {			
			// !///////////////////
			// Get the output tla node field names
			// !///////////////////
			if ((parameters.getParameter("outputTlaNodeFieldNames") != null ) 
					&& (parameters.getParameter("outputTlaNodeFieldNames").hasValue())) {
				output_field_names   = (String) (  (StringParamValue) parameters.getParameter("outputTlaNodeFieldNames").getValue() ).getValue();
			}
			// !///////////////////
			// Get input field id name
			// !///////////////////
			if ((parameters.getParameter("inputFieldNameForId") != null ) 			  
					&& (parameters.getParameter("inputFieldNameForId").hasValue()) ) {
				input_field_name_id =  (String) ( (StringParamValue)  parameters.getParameter("inputFieldNameForId").getValue()).getValue();
			}
			// !///////////////////
			// Get input field text name
			// !///////////////////
			if ( (parameters.getParameter("inputFieldNameForText") != null ) 
					&& (parameters.getParameter("inputFieldNameForText").hasValue()) ) {
				input_field_name_text =  (String) ( (StringParamValue)    parameters.getParameter("inputFieldNameForText").getValue()).getValue();
			}
			 	
			// Get input field language name
			if ( (parameters.getParameter("inputFieldNameForLanguage") != null ) 
					&& (parameters.getParameter("inputFieldNameForLanguage").hasValue()) ) {
				input_field_name_language =  (String) ( (StringParamValue)    parameters.getParameter("inputFieldNameForLanguage").getValue()).getValue();
			}
		 
			
			
			// !//////////
			// DEBUG MODE
			// !//////////
			if ((parameters.getParameter("debugMode") != null ) 
					&& (parameters.getParameter("debugMode").hasValue()) ) {
				bDebugMode =  (Boolean) ( (BoolParamValue)  parameters.getParameter("debugMode").getValue()).getValue();
			}
			
			
			// !///////////////////////
			// SAVE RESULT IN REPOSITORY
			// !///////////////////////
			if ((parameters.getParameter("saveResultInRepository") != null ) 
					&& (parameters.getParameter("saveResultInRepository").hasValue()) ) {
				bSaveResultInRepository =  (Boolean) ( (BoolParamValue)  parameters.getParameter("saveResultInRepository").getValue()   ).getValue();
			}
			
			if (log.isEnabled(Level.INFO)) {
				log.info("tadirector: SaveResultInRepository=" + bSaveResultInRepository);
			}
			
			
			
			// !/////////////////////////
			// COMPIL_AND_LOADGRAPH_ONLY
			// !/////////////////////////
			if ((parameters.getParameter("compilAndloadGraphOnly") != null ) 
					&& (parameters.getParameter("compilAndloadGraphOnly").hasValue()) ) {
				String sval =  (String) (  (StringParamValue)  parameters.getParameter("compilAndloadGraphOnly").getValue() ).getValue();				
				bCompilAndloadGraphOnly = Boolean.valueOf(sval);
			}

			// !//////////
			// TA MODE
			// !//////////
			if (parameters.getParameter("mode").hasValue()) {
				stamode        = (String) ( (StringParamValue)  parameters.getParameter("mode").getValue()).getValue(); 
			}
			
			String taSessionName = "";
			if ( (parameters.getParameter("sessionName") != null) && (parameters.getParameter("sessionName").hasValue()) ) {
				taSessionName = (String) ( (StringParamValue) parameters.getParameter("sessionName").getValue()).getValue();
			} 
			if (taSessionName.isEmpty()) {
				sessionUUID = UUID.randomUUID().toString();
			} else {
				sessionUUID = taSessionName;
			}
			
			// !//////////
		    // HDFS REPOSITORY mandatory parameter
			// !//////////
			hdfsRepositoryPath = ((StringParamValue) parameters.getParameter("HdfsRepositoryPath").getValue()).getValue();
			// The bundle location is the repository path itself. All copied files therefore share
			// the folder under which finalizeRepository1pass later looks for updateIndex-reducer.
			tadsReadyZipHdfsPath = hdfsRepositoryPath; 
			String groupingInputSpssmlHdfsPath  = new Path(tadsReadyZipHdfsPath).appendPart("spssml.xml").asString();
			// !//////////
			// SERIALIZED INDEX OUTPUT DIR
			// !//////////
			serializedIndexesOutputDir = ((StringParamValue) parameters.getParameter("serializedIndexOutputDir").getValue()).getValue();
				
			// !//////////
			// GET OUTPUT SPSSML MODEL CONTAINER NAME
			// !//////////
			if (parameters.getParameter("spssmlModelOutputContainerName") != null && parameters.getParameter("spssmlModelOutputContainerName").hasValue()) {
				outputContainerName = ((StringParamValue) parameters.getParameter("spssmlModelOutputContainerName").getValue()).getValue();
			}
			
			// Local layout: <root>/tadirector-tads-<session> holds tads_ready.zip, and its tads
			// subfolder holds spssml.xml, model.xml and the converter output.
			currentSessionAbsolutePath = sessionRootAbsolutePath + "/tadirector-tads-" + sessionUUID;
			currentSessionTadsAbsolutePath = currentSessionAbsolutePath + "/tads";
			localInputSpssmlPath = currentSessionTadsAbsolutePath + "/spssml.xml";
		    localModelAbsolutePath = currentSessionTadsAbsolutePath + "/model.xml";
			final String tadsReadyLocalZipLocation = currentSessionAbsolutePath + "/" + "tads_ready.zip";
		
			// valueOf throws IllegalArgumentException for an unknown mode name. That exception is
			// unchecked and not among those caught below, so it propagates unchanged.
			final CompilationMode taMode = SPSSTextExtractor.CompilationMode.valueOf(stamode);
			final boolean isTLA = (taMode == CompilationMode.tla) || (taMode == CompilationMode.tla_only) || (taMode == CompilationMode.all);

			
			// !//////////
			// TA AQL COMPIL mode  
			// !//////////
			if ((parameters.getParameter("taAqlCompil") != null) && (parameters.getParameter("taAqlCompil").hasValue()) ){
				taCompilMode  = SPSSTextExtractor.CompilationMode.valueOf(  ((StringParamValue) parameters.getParameter("taAqlCompil").getValue()).getValue());
			} else {
				// same as the TA mode
				taCompilMode = taMode;
			}
			
			
			// delete and recreate the tads folder for each session files
			if (taCompilMode != CompilationMode.none) {
				// Deleting and recreating the tads folder clears files left by an earlier run with
				// the same session name. With none, the existing folder and its contents are left
				// untouched.
				File tads_dir  = new File(currentSessionTadsAbsolutePath);
				FileUtils.deletePath(currentSessionTadsAbsolutePath,true /*includingItself*/);
				tads_dir.mkdirs();
			}
			
			
			// !/////////////////////////////////
			// Store the spssml input parameter temporary in the session directory for tads ready generation and compilAde
			// !/////////////////////////////////
			InputStream spssmlInputStream = null;
			
			// The container is opened here and closed after the copy. If it holds several entries,
			// each loop pass overwrites the stream, so the data of the last entry in the entry
			// set's iteration order is copied.
			if (spssml != null) {
				spssml.open();
				Set<String> entries = spssml.getEntriesSet();
				for (String entry : entries) {
					final ContainerEntry containerEntry = spssml.getEntry(entry);
					spssmlInputStream = containerEntry.getData();
				}
			}
			else {
				if (log.isEnabled(Level.WARN)) {
					log.warn("NO SPSSML INPUT PROVIDED !!");
				}
				// Extraction needs the spssml input, so a missing container fails init;
				// setContainers must have run first.
				throw new RuntimeException("NO SPSSML INPUT PROVIDED !!");
			}
			File spssmlFile = new File(localInputSpssmlPath);
			spssmlFile.createNewFile();
			
			OutputStream spssmlFileOutputStream = new BufferedOutputStream(new FileOutputStream(localInputSpssmlPath)); 
			IOUtils.copyStream(spssmlInputStream, spssmlFileOutputStream, Config.getInt("read.buffer.size", 1024), true);
			
			spssmlFileOutputStream.close();
			spssml.close();			
			// The settings are loaded from the local copy, because the container stream has
			// already been consumed and the container closed.
			spssmlInputStream = new FileInputStream(localInputSpssmlPath);
			
			// !/////////////////////////////////
			// Now get the spssml params
			// !/////////////////////////////////
			final ExtractionSettingsHelper xtrSettingsHelper = new ExtractionSettingsHelper();

			// Each read below treats a null getParam result as an absent setting and keeps its
			// default.
			xtrSettingsHelper.loadFromSpssml(spssmlInputStream);
			spssmlInputStream.close();

			// !/////////
			// NBOCCS THRESHOLD
			// !/////////
			if ( (parameters.getParameter("nbOccsThreshold") != null) && (parameters.getParameter("nbOccsThreshold").hasValue())) {
				// Parsed with Integer.parseInt, so a non-numeric value throws
				// NumberFormatException, which is not wrapped.
				nbOccsThreshold = Integer.parseInt( (String) ( (StringParamValue) parameters.getParameter("nbOccsThreshold").getValue()).getValue());
				
			} else if (xtrSettingsHelper.getParam(ParamName.FrequencyThresHold) != null) {
				nbOccsThreshold = Integer.parseInt( xtrSettingsHelper.getParam(ParamName.FrequencyThresHold));
			}
			
			// !/////////
			// IS STRUCTURED MODE
			// !/////////
			boolean isStructuredTextMode = false;
			// Structured text mode is on only when the textFields setting is present and
			// non-empty.
			if (xtrSettingsHelper.getParam(ParamName.textFields) != null) {
				String textFields = xtrSettingsHelper.getParam(ParamName.textFields);
				if ((textFields != null) && (!textFields.isEmpty())) {
					isStructuredTextMode = true;
				}
			}
			
			// !/////////
			// SmartExtraction
			// !/////////
			String sDesiredXtrSolution = "auto";
			if ( (parameters.getParameter("extractionSolution") != null) && (parameters.getParameter("extractionSolution").hasValue())) {
				sDesiredXtrSolution =  (String) ( (StringParamValue) parameters.getParameter("extractionSolution").getValue()).getValue(); 
			} 

			// The solution depends on the requested value (auto by default), the TLA mode, the
			// threshold and the structured mode. It later decides between one and two extraction
			// passes.
			xtrSolution = TAProperties.getExtractionSolution(sDesiredXtrSolution ,isTLA,nbOccsThreshold, isStructuredTextMode);			
			if (log.isEnabled(Level.INFO)) {
				log.info("ExtractionSolution applied is " + xtrSolution.toString());
			}
			// !/////////
			// COMPILE AQL 
			// !/////////
			if (taCompilMode != CompilationMode.none) {
				// !/////////
				// TYPING ENABLED
				// !/////////
				boolean typingEnabled = true;
				if ((parameters.getParameter("typing_enabled") != null) && (parameters.getParameter("typing_enabled").hasValue())) {
					typingEnabled =  (Boolean) ( (BoolParamValue) parameters.getParameter("typing_enabled").getValue()).getValue();
				}
				
				boolean accomodatePunctuationError = true;
				if ((xtrSettingsHelper.getParam(ParamName.Normalization) != null  )) {
					// Normalization and the three extraction flags below are true only for the
					// exact string "1". Any other present value turns them off, and an absent
					// setting keeps them on.
					accomodatePunctuationError = (xtrSettingsHelper.getParam(ParamName.Normalization).equals("1"));
				}
				
				boolean extractNonLing = true;
				if ((xtrSettingsHelper.getParam(ParamName.ExtractNonLingEntities) != null)) {
					extractNonLing = (xtrSettingsHelper.getParam(ParamName.ExtractNonLingEntities).equals("1"));
				}
				boolean extractUniterm = true;
				if ((xtrSettingsHelper.getParam(ParamName.ExtractUniterms) != null)) {
					extractUniterm = (xtrSettingsHelper.getParam(ParamName.ExtractUniterms).equals("1"));
				}
				boolean extractUppercase = true;
				if ((xtrSettingsHelper.getParam(ParamName.UpperCase) != null)) {
					extractUppercase = (xtrSettingsHelper.getParam(ParamName.UpperCase).equals("1"));
				}
				if ( (xtrSettingsHelper.getParam(ParamName.TextualUnity) != null)) {
					// TextualUnity "0" selects paragraph mode. The minimum and maximum character
					// counts are parsed as ints and forwarded to the extraction mapper in
					// FirstPlan.
					bParagraphMode = (xtrSettingsHelper.getParam(ParamName.TextualUnity).equals("0"));
				}
				if ( (xtrSettingsHelper.getParam(ParamName.MinCharPerExtract) != null) ) {
					iMinCharInParagraph = Integer.parseInt(xtrSettingsHelper.getParam(ParamName.MinCharPerExtract));
				}
				if ( (xtrSettingsHelper.getParam(ParamName.MaxCharPerExtract) != null) ) {
					iMaxCharInParagraph = Integer.parseInt(xtrSettingsHelper.getParam(ParamName.MaxCharPerExtract));
				}
				
				if ((xtrSettingsHelper.getParam(ParamName.PersonGrouping) != null)) {
					// PersonGrouping "1" enables the full/partial person grouping option passed to
					// the grouping reducer.
					bDoFullPartialGroupingOnPerson = (xtrSettingsHelper.getParam(ParamName.PersonGrouping).equals("1"));
				}
				
				if (log.isEnabled(Level.INFO)) { 
					log.info("Convert SPSSML into AQL..." );
				}
				if (log.isEnabled(Level.INFO)) {
					log.info("Input SPSSML: " + localInputSpssmlPath);
				}
				if (log.isEnabled(Level.INFO)) {
					log.info("AQL Destination: " + currentSessionTadsAbsolutePath);
				}
				
				// The converter settings carry the full language array, the TLA flag, and the
				// typing and extraction options resolved above.
				ConverterSettings converterSettings = new ConverterSettings(languages, isTLA, typingEnabled,
						extractNonLing, extractUniterm, extractUppercase, accomodatePunctuationError);
				// Receives the session tads folder, the local zip location and the final
				// repository. The copy below reads the zip from tadsReadyLocalZipLocation, so the
				// zip must exist once this step is done.
				TADSUtils.prepareTads(taCompilMode, localInputSpssmlPath,converterSettings, 
						currentSessionTadsAbsolutePath, tadsReadyLocalZipLocation, localFinalRepositoryPath);
			}

			// !////////////////////////////////
			// copy to the tmp repository
			// !////////////////////////////////
			fs.createFolder(new Path(this.tadsReadyZipHdfsPath), true);

			// The zip is read from the local session folder in every extraction run, including
			// with taAqlCompil none, where it is not prepared here. A missing file raises
			// FileNotFoundException, which is wrapped in RuntimeException.
			final String tadsReadyZipHdfsLocation 	= this.tadsReadyZipHdfsPath + "/" + "tads_ready.zip" ;

			// copy TADS_READY from generator component to a given HDFS location
			FsOutputStream out = fs.createFile(new Path(tadsReadyZipHdfsLocation), true);
			InputStream taEnvInputStream = new FileInputStream(tadsReadyLocalZipLocation);
            
            IOUtils.copyStream(taEnvInputStream, out, Config.getInt("read.buffer.size", 1024), true);
			IOUtils.close(out);
			IOUtils.close(taEnvInputStream);

			// now copy to the HDFS repository the spssml grouping input
			FsOutputStream fsGroupingInputSpssmlHdfsLocation = fs.createFile(new Path(groupingInputSpssmlHdfsPath), true);
			InputStream groupingInputSpssmlLocalPath = new FileInputStream(localInputSpssmlPath);
            
            IOUtils.copyStream(groupingInputSpssmlLocalPath, fsGroupingInputSpssmlHdfsLocation, Config.getInt("read.buffer.size", 1024), true);
            IOUtils.close(fsGroupingInputSpssmlHdfsLocation);
            IOUtils.close(groupingInputSpssmlLocalPath);
			// The resolved spssml location is published only after the copy succeeds; the plans
			// pass it on to their components.
			groupingInputSpssmlResolvedHdfsPath = groupingInputSpssmlHdfsPath;


			// !////////////////////////////////
			// Copy type base and type user here for the second plan
			// !////////////////////////////////
			if (taCompilMode != CompilationMode.none) {
			final	Path inputTypeBasePath = new Path(currentSessionTadsAbsolutePath)
						.appendPart("xtr")
						.appendPart("temp")
						.appendPart("type_base.txt");
				final	Path outputTypeBaseHdfsPath = new Path(tadsReadyZipHdfsPath).appendPart("type_base.txt");

				FsOutputStream fsOutputTypeBaseHdfsLocation = fs.createFile(outputTypeBaseHdfsPath, true);
				InputStream inputTypeBasePathLocalPath = new FileInputStream(inputTypeBasePath.asString());

				IOUtils.copyStream(inputTypeBasePathLocalPath, fsOutputTypeBaseHdfsLocation, Config.getInt("read.buffer.size", 1024), true);
				IOUtils.close(fsOutputTypeBaseHdfsLocation);
				IOUtils.close(inputTypeBasePathLocalPath);
				typeBaseResolvedHdfsPath = outputTypeBaseHdfsPath.asString();


				// for the moment still let's do it only for the first language
				final		Path inputTypeUserPath  = new Path(currentSessionTadsAbsolutePath)
							.appendPart("xtr")
							.appendPart("temp")
							.appendPart("type_user_" + languages[0] + ".txt");
				// Only the first language's type-user file is copied. For "en,fr" that is
				// type_user_en.txt, and the second language gets none.
				final		Path outputTypeUserHdfsPath = new Path(tadsReadyZipHdfsPath).appendPart("type_user_" + languages[0] + ".txt");

				FsOutputStream fsOutputTypeUserHdfsLocation = fs.createFile(outputTypeUserHdfsPath, true);
				InputStream inputTypeUserPathLocalPath = new FileInputStream(inputTypeUserPath.asString());

				IOUtils.copyStream(inputTypeUserPathLocalPath, fsOutputTypeUserHdfsLocation, Config.getInt("read.buffer.size", 1024), true);
				IOUtils.close(fsOutputTypeUserHdfsLocation);
				IOUtils.close(inputTypeUserPathLocalPath);
				typeUserResolvedHdfsPath = outputTypeUserHdfsPath.asString();
			}


			// Read with no null or hasValue check, so buildLinksInclusion must be supplied
			// whenever extraction runs.
			buildLinksInclusion =  (Boolean)  ( (BoolParamValue)parameters.getParameter("buildLinksInclusion").getValue()).getValue(); 


			// Writes the init timing to the repository summary, then clears the list for later
			// steps.
			summary.add("TADirector initialisation (AQL generation + compilation) completed in " + TimeUtil.getElapsedTime(date));
			TASummary.addSummary(summary, localFinalRepositoryPath);
			summary.clear();
			
		} catch (UnsupportedEncodingException e) {			
			// Checked failures become RuntimeException, so the framework sees an init failure as
			// an unchecked exception.
			throw new RuntimeException(e);
		} catch (ExtractorException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ConverterException e) {
			throw new RuntimeException(e);
		} catch (SPSSMLHelperException shex) {
			if (log.isEnabled(Level.WARN)) {
				log.warn("exception cached:" + shex);
			}
			throw new RuntimeException(shex);
		}
	}
	
	/**
	 * Plan order depends on the configuration. With extraction and do1pass it is First, Second,
	 * Third, Fourth; with extraction otherwise it is First, Third, Fourth; without extraction it
	 * is Third, then Fourth. checkFinished can stop earlier, so the trailing plans may never be
	 * requested.
	 */
	public ExecutionPlan getExecutionPlan() {

		if (iteration == 0) {
			// first call
			if (bPerformExtraction) {
				return new FirstPlan();
			} else {
				return new ThirdPlan(); // skip first and second plan
			}
		} else 	if (iteration == 1) {
			if (bPerformExtraction) {
				if (xtrSolution == TAProperties.ExtractionSolution.do1pass) {
					// update index second plan
					return new SecondPlan();
				} else {
					return new ThirdPlan();
				}
			} else {
				// FourthPlan at iteration 1 sorts the links prepared after ThirdPlan ran at
				// iteration 0.
				return new FourthPlan(); // sort cooc links
			}
		} else if (iteration == 2 && xtrSolution == TAProperties.ExtractionSolution.do1pass) {
			// term links after the update index second plan
			return new ThirdPlan();
		} else {
			// next calls
			return new FourthPlan();
		}
	}
	 
	public boolean finished() {

		final boolean finished = checkFinished();
		return finished;

	}

	/**
	 * Counts completed postAnalyze calls. Extraction with do1pass and cooc links needs 4 (First,
	 * Second, Third, Fourth), and 2-pass with cooc links needs 3. Without cooc links, do1pass
	 * needs 2 and 2-pass needs 1; bCompilAndloadGraphOnly stops after the first plan. The counts
	 * must stay equal to getNumIterationsHint.
	 */
	private boolean checkFinished() {
	
		if (!bPerformExtraction) {
			if (buildCoocLinks) {
				return iteration >= 2;
			} else {	
				return iteration >= 1;
			}
		} else {
		
			if (bCompilAndloadGraphOnly) {
				return iteration >= 1;
			} else {
		
				if (buildCoocLinks) {
					return iteration >= (xtrSolution == TAProperties.ExtractionSolution.do1pass ? 4 : 3);
				} else {
					if (xtrSolution == TAProperties.ExtractionSolution.do1pass) {
						return iteration >= 2;
					} else {
						return iteration >= 1;
					}
				}
			}
		}
	}

	/**
	 * Returns the same counts that checkFinished waits for, as a hint to the framework.
	 */
	public int getNumIterationsHint() {
		if (!bPerformExtraction) {
			if (buildCoocLinks) {
				return 2;
			} else { 
				return 1;
			}
		} else {
			if (bCompilAndloadGraphOnly) {
				return 1;
			} else {
				if (buildCoocLinks) {
					return xtrSolution == TAProperties.ExtractionSolution.do1pass ? 4 : 3;
				} else {
					if (xtrSolution == TAProperties.ExtractionSolution.do1pass) {
						return 2;
					} else {
						return 1;
					}
				}
			}
			
		}
	}

	/**
	 * Named containers are matched by name; unnamed ones are matched by position among the unnamed
	 * only, the first going to spssml and the second to tads. A named container with any other
	 * name is skipped, and a later match overwrites an earlier one.
	 */
	public void setContainers(ContainerChannel c) {
		
		final ContainerIterator it = c.getContainerIterator();
		
		int i = 0;
		while(it.hasNext()) {
			final ReadableContainer container = it.next();
			final String name = container.getName();
			if (log.isEnabled(Level.DEBUG)) {
				log.debug(name);
			}
			if(container.getName()!=null){
				if(container.getName().equals("spssmlContainerLocation")){
					spssml = container;
					continue;
				}
				if(container.getName().equals("tadsContainerLocation")){
					tads = container;
				}
				// continue keeps named containers from advancing the positional counter.
				continue;
			}
			if(i == 0) spssml = container;
			else if(i == 1) tads = container;
			i++;
		}
	}
	
	
	public void setWriterInfo(PostAnalysisRecordWriter.WriterInfo info) {
		this.writerInfo = info;		
	}
	
	
	/**
	 * Runs extraction, word normalization and three grouping steps as map/reduce pairs. Each
	 * stream has one component with id "0", bound to the application data. Its parameters come
	 * from fields filled in by init, so the plan must be built after init.
	 */
	public class FirstPlan implements TextAnalyticsPlan, NamedExecutionPlan {
		
		
		
		/**
		 * The extraction mapper receives nearly every init setting. extractionSolutionCurrentPass
		 * is do1pass on the first call and do2pass on every later call, because the same
		 * initializer clears FirstPlanFirstTime.
		 */
		public ExecutionStream getMapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				//write.component.id=computeconceptandword
				{
					this.componentId = "computeconceptandword";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					
					params.add(Parameter.makeStringParam("tadsReadyZipHdfsLocation", tadsReadyZipHdfsPath));
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation", groupingInputSpssmlResolvedHdfsPath));
					params.add(Parameter.makeStringParam("typeBaseLocation", typeBaseResolvedHdfsPath));
					params.add(Parameter.makeStringParam("typeUserLocation", typeUserResolvedHdfsPath));
					params.add(Parameter.makeStringParam("languages", talanguages));
					params.add(Parameter.makeStringParam("template_language", template_language));
					params.add(Parameter.makeStringParam("compilAndloadGraphOnly", Boolean.toString(bCompilAndloadGraphOnly)));
					params.add(Parameter.makeStringParam("mode", stamode));
					params.add(Parameter.makeStringParam("taAqlCompil", taCompilMode.toString()));
					params.add(Parameter.makeBoolParam("debugMode", bDebugMode));
					params.add(Parameter.makeBoolParam("paragraphMode", bParagraphMode));
					params.add(Parameter.makeIntParam("minCharInParagraph", iMinCharInParagraph));
					params.add(Parameter.makeIntParam("maxCharInParagraph", iMaxCharInParagraph));
					params.add(Parameter.makeStringParam("extractionSolution",xtrSolution.toString() ));
					params.add(Parameter.makeStringParam("outputFormat",outputFormat.toString()));
					params.add(Parameter.makeStringParam("sessionName",sessionUUID.toString()));
					params.add(Parameter.makeStringParam("extractionSolutionCurrentPass",FirstPlanFirstTime?TAProperties.ExtractionSolution.do1pass.toString():TAProperties.ExtractionSolution.do2pass.toString()));
					FirstPlanFirstTime = false;
					params.add(Parameter.makeStringParam("LocalFinalRepositoryPath", localFinalRepositoryPath));
					params.add(Parameter.makeStringParam("inputFieldNameForId", input_field_name_id));					
					params.add(Parameter.makeStringParam("inputFieldNameForText", input_field_name_text));
					params.add(Parameter.makeStringParam("inputFieldNameForLanguage", input_field_name_language));
					params.add(Parameter.makeBoolParam("saveResultInRepository",bSaveResultInRepository));
					params.add(Parameter.makeStringParam("serializedIndexOutputDir", serializedIndexesOutputDir));
					params.add(Parameter.makeIntParam("nbOccsThreshold", nbOccsThreshold));
					
					// With debug logging on, the full parameter list handed to the extraction
					// component is printed.
					parameters = new Parameters(params);
					if (log.isEnabled(Level.DEBUG)) {
						log.debug(parameters);
					}
				}
			}}), new DataConnections().connect("0", "application"), null);
		}

		/**
		 * The reduce side gets the repository path, the languages, the spssml and type locations,
		 * the compilation mode and the session, but no field names or paragraph options.
		 */
		public ExecutionStream getReduceStream() {
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				//the read.component.id=computesum
				{
					this.componentId = "computesum";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					
					
					params.add(Parameter.makeStringParam("HdfsRepositoryPath", hdfsRepositoryPath));   // final temporary repo path
					params.add(Parameter.makeStringParam("languages", talanguages));  //for AQL compilation
					
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation", groupingInputSpssmlResolvedHdfsPath));
					params.add(Parameter.makeStringParam("typeBaseLocation", typeBaseResolvedHdfsPath));
					params.add(Parameter.makeStringParam("typeUserLocation", typeUserResolvedHdfsPath));
					
					params.add(Parameter.makeStringParam("taAqlCompil", taCompilMode.toString()));  
					params.add(Parameter.makeStringParam("sessionName", sessionUUID.toString()));
					
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);
				
		}

		/**
		 * The word-normalizer pair receives only the languages, the template language and the
		 * spssml location.
		 */
		public ExecutionStream getWordNormalizerMapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					
					this.componentId = "computeWordNormalizerMapperRecords";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();	
					
					params.add(Parameter.makeStringParam("languages", talanguages));  //for AQL compilation
					params.add(Parameter.makeStringParam("template_language", template_language));
					
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation", groupingInputSpssmlResolvedHdfsPath));
					
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);		
		}

		public ExecutionStream getWordNormalizerReducerStream() {
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					
					this.componentId = "computeWordNormalizerReducerRecords";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();	
								
					params.add(Parameter.makeStringParam("languages", talanguages));  //for AQL compilation
					params.add(Parameter.makeStringParam("template_language", template_language));
					
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation", groupingInputSpssmlResolvedHdfsPath));
					
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);		
		}

		/**
		 * Of the grouping steps, only the grouping mapper gets buildLinksInclusion, the bundle
		 * location and the type files.
		 */
		public ExecutionStream getGroupingMapStream() {

			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					this.componentId = "computegroupingkey";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					
					
					params.add(Parameter.makeStringParam("tadsReadyZipHdfsLocation", tadsReadyZipHdfsPath));
					params.add(Parameter.makeStringParam("languages", talanguages));  //for AQL compilation
					params.add(Parameter.makeStringParam("template_language", template_language));
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation", groupingInputSpssmlResolvedHdfsPath));
					
					params.add(Parameter.makeStringParam("typeBaseLocation", typeBaseResolvedHdfsPath));
					params.add(Parameter.makeStringParam("typeUserLocation", typeUserResolvedHdfsPath));
					
					params.add(Parameter.makeBoolParam("buildLinksInclusion", buildLinksInclusion));
					
					params.add(Parameter.makeStringParam("taAqlCompil", taCompilMode.toString()));
					params.add(Parameter.makeStringParam("sessionName", sessionUUID.toString()));
					
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);


		}


		/**
		 * The grouping reducer gets the person grouping option resolved from the spssml
		 * PersonGrouping setting.
		 */
		public ExecutionStream getGroupingReduceStream() {

			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					this.componentId = "computelead";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					
					
					params.add(Parameter.makeStringParam("template_language", template_language));
					params.add(Parameter.makeBoolParam("doFullPartialGroupingOnPerson", bDoFullPartialGroupingOnPerson));
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation", groupingInputSpssmlResolvedHdfsPath));
					
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);


		}

		/**
		 * Grouping steps 2 and 3 use module id "ta" instead of "tadirector" and receive only the
		 * language list.
		 */
		public ExecutionStream getGroupingStep2MapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
						
					this.componentId = "computeGroupingStep2MapperRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();	
							
					params.add(Parameter.makeStringParam("languages", talanguages));  //for AQL compilation
					
					
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);		
		}

		public ExecutionStream getGroupingStep2ReduceStream() {
		return new ExecutionStream(new Components(new StreamComponent[] {
				new StreamComponent() {
			{
				
				this.componentId = "computeGroupingStep2ReducerRecords";
				this.moduleId = "ta";
				this.id = "0";
				final List<Parameter> params = new ArrayList<Parameter>();	
				params.add(Parameter.makeStringParam("languages", talanguages));  //for AQL compilation
				
				parameters = new Parameters(params);
			}
		}}), new DataConnections().connect("0", "application"), null);
		}
		
		public ExecutionStream getGroupingStep3MapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
						
					this.componentId = "computeGroupingStep3MapperRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();	
		
					params.add(Parameter.makeStringParam("languages", talanguages));  //for AQL compilation
					
					
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);	
		}

		public ExecutionStream getGroupingStep3ReduceStream() {
		return new ExecutionStream(new Components(new StreamComponent[] {
				new StreamComponent() {
			{
				
				this.componentId = "computeGroupingStep3ReducerRecords";
				this.moduleId = "ta";
				this.id = "0";
				final List<Parameter> params = new ArrayList<Parameter>();
					
		
				params.add(Parameter.makeStringParam("languages", talanguages));  //for AQL compilation
				
				
				parameters = new Parameters(params);
			}
		}}), new DataConnections().connect("0", "application"), null);
		}	

		/**
		 * Name reported for this plan through NamedExecutionPlan.
		 */
		public String getName() {
			return "TextAnalyticsJob";
		}
	}
	
	// update index
	public class SecondPlan implements TaskParallelPlan,SharedResourcesPlan {

		/**
		 * Index-update mapper. Inside this inner class, the parameters assignment overwrites the
		 * director's field with this list before handing it to the component builder, so the init
		 * parameters are no longer held there afterwards.
		 */
		public ExecutionStream getMapStream() {

			final List<Parameter> params = new ArrayList<Parameter>();

			params.add(Parameter.makeStringParam("template_language", template_language));
			params.add(Parameter.makeStringParam("groupingInputSpssmlLocation", groupingInputSpssmlResolvedHdfsPath));
			
			params.add(Parameter.makeStringParam("serializedIndexOutputDir", serializedIndexesOutputDir));
			
			params.add(Parameter.makeStringParam("HdfsRepositoryPath", hdfsRepositoryPath));
			params.add(Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH, localFinalRepositoryPath));

			params.add(Parameter.makeStringParam("outputFormat", outputFormat));

			parameters = new Parameters(params);


			if (log.isEnabled(Level.INFO)) {
				log.info("TADirector: provide serialized index output dir to updateIndex mapper :" + serializedIndexesOutputDir);
			}

			return new ExecutionStream.Builder()
					.setComponents(new Components(new StreamComponent[] {
							new StreamComponent.Builder()
							.setId("Iddm1")
							.setModuleId("tadirector")
							.setComponentId("updateindex")
							.setParameters(parameters)								
							.build()}))
							.setDataConnections(new DataConnections(new Connections()
							.connect("Iddm1", "application")))						
							.build();

		}


		/**
		 * The merge reducer needs only the repository path. finalizeRepository1pass later merges
		 * the folders found under <repository>/updateIndex-reducer.
		 */
		public ExecutionStream getReduceStream() {

			final List<Parameter> params = new ArrayList<Parameter>();


			params.add(Parameter.makeStringParam("HdfsRepositoryPath", hdfsRepositoryPath));
			parameters = new Parameters(params);

			return new ExecutionStream.Builder()
					.setComponents(new Components(new StreamComponent[] {
							new StreamComponent.Builder()
							.setId("TA_mergeIndex")
							.setModuleId("tadirector")
							.setComponentId("mergeindex")
							.setParameters(parameters)
							.build()}))
							.setDataConnections(new DataConnections(new Connections()
							.connect("TA_mergeIndex", "application")))
							.build();

		}



		/**
		 * Splits the sorted serialized index files into instruction streams, each a UTF-8 string
		 * of ';'-joined paths. For example, 9 files give a group size of 2 and five instructions,
		 * the last padded with one empty entry. 3 files give size 1 and three instructions, and no
		 * files give one instruction holding a single empty entry.
		 */
		public Tuple2<String, Collection<InputStream>> getMapperInstructions() {

			List<InputStream> streams = new ArrayList<InputStream>();

			int nbIndexesPerInstruction = 1;

			List<Path> lpathes = getSerializedIndexesPathes(serializedIndexesOutputDir);

			// Integer division: 4 to 7 files give 1 per instruction and 8 files give 2. Fewer than
			// 4 files give 0, which is raised to 1 below.
			nbIndexesPerInstruction =(lpathes.size()/4);
			if (nbIndexesPerInstruction == 0) { nbIndexesPerInstruction = 1;}

			if (log.isEnabled(Level.INFO)) {
				log.info("TADirector: dispatche " + lpathes.size() +" indexes");
			}


			int nbIndexes = lpathes.size();



			for (int i = 0 ; i < nbIndexes; ) {

				int j =0;
				String spathes = "";

				// The outer index i advances only inside this loop, so every file lands in exactly
				// one instruction.
				for (j= 0 ; (j < nbIndexesPerInstruction) && (i < nbIndexes); i++,j++) {

					final Path path = lpathes.get(i);

					if (!spathes.isEmpty()) { spathes += ";"; }

					spathes += path.asString();
				} 
				// if there is no other index path, pad the instruction with empty index entries
				if (i == nbIndexes) {
					for (; j < nbIndexesPerInstruction; j++) {
						if (!spathes.isEmpty()) { spathes += ";"; }
						spathes += IndexName.INDEX_EMPTY______ +  "-taskId_XXXXX_xxxxxxxx";
					}
				}
				final InputStream is = buildCustomInputStream(spathes);
				streams.add(is);

			}
			// With no files the loop adds nothing, so a single instruction with one empty entry is
			// still returned.
			if (streams.size() == 0) {
				String spathes = IndexName.INDEX_EMPTY______ +  "-taskId_XXXXX_xxxxxxxx";
				final InputStream is = buildCustomInputStream(spathes);
				streams.add(is);
			}


			if (log.isEnabled(Level.INFO)) {
				log.info("TADirector: UpdateIndex Mapper nb intructions = " + streams.size() + " with " + nbIndexesPerInstruction + " index(es) per instructions");
			}

			return new Tuple2("StreamsName",streams);
		}

		/**
		 * Lists the plain files in the folder, skipping subfolders, sorted by PathCompare; a null
		 * or missing folder gives an empty list. The returned entries are those from readFolder,
		 * while the directory check uses the folder joined with each entry's last part.
		 */
		private List<Path> getSerializedIndexesPathes(String serializedIndexesOutputDir) {
			final FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
			List<Path> lFiles = new ArrayList<Path>();
			if ((serializedIndexesOutputDir!= null) && (fs.exists(new Path(serializedIndexesOutputDir)))) {
				List<Path> lPaths = new ArrayList<Path>();
				lPaths = fs.readFolder(new Path(serializedIndexesOutputDir));

				for (Path path: lPaths) {
					final Path fullpath = new Path(serializedIndexesOutputDir).appendPart(path.lastPart());
					if (log.isEnabled(Level.DEBUG)) {
						log.debug("check isDir " + fullpath);
					}
					if (!fs.getMetaData(fullpath).isDir()) {
						lFiles.add(path);
					}

				}
				Collections.sort(lFiles,new PathCompare());

			}

			return lFiles;
		}


		/**
		 * Encodes the text as UTF-8 bytes and wraps them in an in-memory stream, so it holds no
		 * file handle. UTF-8 is always supported by the Java platform.
		 */
		private InputStream buildCustomInputStream(String path) {

			InputStream is = null;

			try {
				byte[] od = new String(path).getBytes("UTF-8");

				is = new ByteArrayInputStream(od);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			return is;

		}




		/**
		 * The target count is the number of serialized index files, at least 1, counted apart from
		 * the grouping in getMapperInstructions. For example, 10 files give 10 targets.
		 */
		public int getNumberOfTargets() {

			final List<Path> lpathes = getSerializedIndexesPathes(serializedIndexesOutputDir);

			int nbInstructions = lpathes.size();
			if (nbInstructions == 0) { nbInstructions = 1;}



			return nbInstructions;
		}

		/**
		 * Declares one shared resource, leadterm_mapping.zip in the repository folder, joined with
		 * the platform file separator.
		 */
		public Collection<String> getSharedResources() {
			final String leadTermMappingZipHdfsLocation = hdfsRepositoryPath + File.separator + "leadterm_mapping.zip";
			if (log.isEnabled(Level.INFO)) {
				log.info(leadTermMappingZipHdfsLocation);
			}
			return Arrays.asList(leadTermMappingZipHdfsLocation);
		}


	}



	// term links, text links and category building
	public class ThirdPlan implements CategoryBuilderPlan, NamedExecutionPlan {
		
		
		public ThirdPlan() {
			
		}
		/**
		 * minNbDocs is computed from the local repository each time a term-link stream is built,
		 * so the repository is opened once per stream.
		 */
		public ExecutionStream getMapStream() {
		
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					
					this.componentId = "computeTermLinkMapperRecords";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();						
					
					params.add(Parameter.makeIntParam("minNbDocs", getMinNbDoc()));
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);
		}
		


		public ExecutionStream getReduceStream() {
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					
					this.componentId = "computeTermLinkReducerRecords";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();						
						
					params.add(Parameter.makeStringParam("languages", talanguages));
					params.add(Parameter.makeStringParam("template_language", template_language));					
					params.add(Parameter.makeIntParam("minNbDocs", getMinNbDoc()));					
					
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);
		}
		/**
		 * The text-link streams pass an empty parameter list.
		 */
		public ExecutionStream getTextLinkLinksMapStream() {
			
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					
					this.componentId = "computeTLLinkMapperRecords";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();						
					
					
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getTextLinkLinksReduceStream() {
			
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
	
					this.componentId = "computeTLLinkReducerRecords";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();						
	
	
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);
		}

		/**
		 * The category streams get every category parameter derived in init, plus the local final
		 * repository path.
		 */
		public ExecutionStream getCategoryBuilderMapStream() {
			
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					
					this.componentId = "computeCategoriesMapperRecords";
					this.moduleId = "tadirector";
					this.id = "0";
					List<Parameter> params = TaCommonUtils.convertPropertiesToParameters(categoryParams.toProperties());	
					params.add(Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH, localFinalRepositoryPath));
					
					parameters = new Parameters(params);
					
				}
			}}), new DataConnections().connect("0", "application"), null);

		}

		public ExecutionStream getCategoryBuilderReduceStream() {
			
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					
					this.componentId = "computeCategoriesReducerRecords";
					this.moduleId = "tadirector";
					this.id = "0";
					List<Parameter> params = TaCommonUtils.convertPropertiesToParameters(categoryParams.toProperties());	
					params.add(Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH, localFinalRepositoryPath));					
					
					parameters = new Parameters(params);
				}
			}}), new DataConnections().connect("0", "application"), null);

		}

		/**
		 * Same parameters as the category streams, for the descriptor-assignment pair.
		 */
		public ExecutionStream getAssignMPDescriptorToTopTermMapStream() {
			
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					
					this.componentId = "assignMPDescriptorMapperRecords";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = TaCommonUtils.convertPropertiesToParameters(categoryParams.toProperties());	
					params.add(Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH, localFinalRepositoryPath));
					parameters = new Parameters(params);					
				}
			}}), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getAssignMPDescriptorToTopTermReduceStream() {
			
			return new ExecutionStream(new Components(new StreamComponent[] {
					new StreamComponent() {
				{
					
					this.componentId = "assignMPDescriptorReducerRecords";
					this.moduleId = "tadirector";
					this.id = "0";
					final List<Parameter> params = TaCommonUtils.convertPropertiesToParameters(categoryParams.toProperties());	
					params.add(Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH, localFinalRepositoryPath));
					parameters = new Parameters(params);					
				}
			}}), new DataConnections().connect("0", "application"), null);
		}

		public String getName() {
			
			return "CategoryBuilderJob";
		}
	}
	
	
	// sort cooc links
	public class FourthPlan implements SortExecutionPlan, IterationDataPointer {
		

		public FourthPlan () {
						
		}

		

	
		/**
		 * @see IterationDataPointer#readDataFromInputs()
		 */
		public Source[] readDataFromInputs() {
			// Points the sort at the data of the iteration whose postAnalyze prepared the links: 2
			// with do1pass, 1 with 2-pass extraction and 0 without extraction. These match the
			// iteration at which getExecutionPlan returns ThirdPlan.
			return new Source[] { new IterationSource() {

				public int get() {
					if (bPerformExtraction) {
						return xtrSolution == TAProperties.ExtractionSolution.do1pass ? 2 : 1; // Skip first and second job!! (the first job only, in 2 pass)
					} else {
					 	return  0; // Start from beginning
					}
				}
				
			}};
		}

		/**
		 * No secondary ordering is requested.
		 */
		public Set<Tuple2<String, Direction>> getSecondarySortingFields() {

			return null;
		}

		/**
		 * Links are ordered by the similarity field, highest first. The LinkedHashSet keeps field
		 * order if more fields are added.
		 */
		public Set<Tuple2<String, Direction>> getSortingFields() {
			final LinkedHashSet<Tuple2<String, Direction>> sortFields = new LinkedHashSet<>();
			sortFields.add(new Tuple2<>("similarity", Direction.DESC));	
		
			return sortFields;
		}

		/**
		 * No map or reduce stream: this plan supplies only the sort fields and the input pointer.
		 */
		public ExecutionStream getMapStream() {

			return null;
		}

		public ExecutionStream getReduceStream() {
			
			return null;
		}
		
	}

	/**
	 * @see IterativeExecutionDirector#postAnalyze(DirectorExecutionResults)
	 */
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults previousResults) {
		// Handles the result of the plan that just ran, using the same iteration cases as
		// getExecutionPlan. Branches that only update local files leave results null.
		DirectorExecutionResults results = null;
		try {
			// Iteration 0 follows FirstPlan. With do1pass only the SecondPlan timer starts; with
			// 2-pass the serialized indexes are merged now and the final output produced. Without
			// extraction, iteration 0 follows ThirdPlan, so cooc links are either prepared for
			// sorting or only a log line remains.
			if (iteration == 0) {
				// first call
				if (bPerformExtraction) {
					// first pass
					if (xtrSolution == TAProperties.ExtractionSolution.do1pass) {
						// placeholder for the second pass later 
						secondPlanTime = new Date();
					} else
					{
						// first pass post Analyze
						results = postAnalyseFinalizeRepository2pass(previousResults);
						
						// Status is gathered after the merge because it reads the merged local
						// repository.
						extractionStatus();
						results = postAnalyseProduceFinalResult(results);
					}
				} else if (buildCoocLinks) {
					
					results = postAnalysePrepareSortCoocLinks(previousResults);
					
					linksStatus();
				} else {					
					postAnalyseBuildCategoriesOnly();
				}
			} else if (iteration == 1) { 
				if (bPerformExtraction) {					
					if (xtrSolution == TAProperties.ExtractionSolution.do1pass) {
						summary.add("Update Index MR Job completed in " + TimeUtil.getElapsedTime(secondPlanTime));
						if (log.isEnabled(Level.INFO)) {
							log.info(summary.get(summary.size() - 1));
						}
						// Iteration 1 with do1pass follows SecondPlan: merge the reducer outputs,
						// report, then produce the output.
						results = postAnalyseFinalizeRepository1pass(previousResults);
						extractionStatus();						
						results = postAnalyseProduceFinalResult(results);
						
					} else {
						
						// links extraction result
						results = postAnalysePrepareSortCoocLinks(previousResults);
						linksStatus();
					}
				} else {
					// sorted cooc links result
					final Iterator<Result> itCoocResult = previousResults.iterator();
					// Without extraction, iteration 1 follows FourthPlan, so its sorted links go
					// into the link index.
					updateLuceneWithTermLinkMRJobResult(itCoocResult,localFinalRepositoryPath);	
				}
				
				
			} else if (iteration == 2 && xtrSolution == TAProperties.ExtractionSolution.do1pass) {
					// With do1pass, iteration 2 follows ThirdPlan, so links are prepared for
					// sorting.
					results = postAnalysePrepareSortCoocLinks(previousResults);
					linksStatus();
			} else if (iteration==3 || iteration == 2) {
				// sorted cooc links result (at iteration 2 in 2 pass)
				final Iterator<Result> itCoocResult = previousResults.iterator();
				updateLuceneWithTermLinkMRJobResult(itCoocResult,localFinalRepositoryPath);	
			}
		} catch (StorageException e1) {
			throw new RuntimeException(e1);
		}
		finally {
			// The counter advances even when a step throws, so after a failure the next
			// getExecutionPlan call sees the following iteration.
			iteration ++;
		}
		return results;
	}

	/**
	 * Opens a reader on the local repository and appends counts to the summary. Lead-term counts
	 * and matches appear only when results are saved in the repository. The average is skipped
	 * when there are no lead terms, which avoids a division by zero.
	 */
	private void extractionStatus() throws StorageException {
		summary.add("Overall time is " + TimeUtil.getElapsedTime(overallTime) );
		if (log.isEnabled(Level.INFO)) {
			log.info(summary.get(summary.size() - 1));
		}
		
		final ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(localFinalRepositoryPath);
		extractionReader.open();
		String repositoryStatus ="" ;
		if (bSaveResultInRepository) {
			repositoryStatus += "Repository status:\n" +extractionReader.getLeadTermNbDoc() + " docs having " + extractionReader.getNbLeadTerms() + " matched lead terms\n";
		}
		repositoryStatus += "Total of lead + forced terms is " +extractionReader.getNbLeadAndForcedTerms() + "\n";
		
		if (bSaveResultInRepository) {
			repositoryStatus += "Total of matches is " +extractionReader.getSumTotalTermFreq() + "\n";
			if (extractionReader.getNbLeadTerms() > 0) {
				repositoryStatus += "Average matches per lead terms is " + (extractionReader.getSumTotalTermFreq() / extractionReader.getNbLeadTerms()) + "\n";
			}
			repositoryStatus += "Lead/Follow mapping table created (" + extractionReader.getNbFollowTerms() + " follow terms. Ratio Lead/Total is " + ( (float)extractionReader.getLeadTermNbDoc() / extractionReader.getLeadTermNbDoc()) + extractionReader.getNbFollowTerms() + ")\n";
		
		}
		summary.add(repositoryStatus);
		extractionReader.close();
		TASummary.addSummary(summary, localFinalRepositoryPath);
		summary.clear();
	}

	/**
	 * Reports the total links and the per-key statistics of two link indexes in the local
	 * repository: the default one and tl_tl_link. Does nothing unless buildCoocLinks is on.
	 */
	private void linksStatus() throws StorageException {
		// add stats after links build
		if (this.buildCoocLinks) {
			LinkReaderLucene linkReader = new LinkReaderLucene(localFinalRepositoryPath);
			linkReader.open();
			String repositoryStatus ="" ;
			
			repositoryStatus += "Total of links is " +linkReader.getNbLinks() + "(";
			final Map<String, Integer> linkStats = linkReader.getStatistics();
			for (String key : linkStats.keySet()) {
				repositoryStatus += " " + key + ": " + linkStats.get(key);
			}
			repositoryStatus += " )\n";
			linkReader.close();
			
			// The first reader is closed before the variable is reused for the named tl_tl_link
			// index.
			linkReader = new LinkReaderLucene(localFinalRepositoryPath, "tl_tl_link");
			linkReader.open();										
			repositoryStatus += "Total of TextLink links is " +linkReader.getNbLinks() + "(";
			final Map<String, Integer> tllinkStats = linkReader.getStatistics();
			for (String key : tllinkStats.keySet()) {
				repositoryStatus += " " + key + ": " + tllinkStats.get(key);
			}
			repositoryStatus += " )\n";			
			
			summary.add(repositoryStatus);
			
			
			linkReader.close();
			TASummary.addSummary(summary, localFinalRepositoryPath);
			summary.clear();
		}
	}

	/**
	 * Reads the term document count from the local repository and maps it through
	 * TAProperties.calculateMinNbDoc. Storage failures become RuntimeException, and the int result
	 * widens to long.
	 */
	private long getMinNbDoc() {
		final int minNbDocs;
		try {
			final ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(localFinalRepositoryPath);
			extractionReader.open();
			int termNbDocs = extractionReader.getTermNbDoc();
			extractionReader.close();
			if (log.isEnabled(Level.INFO)) {
				log.info("calculateMinNbDocs with extractionReader.getTermNbDoc() = " +extractionReader.getTermNbDoc());
			}
			minNbDocs =  TAProperties.calculateMinNbDoc(termNbDocs);
			if (log.isEnabled(Level.INFO)) {
				log.info("calculateMinNbDocs result = " + minNbDocs);
			}
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}
		return minNbDocs;
	}

	

	/**
	 * 2-pass finalize: merges the serialized index files into the local repository, records the
	 * time, and passes the plan results through unchanged.
	 */
	private DirectorExecutionResults postAnalyseFinalizeRepository2pass(
			DirectorExecutionResults previousResults) {
		final Date date = new Date();	
		// merge all the serialized partial indexes into the local final repository
		if (log.isEnabled(Level.INFO)) {
			log.info("Perform final merge of repository from " + serializedIndexesOutputDir + " to " + localFinalRepositoryPath);
		}
		finalizeRepository2pass(serializedIndexesOutputDir, localFinalRepositoryPath);
		summary.add("Final merge of repository completed in " + TimeUtil.getElapsedTime(date));
		if (log.isEnabled(Level.INFO)) {
			log.info(summary.get(summary.size() - 1));
		}
		return previousResults;
	}

	
	/**
	 * 1-pass finalize: reads the reducer output under the repository path rather than the
	 * serialized folder, and returns the results unchanged.
	 */
	private DirectorExecutionResults postAnalyseFinalizeRepository1pass( DirectorExecutionResults previousResults ) {		

		Date date = new Date();
		if (log.isEnabled(Level.INFO)) {
			log.info("Perform final merge of repository from " + hdfsRepositoryPath + " to " + localFinalRepositoryPath);
		}
		// finalize first step repository into local final repository
		finalizeRepository1pass(hdfsRepositoryPath, localFinalRepositoryPath);
		summary.add("Final merge of repository completed in " + TimeUtil.getElapsedTime(date));
		if (log.isEnabled(Level.INFO)) {
			log.info(summary.get(summary.size() - 1));
		}
		return previousResults;
	}

	/**
	 * The first parameter shadows the field of the same name. The caller passes
	 * serializedIndexesOutputDir, so that folder is merged and then deleted. Input comes from the
	 * registered file system, and output goes through a local file system provider.
	 */
	private void finalizeRepository2pass(String hdfsRepositoryPath,
			String localFinalRepositoryPath) {

		final FileSystemProvider fs_in = ServiceRegistrar.get().getService(FileSystemProvider.class);
		final FileSystemProvider fs_out  = new LocalFileSystemProvider();
		try {
			
			
			final Path repositoryOutputDir = new Path(localFinalRepositoryPath);
			final Path leadtermOutputDir = repositoryOutputDir.appendPart("leadterm");
			fs_out.createFolder(leadtermOutputDir, true);
			// Each target index gets its own local subfolder: leadterm, type, tlalead,
			// leadtermpattern and typepattern, the same names finalizeRepository1pass uses.
			final AsHdfsLuceneDirectory hdfsLuceneDirectoryLeadTerm = new AsHdfsLuceneDirectory(leadtermOutputDir.asString(),fs_out);

			final Path typeOutputDir = repositoryOutputDir.appendPart("type");
			fs_out.createFolder(typeOutputDir, true);
			final AsHdfsLuceneDirectory hdfsLuceneDirectoryType = new AsHdfsLuceneDirectory(typeOutputDir.asString(),fs_out);
			
			
			final ExtractionWriterLucene extractionIndexMerger = new ExtractionWriterLucene();
			extractionIndexMerger.setTermDirectory(hdfsLuceneDirectoryLeadTerm);
			extractionIndexMerger.setTypeDirectory(hdfsLuceneDirectoryType);
			extractionIndexMerger.open();
			
			final TLAWriterLucene tlaIndexMerger = new TLAWriterLucene();
			final Path tlaOutputDir = repositoryOutputDir.appendPart("tlalead");
			fs_out.createFolder(tlaOutputDir, true);
			final AsHdfsLuceneDirectory hdfsLuceneDirectoryTla = new AsHdfsLuceneDirectory(tlaOutputDir.asString(),fs_out);
			
			final Path termPatternOutputDir = repositoryOutputDir.appendPart("leadtermpattern");
			fs_out.createFolder(termPatternOutputDir, true);
			final AsHdfsLuceneDirectory hdfsLuceneDirectoryTermPattern = new AsHdfsLuceneDirectory(termPatternOutputDir.asString(),fs_out);
						
			final Path typePatternOutputDir = repositoryOutputDir.appendPart("typepattern");
			fs_out.createFolder(typePatternOutputDir, true);
			final AsHdfsLuceneDirectory hdfsLuceneDirectoryTypePattern = new AsHdfsLuceneDirectory(typePatternOutputDir.asString(),fs_out);
			
			
			
			
			tlaIndexMerger.setTlaIndexDirectory(hdfsLuceneDirectoryTla);
			tlaIndexMerger.setTermPatternIndexDirectory(hdfsLuceneDirectoryTermPattern);
			tlaIndexMerger.setTypePatternIndexDirectory(hdfsLuceneDirectoryTypePattern);
			

			// Both mergers are opened before the per-file merge and closed before the input folder
			// is deleted.
			tlaIndexMerger.open();
			
			if (fs_in.exists(new Path(hdfsRepositoryPath))){
				List<Path> lHfdsRepositoryPartPaths = fs_in.readFolder(new Path(hdfsRepositoryPath));
				List <Path> lFiles = new ArrayList<Path>();
				for (Path path: lHfdsRepositoryPartPaths) {
					final Path fullpath = new Path(hdfsRepositoryPath).appendPart(path.lastPart());
					if (log.isEnabled(Level.DEBUG)) {
						log.debug("check isDir " + fullpath);
					}
					if (!fs_in.getMetaData(fullpath).isDir()) {
						lFiles.add(path);
					}

				}
				// Plain files are merged in name order; subfolders are skipped.
				Collections.sort(lFiles,new PathCompare());
				
				for (Path hfdsRepositoryPartPath : lFiles) {
					if (log.isEnabled(Level.DEBUG)) {
						log.debug("merge index " + hfdsRepositoryPartPath);
					}
					mergeIndex(extractionIndexMerger, tlaIndexMerger, fs_in, new Path(hdfsRepositoryPath).appendPart(hfdsRepositoryPartPath.asString()));
				}
				
			}

			extractionIndexMerger.close();
			tlaIndexMerger.close();
			
			// The input folder is removed only after the writers are closed, so the merged data is
			// written before its sources disappear.
			if (fs_in.exists(new Path(hdfsRepositoryPath))) {
				fs_in.delete(new Path(hdfsRepositoryPath));
			}
			
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Loads one serialized file fully into memory and dispatches it by the prefix before the first
	 * '-', so INDEX_TERM_______-taskId_... goes to mergeTermIndex. A name without '-' makes
	 * substring throw, and an unknown prefix makes valueOf throw IllegalArgumentException. Known
	 * names outside the five branches, such as the empty-index name, are read but not merged.
	 */
	private void mergeIndex(ExtractionWriterLucene extractionIndexMerger,
			TLAWriterLucene tlaIndexMerger, FileSystemProvider fs_in, Path filepath) {
		
		try {
			final FsInputStream inputStream = fs_in.readFile(filepath); 
			final byte[] bytes = IOUtils.toRawBytes(inputStream,true);
			inputStream.close();
			if (log.isEnabled(Level.INFO)) {
				log.info("MERGE " + filepath + ": "   + bytes.length);
			}

			final Path path = filepath;
			final String filename = path.lastPart();
			final IndexName indexName = IndexName.valueOf(filename.substring(0, filename.indexOf("-")));
			if (indexName.equals(IndexName.INDEX_TERM_______)) {
				extractionIndexMerger.mergeTermIndex(bytes);
			} else if (indexName.equals(IndexName.INDEX_TYPE_______)) {
				extractionIndexMerger.mergeTypeIndex(bytes);
			} else if (indexName.equals(IndexName.INDEX_TERMPATTERN)) {
				tlaIndexMerger.mergeTermPatternIndex(bytes);
			} else if (indexName.equals(IndexName.INDEX_TYPEPATTERN)) {
				tlaIndexMerger.mergeTypePatternIndex(bytes);
			} else if (indexName.equals(IndexName.INDEX_TLADETAIL__)) {
				tlaIndexMerger.mergeTlaDetailIndex(bytes);
			}
		} catch (StorageException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Merges the index parts written by the update index reducer into the final repository,
	 * then deletes the reducer output and the serialized indexes.
	 * @param hdfsRepositoryPath
	 * @param localFinalRepositoryPath
	 */
	private void finalizeRepository1pass(final String hdfsRepositoryPath,
			final String localFinalRepositoryPath ) {
		   
		final FileSystemProvider fs_in_out = ServiceRegistrar.get().getService(FileSystemProvider.class);
		try {
			// All five writers share one StorageManagerLucene rooted at the local repository. They
			// stay open across every reducer folder, so each index accumulates all the parts.
			final StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(localFinalRepositoryPath);
			
			final ExtractionIndexWriterLucene extractionLeadTermIndexMerger = new ExtractionIndexWriterLucene(storageEnv, "leadterm");
			extractionLeadTermIndexMerger.open();
			
			final ExtractionIndexWriterLucene extractionTypeIndexMerger = new ExtractionIndexWriterLucene(storageEnv, "type");
			extractionTypeIndexMerger.open();
			
			final TLADetailWriterLucene tlaIndex = new TLADetailWriterLucene(storageEnv, "tlalead");
			tlaIndex.open();
			
			final TLAIndexWriterLucene termPatternIndex = new TLAIndexWriterLucene(storageEnv, "leadtermpattern");
			termPatternIndex.open();
			
			final TLAIndexWriterLucene typePatternIndex = new TLAIndexWriterLucene(storageEnv, "typepattern");
			typePatternIndex.open();
			
			
			if (fs_in_out.exists(new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer"))){
				final List<Path> lHfdsRepositoryPartPaths = fs_in_out.readFolder(new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer"));
				// The list of output emited by the reducer
				Collections.sort(lHfdsRepositoryPartPaths,new PathCompare());
				// For each reducer folder, in name order, the leadterm, type, tlalead,
				// leadtermpattern and typepattern subfolders are each merged into the matching
				// writer.
				for (Path hfdsRepositoryPartPath : lHfdsRepositoryPartPaths) {
					// !///////////
					// merge leadterm index
					Path leadtermInputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer")
							.appendPart(hfdsRepositoryPartPath.appendPart("leadterm").asString());																
					final AsHdfsLuceneDirectory hdfsLuceneDirectoryLeadTerm = new AsHdfsLuceneDirectory(leadtermInputDir.asString(),fs_in_out);
					extractionLeadTermIndexMerger.merge(hdfsLuceneDirectoryLeadTerm);
					// !///////////
					// merge type index
					Path typeInputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer")
							.appendPart(hfdsRepositoryPartPath.appendPart("type").asString());																
					final AsHdfsLuceneDirectory hdfsLuceneDirectoryType = new AsHdfsLuceneDirectory(typeInputDir.asString(),fs_in_out);
					extractionTypeIndexMerger.merge(hdfsLuceneDirectoryType);
					// !///////////
					// merge tla index
					Path tlaIndexInputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer")
							.appendPart(hfdsRepositoryPartPath.appendPart("tlalead").asString());																
					final AsHdfsLuceneDirectory hdfsLuceneDirectoryTla = new AsHdfsLuceneDirectory(tlaIndexInputDir.asString(),fs_in_out);
					tlaIndex.merge(hdfsLuceneDirectoryTla);
					// !////////////////
					// merge termpattern index
					Path leadtermPatternIndexInputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer")
							.appendPart(hfdsRepositoryPartPath.appendPart("leadtermpattern").asString());																
					final AsHdfsLuceneDirectory hdfsLuceneDirectoryLeadtermPattern = new AsHdfsLuceneDirectory(leadtermPatternIndexInputDir.asString(),fs_in_out);
					termPatternIndex.merge(hdfsLuceneDirectoryLeadtermPattern);
					// !///////////////
					// merge typepattern index					
					Path typePatternIndexInputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer")
							.appendPart(hfdsRepositoryPartPath.appendPart("typepattern").asString());																
					final AsHdfsLuceneDirectory hdfsLuceneDirectoryTypePattern = new AsHdfsLuceneDirectory(typePatternIndexInputDir.asString(),fs_in_out);			
					typePatternIndex.merge(hdfsLuceneDirectoryTypePattern);
			
				}
				
			}
			// The writers are closed before the inputs are deleted. The serialized index folder is
			// deleted only when the reducer folder existed.
			extractionLeadTermIndexMerger.close();
			extractionTypeIndexMerger.close();
			tlaIndex.close();
			termPatternIndex.close();
			typePatternIndex.close();
			
						
			// !////////////
			// Delete reduce update index
			// !////////////
			if (fs_in_out.exists(new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer"))){
				fs_in_out.delete(new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer"));
				// delete serialized index too
				fs_in_out.delete(new Path(serializedIndexesOutputDir));
			}
			

		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Chooses the output by outputFormat, ignoring case. tlanode streams repository records
	 * through the writer component and returns the writer's result; non_interactive_model returns
	 * a one-container result holding the built model; anything else returns the input results.
	 */
	private DirectorExecutionResults postAnalyseProduceFinalResult(
			DirectorExecutionResults previousResults) {
		
		if (log.isEnabled(Level.INFO)) {
			log.info("TADirector Post analyze using repository: " + localFinalRepositoryPath);
		}
		
		if (outputFormat.equalsIgnoreCase("tlanode")) {
			
			final Date date = new Date();
			if (log.isEnabled(Level.INFO)) {
				log.info("Preparing output for TLA Node...");
			}
			
			// The channel reads the local repository and names its fields from output_field_names
			// split on commas, which gives 15 fields with the default.
			final RecordChannel rc = new TlaNodeRecordChannel(localFinalRepositoryPath, output_field_names.split(","));
			// Copies the writer component from setWriterInfo and gives it id "0", the id the data
			// connection binds to the application input.
			final StreamComponent write = new StreamComponent(writerInfo.writerComponent()) {
		        {
		            this.id = "0";
		        }
		    };
		    
		    final StreamExecutor af = streamExecutorService.build(new ExecutionStream.Builder()
		    		.setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>() {
		    			{
		    				mapId("0", AFUtils.toTraversableBuilder(rc));
		    			}
		    		})
		    		.setComponents(new Components(write))
		    		.setDataConnections(new DataConnections(new Connections().connect("0", "application")))
		    		.build());
		    
		    // The writer's result is requested only after execute returns.
		    af.execute();
		    
			summary.add("output preparation for TLA Node completed in " + TimeUtil.getElapsedTime(date));
			if (log.isEnabled(Level.INFO)) {
				log.info(summary.get(summary.size()-1));
			}
			
		    return new DirectorExecutionResults(writerInfo.resultFromWriter());
		}  
		else if ((outputFormat.equalsIgnoreCase("non_interactive_model"))) {
			try {
				
			
			// Builds the model from the merged local repository and the local spssml copy, writes
			// it to model.xml in the session folder, then copies that file into the output
			// container.
			final ConceptModelBuilder builder = new ConceptModelBuilder(localFinalRepositoryPath);
			
			// This local shadows the parameters field; it is the spssml file stream given to the
			// builder.
			final InputStream parameters = new FileInputStream(localInputSpssmlPath);
			
			final OutputStream modelOutputStream = new BufferedOutputStream(new FileOutputStream(localModelAbsolutePath)); 
			builder.build(parameters, modelOutputStream);
			
			modelOutputStream.close();
			
			final FileInputStream modelInputStream = new FileInputStream(localModelAbsolutePath);
			final ReadableContainer readableContainer = writeSPSSMLIntoContainer(modelInputStream, outputContainerName);
			
			// Container-typed result whose container channel yields the model container once; the
			// stream and record views return null.
			Result spssmlModelContainerResult = new DirectorExecutionResults.Result("spssmlOutputContainer"){
				{
					this.resultType = ResultType.CONTAINER;
				}
				@Override
				public void close() throws IOException {					
				}

				public InputStream asInputStream() {
					return null;
				}

				public ContainerChannel asContainerChannel() {
						
					final ContainerChannel temp = new ContainerChannel() {

						public String getName() {
							return outputContainerName;
						}

						@Override
						public ContainerIterator getContainerIterator() {
							// Single-element iterator: hasNext is true until next has been called
							// once, and progress is reported as 0.
							final ContainerIterator tempContainerIt = new ContainerIterator() {
								boolean done = false;
								@Override
								public boolean hasNext() {
									return !done;
								}

								@Override
								public ReadableContainer next() {
									done = true;
									return readableContainer;
								}

								public float getProgress() {
									return 0;
								}

							};
							
							return tempContainerIt;
						}
						
					};
								
					return temp;
				}

				@Override
				public RecordChannel asRecordChannel() {
					return null;
				}
				
				
			};
				
				return new DirectorExecutionResults(spssmlModelContainerResult);
			} catch ( CategoryBuilderException e) {
				throw new RuntimeException(e);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (StorageException e) {
				throw new RuntimeException(e);
			}
		} else {
		return previousResults;
		}
	}


	/**
	 * Streams link records from the local repository through the writer component in a stream
	 * named PreSortLink, and returns the writer's result as this iteration's result.
	 */
	private DirectorExecutionResults postAnalysePrepareSortCoocLinks(
			DirectorExecutionResults previousResults) {
		
		if (log.isEnabled(Level.INFO)) {
			log.info("Preparing input data for Sort Cooc Links MR job ...");
		}
		
		final Date date = new Date();
		
        final RecordChannel rc = new PreSortLinkRecordChannel(localFinalRepositoryPath);
        final StreamComponent write = new StreamComponent(writerInfo.writerComponent()) {
            {
                this.id = "0";
            }
        };
        
        final StreamExecutor af = streamExecutorService.build(new ExecutionStream.Builder()
        		.setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>() {
        			{
        				mapId("0", AFUtils.toTraversableBuilder(rc));
        			}
        		})
        		.setComponents(new Components(write))
        		.setDataConnections(new DataConnections(new Connections().connect("0", "application")))
        		.setName("PreSortLink")
        		.build());
        
        af.execute();
        
        
		summary.add("Data preparation for Sort Cooc Links MR job completed in " + TimeUtil.getElapsedTime(date));
		if (log.isEnabled(Level.INFO)) {
			log.info(summary.get(summary.size()-1));
		}
		
	    return new DirectorExecutionResults(writerInfo.resultFromWriter());

	}

	/**
	 * Only logs: without extraction or cooc links, ThirdPlan's category streams have run and
	 * nothing is left to collect here.
	 */
	private void postAnalyseBuildCategoriesOnly() {
		if (log.isEnabled(Level.INFO)) {
			log.info("Finalize Category Bulding");
		}
	}
	

	/**
	 * Writes the stream as entry MAIN into a new container named containerName, with a name
	 * metadata pair, using the context stored by init. The input stream is closed here. On
	 * IOException the container is closed in finally, unless it was already closed.
	 */
	private ReadableContainer writeSPSSMLIntoContainer(InputStream inputSpssml, String containerName) {
		final WritableContainer outContainer = context.getContainerService().buildContainer(containerName, new MetaData(new Tuple2<String, String>("name", containerName)));
		boolean isClose = false;
		
		try {
			outContainer.open();
			
			final ContainerEntry dataModelEntry = new ContainerEntry("MAIN");
			final OutputStream dataModelOutputStream = new BufferedOutputStream(outContainer.createEntry(dataModelEntry));
			IOUtils.copyStream(inputSpssml, dataModelOutputStream, Config.getInt("read.buffer.size", 1024), true);
			inputSpssml.close();
			dataModelOutputStream.close();
			
			outContainer.close();
			isClose = true;
			// A readable view's input stream is opened and closed once before a fresh readable
			// view is returned.
			final ReadableContainer readableContainer = outContainer.asReadableContainer();
			final InputStream containerInputStream = readableContainer.asInputStream();
		
			containerInputStream.close();
			
			return outContainer.asReadableContainer();
		}
		catch(IOException ioEx) {
			if (log.isEnabled(Level.ERROR)) {
				if (log.isEnabled(Level.ERROR)) { log.error(ioEx); }
			}
			throw new RuntimeException(ioEx);
		}
		finally {
			if(!isClose) {
				IOUtils.close(outContainer);
			}

		}
	}
	
	/**
	 * Writes every record of the first result as a HAS_COOC link into the sorted_cooc_link index.
	 * Fields 1 and 2 are strings, 3 and 4 are ints narrowed from their IntVal values, and 5 and 6
	 * are strings; field 0 is not read. Further results are ignored, and with no result the index
	 * is only opened and closed.
	 */
	private void updateLuceneWithTermLinkMRJobResult(
			Iterator<Result> itCoocResult, String localFinalRepositoryPath ) throws StorageException {
		
	
		final LinkWriterLucene linkWriterLucene = new LinkWriterLucene(localFinalRepositoryPath , "sorted_cooc_link"); 
		linkWriterLucene.open();

		// links extraction result
		if (itCoocResult.hasNext()) {
			final Result coocResult = itCoocResult.next();
			if (log.isEnabled(Level.INFO)) {
				log.info("Save Sorted Cooc Links" + coocResult.toString());
			} 
			final RecordChannel rc_grp = coocResult.asRecordChannel();
			final RecordIterator rec = rc_grp.getRecordIterator();
			Record r = null;
			if (log.isEnabled(Level.INFO)) {
				log.info("Add Links (Cooc, Inclusion, Generalize) into lucene repository...");
			} 
			while (rec.hasNext()) { 
				r = rec.next();
				linkWriterLucene.write(
						((StringVal)r.getField(1)).getVal()
						,((StringVal)r.getField(2)).getVal()
						,LinkType.HAS_COOC
						,(int)((IntVal)r.getField(3)).getVal()
						,(int)((IntVal)r.getField(4)).getVal()
						,((StringVal)r.getField(5)).getVal()
						,((StringVal)r.getField(6)).getVal()
					); 
			}
			// A close failure becomes a StorageException, which postAnalyze wraps in
			// RuntimeException.
			try {
				coocResult.close();
			} catch (IOException e) {
				throw new StorageException(e);
			}
			if (log.isEnabled(Level.INFO)) {
				log.info("Add Links (Cooc, Inclusion, Generalize) into lucene repository completed");
			} 
		}
		linkWriterLucene.close();
	} 
	
}
