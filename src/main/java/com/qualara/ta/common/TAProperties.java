/*
 * Gathers the string keys, fixed values, tuning numbers and local paths shared across the
 * text-analysis code, plus two helpers that turn settings into decisions. Most members are
 * compile-time string constants, which Java copies into each class that reads them, so editing one
 * means rebuilding those classes. The local path fields are computed when the class is first
 * initialized, by asking the ServiceRegistrar for the PathService, so that service must be
 * registered before anything touches this class. Many tuning fields are public, static and not
 * final, so all code in the JVM shares one copy, and a runtime change is seen everywhere.
 */
package com.qualara.ta.common;

import com.qualara.ae.pathservice.PathService;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TAProperties {

	public static final String TA_TADS_PREFIX = "tads";
	public static final String TA_TADS_ZIP_FILENAME = "tads.zip";
	public static final String TA_TADS_READY_ZIP_FILENAME = "tads_ready.zip";
	
	/**
	 * The values here are short identifiers rather than paths, and the same is true of the other
	 * key constants in this class.
	 */
	public static final String TA_SPSSML_CONTAINER_HDFS_LOCATION = "spssmlContainerLocation"; 
	public static final String TA_TADS_CONTAINER_HDFS_LOCATION = "tadsContainerLocation"; 
	public static final String TA_TADS_NOT_READY_ZIP_HDFS_LOCATION = "tadsNotReadyZipHdfsLocation"; 
	public static final String TA_TADS_READY_ZIP_HDFS_LOCATION = "tadsReadyZipHdfsLocation"; 
	
	public static final String TA_DICTIONARIES_DIR 			= "dictionaries";
	public static final String TA_HDFS_REPOSITORY_PATH   	= "HdfsRepositoryPath";
	public static final String TA_LANGUAGE 		 		 	= "language";
	public static final String TA_LANGUAGES 	 		 	= "languages";
	public static final String TA_TEMPLATE_LANGUAGE 		= "template_language";
	public static final String TA_LOCAL_FINAL_REPOSITORY_PATH = "LocalFinalRepositoryPath";
	
	public static final String TA_COMPIL_AND_LOAD_GRAPH_ONLY = "compilAndloadGraphOnly";
	public static final String TA_MODE                   	 = "mode";
	public static final String TA_MODE_CONCEPT           	 = "concept";
	public static final String TA_MODE_TLA               	 = "tla";
	public static final String TA_STRUCTUREDTEXT_MODE	 	 = "StructuredTextMode";
	public static final String TA_EXTRACTION_SOLUTION    	 = "extractionSolution";
	/**
	 * These are the accepted values for the extractionSolution setting, and getExtractionSolution
	 * compares them without regard to case. "2pass" is never tested there; it reaches do2pass
	 * through the final fallback.
	 */
	public static final String TA_EXTRACTION_SOLUTION_AUTO   = "auto";
	public static final String TA_EXTRACTION_SOLUTION_1PASS  = "1pass";
	public static final String TA_EXTRACTION_SOLUTION_2PASS  = "2pass";
	/**
	 * There are only two outcomes; getExtractionSolution maps the string choices and the forcing
	 * conditions onto these constants.
	 */
	public enum ExtractionSolution { do1pass, do2pass }
	// A single pass is only possible in concept mode, without frequency threshold and outside structured text mode.
	public static ExtractionSolution getExtractionSolution(String sDesiredXtrSolution, boolean isTLA, int freqThreshold, boolean bStructuredTextmode) {
		// The forcing conditions are checked first, so they override whatever was requested. For
		// example, isTLA false, freqThreshold 2, structured mode off and "1pass" still gives
		// do2pass, while a threshold of 0 or 1 lets the desired value decide.
		if (isTLA || freqThreshold > 1 || bStructuredTextmode)
			return ExtractionSolution.do2pass ;
		// "auto" resolves to a single pass once the forcing cases are ruled out, and "AUTO"
		// matches too. From this line on, sDesiredXtrSolution must be non-null, because
		// equalsIgnoreCase is called on it.
		if (sDesiredXtrSolution.equalsIgnoreCase(TA_EXTRACTION_SOLUTION_AUTO))
			return ExtractionSolution.do1pass ;
		if (sDesiredXtrSolution.equalsIgnoreCase(TA_EXTRACTION_SOLUTION_1PASS))
			return ExtractionSolution.do1pass ;
		// Any value other than "auto" or "1pass", including "2pass" and unknown strings, ends
		// here.
		return ExtractionSolution.do2pass ;
	}
	public static final String TA_EXTRACTION_SOLUTION_CURRENTPASS    = "extractionSolutionCurrentPass";
	public static final String TA_RESET_INDEXING         	 = "resetIndexing";
	public static final String TA_AQL_TYPING_ENABLED    	 = "typing_enabled";
	public static final String TA_NBOCCS_THRESHOLD       	 = "nbOccsThreshold";
	public static final String TA_PARAGRAPH_MODE         	 = "paragraphMode";
	public static final String TA_MIN_CHAR_IN_PARAGRAPH     = "minCharInParagraph";
	public static final String TA_MAX_CHAR_IN_PARAGRAPH     = "maxCharInParagraph";
	public static final String TA_DO_FULL_PARTIAL_GROUPING_ON_PERSON = "doFullPartialGroupingOnPerson";
	public static final String TA_DEBUG_MODE        		 = "debugMode";
	public static final String TA_SAVE_RESULT_IN_REPOSITORY  = "saveResultInRepository";
	public static final String TA_REPOSITORY_NAME            = "repositoryName";
	public static final String TA_SERIALIZED_INDEXES_OUTPUTDIR = "serializedIndexOutputDir";
	public static final String TA_AQL_COMPIL                 = "taAqlCompil";
	public static final String TA_PROJECTNAME                = "projectName";
	public static final String TA_SESSIONNAME                = "sessionName";
	public static final String TA_DATASOURCENAME             = "dataSourceName";
	public static final String TA_DATACACHENAME              = "dataCacheName";

	public static final String TA_IS_CONTAINER  			            = "isContainer";
	public static final String TA_GROUPING_INPUTSPSSML_LOCATION   = "groupingInputSpssmlLocation";
	
	public static final String TA_TYPEBASE_LOCATION      	 = "typeBaseLocation";
	public static final String TA_TYPEUSER_LOCATION      	 = "typeUserLocation";

	public static final String TA_OUTPUT_FORMAT                         = "outputFormat";
	public static final String TA_OUTPUT_FORMAT_TLANODE                 = "tlanode";
	public static final String TA_OUTPUT_FORMAT_NON_INTERACTIVE_MODEL   = "non_interactive_model";
	public static final String TA_OUTPUT_FORMAT_NONE                    = "none";
	
	public static final String TA_SPSSML_MODEL_OUTPUTCONTAINER_PATH = "spssmlModelOutputContainerPath";
	public static final String TA_SPSSML_MODEL_OUTPUTCONTAINER_NAME = "spssmlModelOutputContainerName";
	
	public static final String TA_SPSS_TEXT_EXTRACTOR 	    	= "spssTextExtractor";
	public static final String TA_SPSS_CONCEPT_TYPING_APPLIER = "spssConceptTypingApplier";
	public static final String TA_SPSS_TEXT_TERMNORMALIZER  	= "spssTextTermNormalizer";
	public static final String TA_SPSS_TEXT_SYNORULE_MANAGER  = "spssTextSynoRulesManager";
	public static final String TA_SPSS_TEXT_NONLING_NORMALIZER  = "spssTextNonLingNormalizer";
	public static final String TA_SPSS_TEXT_DICTIONARY 	  	= "spssTextDictionary";
	public static final String TA_SPSS_TEXT_CATEGORYPARAMS 	= "spssTextCategoryParams";
	public static final String TA_WORD_NORMALIZER_PARAMS  	= "spssTextWordNormalizerParams";
	
	public static final String TA_INPUT_FIELD_NAME_ID 		  	= "inputFieldNameForId";
	public static final String TA_INPUT_FIELD_NAME_TEXT 		  	= "inputFieldNameForText";
	public static final String TA_INPUT_FIELD_NAME_LANGUAGE 		  	= "inputFieldNameForLanguage";
	
	public static final String TA_TLANODE_OUTPUT_FIELD_NAMES 	= "outputTlaNodeFieldNames";
	/**
	 * The literal concatenation is folded at compile time into a single comma-separated list of 15
	 * names: six Concept/Type pairs followed by Rule Name, Doc ID and Matched Text. Some of these
	 * names contain spaces.
	 */
	public static final String TA_TLANODE_OUTPUT_FIELD_NAMES_DEFAULT = "Concept1,Type1,Concept2,Type2," +
																	   "Concept3,Type3,Concept4,Type4,Concept5,Type5,Concept6,Type6," +
																	   "Rule Name,Doc ID,Matched Text";
	
	public static final String TA_NTTDATA_WORK_DIR           		 = "nttDataWorkDir";
	
	public static final String NORMALIZED_NONLING_MAPPER_SHARED_DATA_PATH = "NORMALIZED_NONLING_MAPPER_SHARED_DATA_PATH";
	public static final String NORMALIZED_NONLING_MAPPER_SHARED_DATAMODEL_PATH = "NORMALIZED_NONLING_MAPPER_SHARED_DATAMODEL_PATH";
	public static final String COMPONENTLINK_MAPPER_SHARED_DATA_PATH = "COMPONENTLINK_MAPPER_SHARED_DATA_PATH";
	public static final String COMPONENTLINK_MAPPER_SHARED_DATAMODEL_PATH = "COMPONENTLINK_MAPPER_SHARED_DATAMODEL_PATH";
	
	/**
	 * This is not a compile-time constant, so it is evaluated once during class initialization. It
	 * must stay above the fields at 108 to 111, because static fields are initialized in textual
	 * order and those fields read this one.
	 */
	public final static Path AS_LOCAL_TEMP_PATH = ((PathService) ServiceRegistrar.get().getService(PathService.class)).getAnalyticFrameworkTempPath();
	/**
	 * String concatenation takes the Path's toString form. If that form is T, this field is
	 * T/taEnvir.
	 */
	public final static String LOCAL_FS_TA_ENVIR_ROOT_DIR 	  	= AS_LOCAL_TEMP_PATH + "/taEnvir";
	
    /**
     * This path and the next one build on the taEnvir root, giving T/taEnvir/tmp and
     * T/taEnvir/repositories.
     */
    public final static String LOCAL_FS_TEMP_DIR 	  	= LOCAL_FS_TA_ENVIR_ROOT_DIR + "/tmp" ;
	public final static String LOCAL_FINAL_REPOSITORY_PATH    = LOCAL_FS_TA_ENVIR_ROOT_DIR + "/repositories";
	
   /**
    * The value 2,000,000,000 is stored as a long, although it is still below the int maximum of
    * 2,147,483,647.
    */
   public final static long MAX_ELEM_IN_INDEX = 2000000000L;
   public final static long MAX_ELEM_IN_LEADTERM_MAPPING = 100000L; // a more conservative value than MAX_ELEM_IN_INDEX.
   public final static int CACHE_WORDS_MAX_SIZE = 500000;
   public final static float COOC_SIMILARITY_THRESHOLD = 2.0f;
   public final static int GLOBAL_WORD_LIST_WORD_LENGTH_THRESHOLD = 20;

   /**
    * Because this is a compile-time false, Java may drop code guarded by it in classes that read
    * it, so flipping it means rebuilding those classes.
    */
   public static final boolean LEADTERM_MAPPING_FOR_UPDATEINDEX_MRJOB_IN_HDFS = false;
   
    public static final String	TA_LEADTERM_MAPPING_ZIP_FILENAME = "leadterm_mapping.zip";
	public final static String SHARED_DATA_WORDNORMALIZER = "SHARED_DATA_WORDNORMALIZER";
    public final static int TA_WORDNORMALIZER_MAX_ITERATIONS = 5;
    
    /**
     * This field and the word-length bounds below are plain mutable statics. Fuzzy matching is
     * bounded here to words of 4 to 20 characters, with a length reduction of at most 6.
     */
    public static  int SPELLCORRECTOR_MIN_NBOCC = 1;
    public static int MIN_WORD_LENGTH_FOR_FUZZY = 4;
    public static int MAX_WORD_LENGTH_FOR_FUZZY = 20;
    public static int MAX_LENGTH_REDUCTION_FOR_FUZZY = 6;
    
    public static boolean MAP_USE_LEVENSTEIN = true;
    public static boolean MAP_USE_STRICT_DIACRITICS = false;
    
    public static int MIN_COMPONENT_LENGTH = 4;
    public static int MIN_NB_COMPONENTS = 2;
    public static int MAX_NB_COMPONENTS = 4;
    /**
     * Unlike its neighbours, this minimum is final and a long, so it cannot be changed at runtime.
     */
    public static final long  MIN_NBOCC_UNKNOWN = 1;
    public static int MIN_COMPONENT_NBOCC = 2;
    public static int MIN_COMPOUND_NBOCC = 2;
    public static int MIN_NBOCC = 1;
    public static boolean COMPONENTS_MUST_BE_TERMS = false;
    public static boolean COMPOUNDS_MAY_BE_DICTIONARY_WORDS = true;
    public static boolean COMPONENTS_MUST_BE_DICTIONARY_WORDS = true;
    public static boolean IGNORE_DIACRITICS = true;
    public static boolean ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS = true;
    public static boolean COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES = false;
    /**
     * The component minimum frequency, 0.0001, is 100 times the compound minimum, 0.000001.
     */
    public static float MIN_COMPONENT_FREQ = 0.0001f;
    public static float MIN_COMPOUND_FREQ = 0.000001f;
    public static boolean USE_GO_WORDS = false;
    public static final boolean USE_DERIVATION = true;
    /**
     * The derivation and inflection markers are fixed two-character suffixes, and SHOW_FLAGS is
     * likewise final.
     */
    public static final String derivationFlag = "_R";
    public static final String inflectionFlag = "_L";
    public static final boolean SHOW_FLAGS = true;
    public static int MAX_PATH_LENGTH = 6;
    
    /**
     * The HashSet on the next line copies this array when the class loads. Later writes to the
     * array's elements, which final does not prevent, are not reflected in the set. This full list
     * has 15 names, and lookups are case-sensitive, so "url" matches but "URL" does not.
     */
    public static final String[] typeNamesNonLingAllValues = {"IP", "url", "email", "PhoneNumber", "SocialSecurityNumber", "Currency", "Age", "Duration", "Digit", "Date", "Time", "Period", "Percent", "Weights-Measures", "Weights_Measures"};
    static public final Set<String> setTypeNamesNonLingAll = new HashSet<String>(Arrays.asList(typeNamesNonLingAllValues));
    /**
     * This list is the full list without Age and Duration, which leaves 13 names.
     */
    public static final String[] typeNamesNonLingValues = {"IP", "url", "email", "PhoneNumber", "SocialSecurityNumber", "Currency", "Digit", "Date", "Time", "Period", "Percent", "Weights-Measures", "Weights_Measures"};
    static public final Set<String> setTypeNamesNonLing = new HashSet<String>(Arrays.asList(typeNamesNonLingValues));
    /**
     * This list is the full list without Duration and Period, which also leaves 13 names. Both
     * spellings, Weights-Measures and Weights_Measures, appear in all three lists.
     */
    public static final String[] typeNamesNonLingToNormalizeValues = {"IP", "url", "email", "PhoneNumber", "SocialSecurityNumber", "Currency", "Age", "Digit", "Date", "Time", "Percent", "Weights-Measures", "Weights_Measures"};
    static public final Set<String> setTypeNamesNonLingToNormalize = new HashSet<String>(Arrays.asList(typeNamesNonLingToNormalizeValues));
    
	public static final String TA_SPSSML_FILE_NAME       		= "spssml.xml";
	public static final String TA_SCORING_TEXTFIELD       		= "text";
	public static final String TA_SCORING_IDFIELD            	= "id";
	
	public static final String TA_PERFORM_EXTRACTION            	= "performExtraction";
	public static final String TA_BUILD_LINKS_COOCCURENCE		= "buildLinksCooccurence";
	public static final String TA_BUILD_LINKS_INCLUSION         = "buildLinksInclusion";
	public static final String TA_BUILD_LINKS_GENERALIZE        = "buildLinksGeneralize";
	public static final String TA_BUILD_LINKS_SEMANTIC          = "buildLinksSemantic";
	public static final String TA_BUILD_LINKS_TEXTLINKS         = "buildLinksTextLinks";
	public static final String TA_BUILD_CATEGORIES              = "buildCategories";
	public static final String TA_BUILD_LINKS_MINNBDOCS         = "minNbDocs";
	public static final String TA_TOPIC_TYPENAME                = "topicTypeName";

	public static final String RECORD_ID                        = "recordId";
	
	/**
	 * calculateMinNbDoc reads this field on every call, so changing it at runtime changes the
	 * minimum for any later calculation.
	 */
	public static float MIN_DOC_SUPPORT = 0.0002f;
	
	// Minimum number of documents, derived from MIN_DOC_SUPPORT but never below 2.
	public static int calculateMinNbDoc(int nbTotalDoc) {
		// The count is converted to float and multiplied, and the cast then truncates toward zero.
		// For example, 100000 documents gives 20. With 9999 documents, the product 1.9998
		// truncates to 1, which the check below raises to 2. Totals of zero or less also end at 2.
		int minDoc = (int) (nbTotalDoc*MIN_DOC_SUPPORT);
		if (minDoc<2) {
			minDoc = 2;
		}
		return minDoc;
	}
}
