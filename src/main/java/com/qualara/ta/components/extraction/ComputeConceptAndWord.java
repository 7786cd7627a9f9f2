/*
 * Builds the mapper step of a text-extraction job: it reads its settings from the framework
 * context and parameters, and returns a single record channel that carries the input records
 * together with the SPSS extraction objects. Callers are expected to run init first, then
 * setInputData, then getRecordChannels. init fills the shared fields, setInputData picks the input
 * channel, and getRecordChannels checks the configured field names against that channel's data
 * model before building a ConceptAndWordRecordChannel. Whenever a text field name is configured
 * and graph-only mode is off, getRecordChannels reads the data model of the input, so setInputData
 * must have supplied a channel by then. release logs the time elapsed since init stamped date.
 */
package com.qualara.ta.components.extraction;

import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.ta.common.TAProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Record-producing component whose output is at most one channel; every extraction setting is held
 * in the fields below and passed as-is to that channel's constructor.
 */
public class ComputeConceptAndWord implements AnalyticComponent, 
RecordProducer {

    /*-- Log4j Variables --*/
     private static final Logger log = LogManager.getLogger((Class<ComputeConceptAndWord>) ComputeConceptAndWord.class);    
     private RecordChannel input; /* Input data to extract concepts and tuples */
     /**
      * Stays -1 when the TASKID property is absent, and init then returns before any other field
      * is set, so every setting keeps its default.
      */
     private int myTaskId = -1; /* Id of the current task */
     private Dictionary myDictionary = null; /* SPSS TA Dictionary */
     private SPSSTextExtractor  myExtractor = null; /* SPSS TA Extractor */
     private ConceptTypingApplier myConceptTypingApplier = null; /* SPSS TA Concept Typing Applier */
     private SynoRulesManager mySynoRulesManager = null; /* SPSS TA Synonym Rules Manager */
     private boolean bSaveResultInRepository = true; /* True to save concept and tuple extraction into a result file */
     private boolean bDebugMode = false; /* Debug mode flag passed to the extraction channel */
     private boolean isTLA = false; /* True to extract Tuple. False to only extract concepts */
     private String serializedIndexOutputDir = null; /* Physical location of the semantic graph used for extraction*/
     private String  template_language; /* If several semantic graphs are present in the specified location, these indicates which one to load*/
     private boolean bCompilAndloadGraphOnly = false; /* To stop job after semantic graph compilation and loading */
     private boolean bParagraphMode = false; /* To extract Concept / tuple on text per text or per paragraph */
     private int iMinCharInParagraph = 1; /* When wanting to extract tuple per paragraph, size of a paragraph cannot be < to this number of characters */
     private int iMaxCharInParagraph = 300; /* When wanting to extract tuple per paragraph, if a paragraph is larger than specified max, it is cut into 2 paragraphs */
     private TAProperties.ExtractionSolution extractionSolution = null; /* What kind of data (concept, tuple) to extract */
     private TAProperties.ExtractionSolution currentPass = null; /* Current extraction step to perform */
     private String outputFormat = null; /* output file format */
     private String  input_field_name_id = null; /* name of field uniquely identifying a text left in the output file in order to merge the Index 0 file with the row driven output file */
     private String  input_field_name_text = null; /* name of the field containing the text to extract concepts and tuples */
     private String  input_field_name_language = null; /* name of the field containing the language of the text to extract */     
     private int nbOccThreshold= 1; /* occurrence threshold passed to the extraction channel */
     
     /**
      * Stamped in init, even on the early return, and read by release to report the total
      * extraction time.
      */
     private Date date;
     
	/**
	 * Returns an empty traversable instead of an extraction channel when the run stops after graph
	 * loading or when the text or id field cannot be resolved; otherwise the one channel built
	 * from the resolved field positions.
	 */
	public Traversable<? extends RecordChannel> getRecordChannels() 
	{
    	// Empty output in four cases: graph-only mode, no text field name, text field absent from
    	// the data model, or a non-empty id field name that is absent. For example,
    	// inputFieldNameForId "docId" missing from the data model yields no channel, while an
    	// empty id name is accepted.
    	if (bCompilAndloadGraphOnly || (input_field_name_text == null) || (input.getDataModel().getFields().getFieldPos(input_field_name_text) == null) ||
    			! ( ((input_field_name_id == null) || (input_field_name_id.isEmpty())) || (input.getDataModel().getFields().getFieldPos(input_field_name_id) != null)) )
	            
    	{
    		List<RecordChannel> out = new ArrayList<RecordChannel>();
    		return AFUtils.toTraversable(out.iterator());    		
    	}
    	
    	// Unboxing cannot fail here, because the condition above already returned when this
    	// position was null.
    	int input_field_text = input.getDataModel().getFields().getFieldPos(input_field_name_text);
    	
    	// -1 tells the channel there is no id column; it is kept when the id name is null or
    	// empty.
    	int input_field_id = -1;
    	// Already checked to be non-null by the first condition, since a non-empty id name that is
    	// missing returns early.
    	if ((input_field_name_id != null) && (!input_field_name_id.isEmpty()))
    		input_field_id = input.getDataModel().getFields().getFieldPos(input_field_name_id);
    
    	// Unlike the id field, a language name that does not resolve is not an error; the position
    	// simply stays -1.
    	int input_field_language = -1;
    	if ((input_field_name_language != null) && (!input_field_name_language.isEmpty()))
    	{
    		// Kept boxed so a missing field can be detected before it is assigned to the int.
    		Integer languagePos = input.getDataModel().getFields().getFieldPos(input_field_name_language);
    		if (languagePos != null)
    			input_field_language = languagePos;
    	}
    	  
		// Extraction RecordChannel
        ConceptAndWordRecordChannel rchConcept = new ConceptAndWordRecordChannel(input, myTaskId, myDictionary, myExtractor, myConceptTypingApplier, mySynoRulesManager, 
                template_language, isTLA, bDebugMode, bParagraphMode, iMinCharInParagraph, iMaxCharInParagraph, bSaveResultInRepository, extractionSolution, currentPass, outputFormat, 
                input_field_id, input_field_text, input_field_language,
                serializedIndexOutputDir,nbOccThreshold);
        
        //channels added to our returning traversable<RecordChannel>
		List<RecordChannel> out = new ArrayList<RecordChannel>();
		
		//throwing our output channel back to system
	            out.add(rchConcept);
	            

		// The list holds exactly one channel on this path.
		return AFUtils.toTraversable(out.iterator());
	}

	/**
	 * Anonymous descriptor with fixed identity strings; the component is registered under id
	 * "computeconceptandword" in module "tadirector".
	 */
	public ComponentDescriptor getDescriptor() {
         return new ComponentDescriptor() {
              public Parameters getSupportedParameters() {
                   // No parameter set is declared, although init reads several parameters by name.
                   return null;
              }
              
              public String getVersion() {
                   return "0.1";
              }
              
              public String getDescription() {
                   return "Compute concepts and word (mapper of TA Extraction MR job)";
              }
              
              public String getVendor() {
                   return "IBM";
              }
              
              public String getCopyright() {
                   return "Copyright IBM Corp. 2014";
              }

              @Override
              public String getComponentId() {
                   return "computeconceptandword";
              }

              @Override
              public String getModuleId() {
                   return "tadirector";
              }
         };
    }

    /**
     * Each setting is overwritten only when its property or parameter is present; otherwise the
     * value already in the field is kept. That value is either the declared default or one left by
     * an earlier init.
     */
    public void init(ComponentContext _context, Parameters parameters) 
    {
  	    if (_context.getProperties().containsKey("TASKID"))
  	    		 myTaskId = _context.getProperties().getAs("TASKID", Integer.class); 
  	    	
     	    // Set before the TASKID check so that release can compute an elapsed time even when
     	    // init stops early.
     	    date = new Date();
	    
  	    // Without a task id nothing else is configured; getRecordChannels then still runs on the
  	    // defaults, and because input_field_name_text stays null it returns an empty list.
  	    if (myTaskId == -1) // invalid AF properties
  	    	return;
	    
  	    if (log.isEnabled(Level.INFO))
        		log.info("ComputeConceptAndWord initialisation");
        
// Get configuration parameters

  	    	if (_context.getProperties().containsKey("TASKID"))
  	    			myTaskId = _context.getProperties().getAs("TASKID", Integer.class); 
          					
  	    	// getAs with Boolean.class is unboxed into the primitive field.
  	    	if (_context.getProperties().containsKey("saveResultInRepository"))
  	    		bSaveResultInRepository =  _context.getProperties().getAs("saveResultInRepository", Boolean.class);
          	if (log.isEnabled(Level.INFO))
        			log.info("ComputeConceptAndWord: SaveResultInRepository="+bSaveResultInRepository);
          	
	    	// valueOf requires the property string to match an ExtractionSolution constant name
	    	// exactly, and throws IllegalArgumentException otherwise.
	    	if (_context.getProperties().containsKey("extractionSolution"))           	
	    		extractionSolution = TAProperties.ExtractionSolution.valueOf((String)_context.getProperties().getAs("extractionSolution", String.class));

          	if (log.isEnabled(Level.INFO))
        			log.info("ComputeConceptAndWord: extractionSolution="+extractionSolution);

          	// Parsed the same way as extractionSolution; it remains null when the property is
          	// absent and is passed to the channel as null.
          	if (_context.getProperties().containsKey("extractionSolutionCurrentPass"))           	
          		currentPass = TAProperties.ExtractionSolution.valueOf((String)_context.getProperties().getAs("extractionSolutionCurrentPass", String.class));

        	if (log.isEnabled(Level.INFO))
      			log.info("ComputeConceptAndWord: currentPass="+currentPass);

          	if (_context.getProperties().containsKey("outputFormat"))
	    		outputFormat = (String)_context.getProperties().getAs("outputFormat", String.class);

	    	if (log.isEnabled(Level.INFO))
      			log.info("ComputeConceptAndWord: outputFormat="+outputFormat);

          	// Unlike the settings above, these four SPSS objects are fetched without a containsKey
          	// check and are passed unchanged to the extraction channel.
          	myDictionary = (Dictionary)_context.getProperties().getAs("spssTextDictionary", Dictionary.class);
	    	myExtractor  = (SPSSTextExtractor)_context.getProperties().getAs("spssTextExtractor", SPSSTextExtractor.class);
          	myConceptTypingApplier = (ConceptTypingApplier)_context.getProperties().getAs("spssConceptTypingApplier", ConceptTypingApplier.class);
          	mySynoRulesManager = (SynoRulesManager)_context.getProperties().getAs("spssTextSynoRulesManager", SynoRulesManager.class); 
          	
          	// parameters read on each initialisation
          	
          	bDebugMode = getDebugMode(parameters);
          	// Each getter below returns the parameter value when present and otherwise the current
          	// field value, so a missing parameter leaves the earlier setting in place.
          	bParagraphMode = getParagraphMode(parameters);
          	iMinCharInParagraph = getMinCharInParagraph(parameters);
          	iMaxCharInParagraph = getMaxCharInParagraph(parameters);
          	isTLA = getIsTLA(parameters);
          	input_field_name_id = getInputFieldNameId(parameters);          	
          	input_field_name_text = getInputFieldNameText(parameters);
          	input_field_name_language = getInputFieldNameLanguage(parameters);
          	serializedIndexOutputDir = getSerializedIndexesOuputDir(parameters);
          	template_language = getTemplateLanguage(parameters);
          	bCompilAndloadGraphOnly = isCompilAndloadGraphOnly(parameters);
          	nbOccThreshold = getNbOccThreshold (parameters);
          	
          	if (log.isEnabled(Level.INFO))
          			log.info("ComputeConceptAndWord: nbOccThreshold="+nbOccThreshold);
          	
     }
     
     /**
      * Returns the "debugMode" boolean parameter, or the current bDebugMode when that parameter is
      * absent.
      */
     private boolean getDebugMode(Parameters parameters) 
     {        
         Parameter debugMode = parameters.getParameter("debugMode");
     	 if (debugMode != null)
            	return ((BoolParamValue)debugMode.getValueAs(BoolParamValue.class)).getValue();

     	 return bDebugMode;		
     }
     
     /**
      * Same fallback rule for "paragraphMode", which decides whether the channel receives whole
      * texts or paragraphs.
      */
     private boolean getParagraphMode(Parameters parameters) 
     {        
         Parameter paragraphMode = parameters.getParameter("paragraphMode");
     	 if (paragraphMode != null)
            	return ((BoolParamValue)paragraphMode.getValueAs(BoolParamValue.class)).getValue();

     	 return bParagraphMode;		
     }

     /**
      * The integer parameter arrives as a Long and is narrowed with intValue, which keeps only the
      * low 32 bits of values outside the int range.
      */
     private int getMinCharInParagraph(Parameters parameters) 
     {        
         Parameter minCharInParagraph = parameters.getParameter("minCharInParagraph");
     	 if (minCharInParagraph != null)
            	return ((Long)((IntParamValue)minCharInParagraph.getValueAs(IntParamValue.class)).getValue()).intValue();

     	 return iMinCharInParagraph;		
     }
     
     /**
      * Same narrowing as the minimum; the two values are not compared, so min may end up greater
      * than max.
      */
     private int getMaxCharInParagraph(Parameters parameters) 
     {        
         Parameter maxCharInParagraph = parameters.getParameter("maxCharInParagraph");
     	 if (maxCharInParagraph != null)
            	return ((Long)((IntParamValue)maxCharInParagraph.getValueAs(IntParamValue.class)).getValue()).intValue();

     	 return iMaxCharInParagraph;		
     }

     /**
      * Reads the "serializedIndexOutputDir" parameter.
      */
     private String getSerializedIndexesOuputDir (Parameters parameters) 
     {        
         Parameter pserializedIndexOutputDir  = parameters.getParameter("serializedIndexOutputDir");
     	 if (pserializedIndexOutputDir  != null)
     		return ((StringParamValue)pserializedIndexOutputDir.getValueAs(StringParamValue.class)).getValue();

     	 return serializedIndexOutputDir;		
     }
     

     /**
      * Any mode other than "concept", compared case-insensitively, turns tuple extraction on:
      * "Concept" gives false and "tla" gives true.
      */
     private boolean getIsTLA (Parameters parameters) 
     {        
         Parameter taMode  = parameters.getParameter("mode"); // can be forced to concept to prevent tuple extraction
     	 if (taMode  != null)
     	 {	 
     		String mode = ((StringParamValue)taMode.getValueAs(StringParamValue.class)).getValue();
     		return !mode.equalsIgnoreCase("concept");
     	 }	 

     	 return isTLA;		
     }
     
     /**
      * Read as a string parameter rather than a boolean; Boolean.valueOf yields true only for
      * "true" in any case, so "yes" or "1" give false.
      */
     private boolean isCompilAndloadGraphOnly (Parameters parameters) 
     {        
         Parameter pCompilAndloadGraphOnly  = parameters.getParameter("compilAndloadGraphOnly");
     	 if (pCompilAndloadGraphOnly  != null)
     		return Boolean.valueOf(((StringParamValue)pCompilAndloadGraphOnly.getValueAs(StringParamValue.class)).getValue());

     	 return bCompilAndloadGraphOnly;		
     }
     


    /**
     * Selects which of several graphs in the index directory is loaded, read from
     * "template_language".
     */
    private String getTemplateLanguage(Parameters parameters) 
    {        
        Parameter planguage = parameters.getParameter("template_language");
    	if (planguage != null)
           	return ((StringParamValue)planguage.getValueAs(StringParamValue.class)).getValue();
    	
    	return template_language;
    }
    
    /**
     * The result may be empty; getRecordChannels treats an empty id name the same as none.
     */
    private String getInputFieldNameId(Parameters parameters) 
    {        
        Parameter pfieldIdName= parameters.getParameter("inputFieldNameForId");
    	if (pfieldIdName != null)
           	return ((StringParamValue)pfieldIdName.getValueAs(StringParamValue.class)).getValue();
    	
    	return input_field_name_id;
    }
    
    /**
     * Without this parameter the text field name stays null and getRecordChannels returns no
     * channel.
     */
    private String getInputFieldNameText(Parameters parameters) 
    {        
        Parameter pfieldTextName= parameters.getParameter("inputFieldNameForText");
    	if (pfieldTextName != null)
           	return ((StringParamValue)pfieldTextName.getValueAs(StringParamValue.class)).getValue();
    	
    	return input_field_name_text;
    }
    
    /**
     * Reads "inputFieldNameForLanguage"; a name that is missing or does not resolve only leaves
     * the language position at -1.
     */
    private String getInputFieldNameLanguage(Parameters parameters) 
    {        
        Parameter pfieldLanguageName= parameters.getParameter("inputFieldNameForLanguage");
    	if (pfieldLanguageName != null)
           	return ((StringParamValue)pfieldLanguageName.getValueAs(StringParamValue.class)).getValue();
    	
    	return input_field_name_language;
    }

    /**
     * The parameter key is "nbOccsThreshold", with an extra s compared with the field name; the
     * value is narrowed from Long like the paragraph sizes.
     */
    private int getNbOccThreshold(Parameters parameters) 
    {        
    	Parameter nbOccThresholdParam = parameters.getParameter("nbOccsThreshold");
    	if (nbOccThresholdParam != null)
           	return ((Long)((IntParamValue)nbOccThresholdParam.getValueAs(IntParamValue.class)).getValue()).intValue();

    	return nbOccThreshold;		
    }
    
    /**
     * Containers are ignored; only record channels are used.
     */
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) 
    {
       // no input containers
    }

    /**
     * Custom record channels are filtered out and only the first remaining channel is kept; if
     * none remains, input keeps its previous value.
     */
    public void setInputData(TraversableBuilder<RecordChannel> inputData) 
    {   
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext())
             this.input = it.next();
    }
    
    /**
     * Reports the elapsed time measured from the date stamped in init.
     */
    public void release() {
        if (log.isEnabled(Level.INFO))
  			log.info("Total time to perform extraction (mapper): " + TimeUtil.getElapsedTime(date));
   }
    
    /**
     * Nothing to stop here.
     */
    public void cancel() {
    }

}
