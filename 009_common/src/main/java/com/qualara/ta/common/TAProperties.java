package com.qualara.ta.common;

import com.qualara.ae.pathservice.PathService;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TAProperties 
{

	// File names descriptors
 	
	public static final String TA_TADS_PREFIX = "tads";
	
	// zip outputted by TTODS compil
	public static final String TA_TADS_ZIP_FILENAME = "tads.zip";
	
	// zip outputted by find statistics map reduce
	public static final String TA_TADS_READY_ZIP_FILENAME = "tads_ready.zip";
	
	//HDFS location of spssml container
	public static final String TA_SPSSML_CONTAINER_HDFS_LOCATION = "spssmlContainerLocation";
	
	//HDFS location of tads container
	public static final String TA_TADS_CONTAINER_HDFS_LOCATION= "tadsContainerLocation";
	
	//HDFS location of raw tads.zip
	public static final String TA_TADS_NOT_READY_ZIP_HDFS_LOCATION= "tadsNotReadyZipHdfsLocation";
	
	//HDFS location of ready tads zip
	public static final String TA_TADS_READY_ZIP_HDFS_LOCATION= "tadsReadyZipHdfsLocation";
	
	public static final String TA_DICTIONARIES_DIR        = "dictionaries";

	public static final String TA_HDFS_REPOSITORY_PATH= "HdfsRepositoryPath";
	public static final String TA_LANGUAGE= "language";
	public static final String TA_LANGUAGES= "languages";
	public static final String TA_TEMPLATE_LANGUAGE= "template_language";
	public static final String TA_LOCAL_FINAL_REPOSITORY_PATH= "LocalFinalRepositoryPath";
	public static final String TA_COMPIL_AND_LOAD_GRAPH_ONLY = "compilAndloadGraphOnly";
	public static final String TA_MODE = "mode";
	public static final String TA_MODE_CONCEPT = "concept";
	public static final String TA_MODE_TLA = "tla";
	public static final String TA_STRUCTUREDTEXT_MODE = "StructuredTextMode";
	public static final String TA_EXTRACTION_SOLUTION = "extractionSolution";
	public static final String TA_EXTRACTION_SOLUTION_AUTO = "auto";
	public static final String TA_EXTRACTION_SOLUTION_1PASS = "1pass";
	public static final String TA_EXTRACTION_SOLUTION_2PASS = "2pass";
	public static final String TA_EXTRACTION_SOLUTION_CURRENTPASS = "extractionSolutionCurrentPass";
	public static final String TA_AQL_TYPING_ENABLED = "typing_enabled";
	public static final String TA_NBOCCS_THRESHOLD = "nbOccsThreshold";// freq threshold
	public static final String TA_PARAGRAPH_MODE = "paragraphMode";// paragraph mode
	public static final String TA_MIN_CHAR_IN_PARAGRAPH = "minCharInParagraph";// min number of char in a paragraph
	public static final String TA_MAX_CHAR_IN_PARAGRAPH = "maxCharInParagraph";// max number of char in a paragraph
	public static final String TA_DO_FULL_PARTIAL_GROUPING_ON_PERSON = "doFullPartialGroupingOnPerson";// flag to trigger partial grouping on Person Category
	public static final String TA_DEBUG_MODE = "debugMode";
 	public static final String TA_SAVE_RESULT_IN_REPOSITORY = "saveResultInRepository";// flag to save TA build result in repository
	public static final String TA_REPOSITORY_NAME = "repositoryName";// name of repository where the models will be stored
	public static final String TA_SERIALIZED_INDEXES_OUTPUTDIR = "serializedIndexOutputDir";
	public static final String TA_AQL_COMPIL = "taAqlCompil";
	public static final String TA_PROJECTNAME = "projectName"; 
	public static final String TA_SESSIONNAME = "sessionName";
	public static final String TA_DATASOURCENAME = "dataSourceName";
	public static final String TA_DATACACHENAME = "dataCacheName";
	public static final String TA_IS_CONTAINER = "isContainer";
	public static final String TA_GROUPING_INPUTSPSSML_LOCATION = "groupingInputSpssmlLocation";
	public static final String TA_TYPEBASE_LOCATION = "typeBaseLocation";
	public static final String TA_TYPEUSER_LOCATION = "typeUserLocation";
	public static final String TA_OUTPUT_FORMAT = "outputFormat";
	public static final String TA_OUTPUT_FORMAT_TLANODE = "tlanode";
	public static final String TA_OUTPUT_FORMAT_NON_INTERACTIVE_MODEL="non_interactive_model";
	public static final String TA_OUTPUT_FORMAT_NONE = "none";
	public static final String TA_SPSSML_MODEL_OUTPUTCONTAINER_PATH="spssmlModelOutputContainerPath";
	public static final String TA_SPSSML_MODEL_OUTPUTCONTAINER_NAME="spssmlModelOutputContainerName";
	
	public static final String TA_SPSS_TEXT_EXTRACTOR = "spssTextExtractor";	
	public static final String TA_SPSS_CONCEPT_TYPING_APPLIER = "spssConceptTypingApplier";
	public static final String TA_SPSS_TEXT_TERMNORMALIZER = "spssTextTermNormalizer";
	public static final String TA_SPSS_TEXT_SYNORULE_MANAGER = "spssTextSynoRulesManager";
	public static final String TA_SPSS_TEXT_NONLING_NORMALIZER = "spssTextNonLingNormalizer";
	public static final String TA_SPSS_TEXT_DICTIONARY = "spssTextDictionary";
	public static final String TA_SPSS_TEXT_CATEGORYPARAMS = "spssTextCategoryParams";
	public static final String TA_WORD_NORMALIZER_PARAMS = "spssTextWordNormalizerParams";
	
   /*************************************************************************************************************************************************
    *								TLANODE output fields renaming
    ************************************************************************************************************************************************/

   public static final String TA_INPUT_FIELD_NAME_ID = "inputFieldNameForId";
   public static final String TA_INPUT_FIELD_NAME_TEXT = "inputFieldNameForText";
   public static final String TA_INPUT_FIELD_NAME_LANGUAGE = "inputFieldNameForLanguage";
   public static final String TA_TLANODE_OUTPUT_FIELD_NAMES = "outputTlaNodeFieldNames";
 
   public static final String TA_TLANODE_OUTPUT_FIELD_NAMES_DEFAULT = "Concept1,Type1,Concept2,Type2,Concept3,Type3,Concept4,Type4,Concept5,Type5,Concept6,Type6,Rule Name,Doc ID,Matched Text";
   
   
   // Work directory for Nlp Technology Data node
   public static final String TA_NTTDATA_WORK_DIR="nttDataWorkDir";
	
	// spell corrector parameters
	public static final String NORMALIZED_NONLING_MAPPER_SHARED_DATA_PATH= "NORMALIZED_NONLING_MAPPER_SHARED_DATA_PATH";
	public static final String NORMALIZED_NONLING_MAPPER_SHARED_DATAMODEL_PATH= "NORMALIZED_NONLING_MAPPER_SHARED_DATAMODEL_PATH";
	
	// leadterms for comp formation
	public static final String COMPONENTLINK_MAPPER_SHARED_DATA_PATH= "COMPONENTLINK_MAPPER_SHARED_DATA_PATH";
	public static final String COMPONENTLINK_MAPPER_SHARED_DATAMODEL_PATH= "COMPONENTLINK_MAPPER_SHARED_DATAMODEL_PATH";
		
	
	// Paths descriptors
	public final static Path AS_LOCAL_TEMP_PATH = ((PathService)ServiceRegistrar.get().getService(PathService.class)).getAnalyticFrameworkTempPath();
	
    public final static String LOCAL_FS_TA_ENVIR_ROOT_DIR= AS_LOCAL_TEMP_PATH + "/taEnvir";
	public final static String LOCAL_FS_TEMP_DIR= LOCAL_FS_TA_ENVIR_ROOT_DIR + "/tmp"; 
	
	public final static String LOCAL_FINAL_REPOSITORY_PATH= LOCAL_FS_TA_ENVIR_ROOT_DIR + "/repositories";
	
	

	/**
	 * Long constants 
	 */
	// for indexing in different Lucene Indexes, as some are bigger than int.
	public static final long MAX_ELEM_IN_INDEX = 2000000000L; // Maximal (long) number of elements in a lucene index 
	public static final long MAX_ELEM_IN_LEADTERM_MAPPING = 100000L; // Maximal (long) number of elements in a leadterm mapping
	public static final int CACHE_WORDS_MAX_SIZE= 500000; // maximum number of lemmas which will be used in LRUCache (in order to avoid out of memory)

	public static final float COOC_SIMILARITY_THRESHOLD= 2;
	public static final int GLOBAL_WORD_LIST_WORD_LENGTH_THRESHOLD= 20; // maximum length of a lemma considered instead of unknown words
	
	// in order to build leadterm mapping with mapreduce
	public static final boolean LEADTERM_MAPPING_FOR_UPDATEINDEX_MRJOB_IN_HDFS= false; 
	public static final String TA_LEADTERM_MAPPING_ZIP_FILENAME = "leadterm_mapping.zip";
	
	public static final String SHARED_DATA_WORDNORMALIZER = "SHARED_DATA_WORDNORMALIZER";
	
	// define the number of iterations for the word normalizer
	public static final int TA_WORDNORMALIZER_MAX_ITERATIONS = 5;
	
	
	//	 minimal number of occurrences for considering a word as correct
	public static int SPELLCORRECTOR_MIN_NBOCC= 1;
	//	 limit the minimal length for applying fuzzy matching (for considering the normalization map) both terms (new wrong term and correct term) should be this length
	public static int MIN_WORD_LENGTH_FOR_FUZZY= 4;
	//	 limit the maximal length for applying fuzzy matching (for considering the normalization map) both terms (new wrong term and correct term) should be less than this length
	public static int MAX_WORD_LENGTH_FOR_FUZZY= 20;
	// used to compute the max distance allowed versus the length of the word
	public static int MAX_LENGTH_REDUCTION_FOR_FUZZY= 6; 

	public static boolean MAP_USE_LEVENSTEIN= true;
	
	public static boolean MAP_USE_STRICT_DIACRITICS= false;

	// for building compounds: minimal length of a component
	public static int MIN_COMPONENT_LENGTH= 4;

	// for building compounds: minimal number of components
	public static int MIN_NB_COMPONENTS= 2;

	// for building compounds: maximal number of components
	public static int MAX_NB_COMPONENTS= 4;

	public static final long MIN_NBOCC_UNKNOWN= 1;
	
	// for building compounds: init number of occurrences for building compounds 
	public static int MIN_COMPONENT_NBOCC= 2; // minimal number of occurences of a word used to build compounds

	public static int MIN_COMPOUND_NBOCC= 2; // minimal number of occurences phrase to be validated as compound

	public static int MIN_NBOCC= 1; // below this number, we consider the occurences as unlikely correct
									
	public static boolean COMPONENTS_MUST_BE_TERMS= false; //  if true, strict definition of compounds with components are required to be TERMs
										
	public static boolean COMPOUNDS_MAY_BE_DICTIONARY_WORDS= true; 	// if true, we check if the words (compounds formed) could be real DICTIONARY words (of correct spelling) 
														
	public static boolean COMPONENTS_MUST_BE_DICTIONARY_WORDS= true;
														
	public static boolean IGNORE_DIACRITICS= true;
	public static boolean ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS= true; //  we consider diacritic variants as misspellings
		
    public static boolean COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES= false; // we check also one dictionary word could be the suffix of two sense components common to many compounds
	public static float MIN_COMPONENT_FREQ= (float).0001; // below this frequency of the component within the full list of lemmas, it is rejected
	
	public static float MIN_COMPOUND_FREQ= (float).000001; // below this frequency of the Compound (incidence) it is rejected

	public static boolean USE_GO_WORDS= false;
	
    public static final boolean USE_DERIVATION= true;
    public static final String derivationFlag= "_R";
    public static final String inflectionFlag= "_L";
    public static final boolean SHOW_FLAGS= true;
    public static int MAX_PATH_LENGTH= 6;
    
    // The NONLING (normalized) are not in the lexicon of components, (e.g., "39.95" should not be split into "39" "." "95") 
    public static final String[] typeNamesNonLingAllValues= { 
    	"IP", "url", "email", 
    	"PhoneNumber", "SocialSecurityNumber",  
    	"Currency", "Age", "Duration",
    	"Digit", "Date", "Time", "Period", "Percent", "Weights-Measures"
    };
    
    public static final Set<String> setTypeNamesNonLingAll= new HashSet<String>( Arrays.asList(typeNamesNonLingAllValues) );
    
    public static final String[] typeNamesNonLingValues= { 
    	"IP", "url", "email", 
    	"PhoneNumber", "SocialSecurityNumber",  
    	"Currency", 
    	"Digit", "Date", "Time", "Period", "Percent", "Weights-Measures"
    };
    public static final Set<String> setTypeNamesNonLing= new HashSet<String>( Arrays.asList(
    		typeNamesNonLingValues
    		) );
	
    public static final String[] typeNamesNonLingToNormalizeValues= { 
    	"IP", "url", "email", 
    						"PhoneNumber", "SocialSecurityNumber",  
    						"Currency", "Age", 
    						"Digit", "Date", "Time", "Percent", "Weights-Measures"
    	}
    						;
    public static final Set<String> setTypeNamesNonLingToNormalize= new HashSet<String>( Arrays.asList(
    		typeNamesNonLingToNormalizeValues
    		) );
    	
	//Spss properties
	public static final String TA_SPSSML_FILE_NAME = "spssml.xml";
	public static final String TA_SCORING_TEXTFIELD = "text";
	public static final String TA_SCORING_IDFIELD = "id";
 	//Schema value names.
	public static final String TA_PERFORM_EXTRACTION = "performExtraction";
	public static final String TA_BUILD_LINKS_COOCCURENCE = "buildLinksCooccurence";
	public static final String TA_BUILD_LINKS_INCLUSION = "buildLinksInclusion";
	public static final String TA_BUILD_LINKS_GENERALIZE = "buildLinksGeneralize";
	public static final String TA_BUILD_LINKS_SEMANTIC = "buildLinksSemantic";
	public static final String TA_BUILD_LINKS_TEXTLINKS = "buildLinksTextLinks";
	public static final String TA_BUILD_CATEGORIES = "buildCategories";
	public static final String TA_BUILD_LINKS_MINNBDOCS = "minNbDocs";// minimal number of docs allowed
	public static final String TA_TOPIC_TYPENAME = "topicTypeName";
	
	public enum ExtractionSolution { do1pass,do2pass};
	public static ExtractionSolution getExtractionSolution(String sDesiredXtrSolution, boolean isTLA, int freqThreshold, boolean bStructuredTextmode)
	{
		if((!isTLA)&&(freqThreshold<=1)&&(!bStructuredTextmode))
		{
			if(sDesiredXtrSolution.equalsIgnoreCase(TAProperties.TA_EXTRACTION_SOLUTION_AUTO))
			{
				return ExtractionSolution.do1pass;	
			}
			else  if(sDesiredXtrSolution.equalsIgnoreCase(TAProperties.TA_EXTRACTION_SOLUTION_1PASS))
			{
				return ExtractionSolution.do1pass;
			}
			else
			{
				return ExtractionSolution.do2pass;
			}
		}
		else
		{
			return ExtractionSolution.do2pass;
		}
	}
	 
	
	
	// common names for mapreduces
	public static final String RECORD_ID= "recordId";
 

	// minimal fraction of documents supporting a term
	public static float MIN_DOC_SUPPORT = (float).0002;
	public static int calculateMinNbDoc(int nbTotalDoc)
	{
		int minDoc= (int) (nbTotalDoc * TAProperties.MIN_DOC_SUPPORT);
		if(minDoc< 2)
			minDoc= 2;
		return minDoc;
	}


}
