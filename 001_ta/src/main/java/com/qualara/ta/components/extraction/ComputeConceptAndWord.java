/*
 * Builds one record channel that extracts concepts and words from the text field of a single input
 * record channel. The framework calls init with a context and parameters: it takes the task id,
 * the save flag and the shared dictionary, extractor and synonym rules manager from the context
 * properties, and reads the other options from the parameters. setInputData picks the input
 * channel. getRecordChannels then turns field names into positions in the input data model and
 * passes everything to ConceptAndWordRecordChannel, or returns no channel in compile-and-load-only
 * mode or when no text field is named. release logs the time elapsed since init.
 */
package com.qualara.ta.components.extraction;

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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Mapper of the extraction job: extracts concepts and words from the text field of the input records.
 */
public class ComputeConceptAndWord implements AnalyticComponent, RecordProducer {

	private static final Logger log = Logger.getLogger(ComputeConceptAndWord.class);

	/**
	 * Set by setInputData and needed by getRecordChannels, which looks up field positions in its
	 * data model, so setInputData must run first.
	 */
	private RecordChannel input;
	
	/**
	 * Task id and the three shared text-analysis objects come from context properties in init and
	 * are passed unchanged to the record channel.
	 */
	private int myTaskId = 0;
	private Dictionary myDictionary = null;
	private SPSSTextExtractor myExtractor = null;
	private SynoRulesManager mySynoRulesManager = null;
	
	/**
	 * Overwritten only when the context holds a saveResultInRepository property, otherwise stays
	 * true.
	 */
	private boolean bSaveResultInRepository = true;
	/**
	 * Always reassigned in init; the parameter reader falls back to true, not to this field.
	 */
	private boolean bSaveResultInRepositoryNbOccThreshold = true;
	private boolean bDebugMode = false;
	// True if TLA, False if Concepts extraction
	private boolean isTLA = false;
	// Path to write the Serialized indexes
	private String serializedIndexOutputDir = null;
	
	private String template_language;
	
	/**
	 * When true, getRecordChannels returns an empty traversable, so no extraction channel is
	 * built.
	 */
	private boolean bCompilAndloadGraphOnly = false;
	
	/** Specific PASR parameters */
	private boolean bParagraphMode = false;
	/**
	 * Defaults used only when the minCharInParagraph and maxCharInParagraph parameters are absent,
	 * because the readers start from these field values.
	 */
	private int iMinCharInParagraph = 1;
	private int iMaxCharInParagraph = 300;
	
	/**
	 * Field names from parameters, turned into positions in getRecordChannels; only the text field
	 * name is required for a channel to be built.
	 */
	private String input_field_name_id = null;
	private String input_field_name_text = null;
	private String input_field_name_language = null;
	
	private Date date;
	
	
	/**
	 * Returns a traversable of at most one channel; init and setInputData must have run, since
	 * every value used here is set by them.
	 */
	public Traversable<? extends RecordChannel> getRecordChannels() {
		List<RecordChannel> out;

		if (!bCompilAndloadGraphOnly) {

			if(input_field_name_text != null){
				// Only a null check guards this lookup, so an empty text field name still reaches
				// getFieldPos.
				int input_field_text = input.getDataModel().getFields().getFieldPos(input_field_name_text);		

				// Stays -1 if not linked to an ID field
				int input_field_id = -1;

				// A null or empty name leaves -1, for example inputFieldNameForId set to "" gives
				// -1 with no lookup at all.
				if (input_field_name_id != null && !input_field_name_id.isEmpty())		
					input_field_id = input.getDataModel().getFields().getFieldPos(input_field_name_id);

				// Stays -1 if not linked to a Language field
				int input_field_language = -1;

				if (input_field_name_language != null && !input_field_name_language.isEmpty())			
					input_field_language = input.getDataModel().getFields().getFieldPos(input_field_name_language);		

				// Argument order must match the ConceptAndWordRecordChannel constructor exactly,
				// since many neighbouring arguments share a type (several booleans, ints and
				// strings).
				ConceptAndWordRecordChannel rchConcept = new ConceptAndWordRecordChannel(input, myTaskId, myDictionary, myExtractor, mySynoRulesManager, template_language,
						isTLA, bDebugMode, bParagraphMode, iMinCharInParagraph, iMaxCharInParagraph, bSaveResultInRepository, bSaveResultInRepositoryNbOccThreshold,
						input_field_id, input_field_text, input_field_language, serializedIndexOutputDir);

				out = new ArrayList<RecordChannel>();
				out.add(rchConcept);
				return AFUtils.toTraversable(out.iterator());
			}
		}
		
		// Reached in compile-and-load-only mode or when no text field name was given; the empty
		// list yields a traversable with no channels.
		out = new ArrayList<RecordChannel>();

		return AFUtils.toTraversable(out.iterator());
	}

	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {
			public String getDescription() {
				return "Compute concepts and word (mapper of TA Extraction MR job)";
			}
			public String getVendor() {
				return "IBM";
			}

			public String getCopyright() {
				return "Copyright IBM Corp. 2014";
			}

			public String getVersion() {
				return "0.1";
			}

			public Parameters getSupportedParameters() {
				return null;
			}

			public String getComponentId() {
				return "computeconceptandword";
			}

			public String getModuleId() {
				return "ta";
			}
		};
	}

	/**
	 * Each parameter reader starts from the current field value, so on a first call an absent
	 * parameter keeps the field initializer as its default.
	 */
	public void init(ComponentContext context, Parameters parameters) {
		
		// Start time kept for the elapsed-time log written in release.
		date = new Date();
		if (log.isEnabledFor(Level.INFO))
			log.info("ComputeConceptAndWord initialisation");
	
		if(context.getProperties().containsKey("TASKID")) {
			// The TASKID value is stored only when the key exists, otherwise myTaskId stays 0.
			myTaskId = (Integer) context.getProperties().getAs("TASKID", Integer.class);
		}
		if(context.getProperties().containsKey("saveResultInRepository")) {
			bSaveResultInRepository = (Boolean) context.getProperties().getAs("saveResultInRepository", Boolean.class);
		}
		bSaveResultInRepositoryNbOccThreshold = getSaveResultInRepositoryNbOccThreshold(parameters);
		// Unlike TASKID, these three are read with no containsKey check, so whatever getAs returns
		// for an absent key is stored.
		myDictionary = (Dictionary) context.getProperties().getAs("spssTextDictionary", Dictionary.class);
		myExtractor = (SPSSTextExtractor) context.getProperties().getAs("spssTextExtractor", SPSSTextExtractor.class);
		mySynoRulesManager = (SynoRulesManager) context.getProperties().getAs("spssTextSynoRulesManager", SynoRulesManager.class);
		
		bDebugMode = getDebugMode(parameters);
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
	}
	
	/*********************************************************/
	/* AF-specific Parameters
	/*********************************************************/
	private boolean getDebugMode(Parameters parameters) {
		// Starts from the field, so with no debugMode parameter the result stays false on the
		// first init.
		boolean bDebugModeResult = bDebugMode;

		Parameter debugMode = parameters.getParameter("debugMode");
		if (debugMode != null) {
			BoolParamValue vdebugMode = (BoolParamValue) (debugMode.getValueAs(BoolParamValue.class));

			bDebugModeResult = (Boolean) vdebugMode.getValue();
		}
		
		return bDebugModeResult;
	}
	
	private boolean getParagraphMode(Parameters parameters) {
		boolean bParagraphModeResult = bParagraphMode;

		Parameter paragraphMode = parameters.getParameter("paragraphMode");
		if (paragraphMode != null) {
			BoolParamValue vparagraphMode = (BoolParamValue) (paragraphMode.getValueAs(BoolParamValue.class));

			bParagraphModeResult = (Boolean) vparagraphMode.getValue();
		}
		
		return bParagraphModeResult;
	}
	
	private int getMinCharInParagraph(Parameters parameters) {
		int iMinCharInParagraphResult = iMinCharInParagraph;

		Parameter minCharInParagraph = parameters.getParameter("minCharInParagraph");
		if (minCharInParagraph != null) {
			IntParamValue vminCharInParagraph = (IntParamValue) (minCharInParagraph.getValueAs(IntParamValue.class));

			// The value arrives as a Long and intValue keeps only the low 32 bits, so 4294967596
			// becomes 300.
			iMinCharInParagraphResult = ((Long) vminCharInParagraph.getValue()).intValue();
		}
		
		return iMinCharInParagraphResult;
	}
	
	private int getMaxCharInParagraph(Parameters parameters) {
		int iMaxCharInParagraphResult = iMaxCharInParagraph;

		Parameter maxCharInParagraph = parameters.getParameter("maxCharInParagraph");
		if (maxCharInParagraph != null) {
			IntParamValue vmaxCharInParagraph = (IntParamValue) (maxCharInParagraph.getValueAs(IntParamValue.class));

			// Same Long to int narrowing as the minimum; no check here keeps the maximum at or
			// above the minimum.
			iMaxCharInParagraphResult = ((Long) vmaxCharInParagraph.getValue()).intValue();
		}
		
		return iMaxCharInParagraphResult;
	}

	private boolean getSaveResultInRepositoryNbOccThreshold(Parameters parameters) {
		// Defaults to the literal true rather than the field, and reads the key
		// saveResultInRepositoryNbOccsThreshold, spelled with Occs.
		boolean bSaveResultInRepositoryNbOccThresholdResult = true;
		
		Parameter saveResultInRepository = parameters.getParameter("saveResultInRepositoryNbOccsThreshold");
		if (saveResultInRepository != null) {
			BoolParamValue vsaveResultInRepository = (BoolParamValue) (saveResultInRepository.getValueAs(BoolParamValue.class));
			
			bSaveResultInRepositoryNbOccThresholdResult = (Boolean) vsaveResultInRepository.getValue();
		}
		
		return bSaveResultInRepositoryNbOccThresholdResult;
	}
	
	private String getSerializedIndexesOuputDir(Parameters parameters) {
		// Null unless a serializedIndexOutputDir parameter is given; the value is passed as is to
		// the record channel.
		String sserializedIndexOutputDirResult = serializedIndexOutputDir;

		Parameter pserializedIndexOutputDir = parameters.getParameter("serializedIndexOutputDir");
		if (pserializedIndexOutputDir != null) {
			StringParamValue vssserializedIndexOutputDir = (StringParamValue) (pserializedIndexOutputDir.getValueAs(StringParamValue.class));

			sserializedIndexOutputDirResult = (String)vssserializedIndexOutputDir.getValue();
		}
		
		return sserializedIndexOutputDirResult;
	}
	
	private boolean getIsTLA(Parameters parameters) {
		boolean bIsTLA = isTLA;

		Parameter taMode = parameters.getParameter("mode");
		if (taMode != null) {
			StringParamValue staMode = (StringParamValue) (taMode.getValueAs(StringParamValue.class));

			// Any mode other than concept, compared ignoring case, selects TLA: "Concept" gives
			// false, while "tla" or any other string gives true.
			bIsTLA = !((String)staMode.getValue()).equalsIgnoreCase("concept");
		}
		
		return bIsTLA;
	}

	private boolean isCompilAndloadGraphOnly(Parameters parameters) {
		boolean bCompilAndloadGraphOnlyResult = bCompilAndloadGraphOnly;

		Parameter pCompilAndloadGraphOnly = parameters.getParameter("compilAndloadGraphOnly");
		if (pCompilAndloadGraphOnly != null) {
			StringParamValue vCompilAndloadGraphOnly = (StringParamValue) (pCompilAndloadGraphOnly.getValueAs(StringParamValue.class));
			// Given as a string parameter; Boolean.valueOf returns true only for "true" in any
			// case, so "yes" or "1" gives false.
			bCompilAndloadGraphOnlyResult = Boolean.valueOf((String)vCompilAndloadGraphOnly.getValue());
		}
		
		return bCompilAndloadGraphOnlyResult;
	}
	
	private String getTemplateLanguage(Parameters parameters) {
		// Null unless a template_language parameter is given; passed unchanged to the record
		// channel.
		String template_languageResult = template_language;

		Parameter planguage = parameters.getParameter("template_language");
		if (planguage != null) {
			StringParamValue vlanguage = (StringParamValue) (planguage.getValueAs(StringParamValue.class));

			template_languageResult = (String)vlanguage.getValue();
		}
		
		return template_languageResult;
	}
	
	private String getInputFieldNameId(Parameters parameters) {
		String sinput_field_name_idResult = input_field_name_id;

		// Key inputFieldNameForId; a null or empty value later means no ID field, position -1.
		Parameter pfieldIdName = parameters.getParameter("inputFieldNameForId");
		if (pfieldIdName != null) {
			StringParamValue vsinput_field_name_id = (StringParamValue) (pfieldIdName.getValueAs(StringParamValue.class));

			sinput_field_name_idResult = (String)vsinput_field_name_id.getValue();
		}
		
		return sinput_field_name_idResult;
	}
	
	private String getInputFieldNameText(Parameters parameters) {
		String sinput_field_name_textResult = input_field_name_text;

		// Key inputFieldNameForText; when absent the name stays null and getRecordChannels builds
		// no channel.
		Parameter pfieldTextName = parameters.getParameter("inputFieldNameForText");
		if (pfieldTextName != null) {
			StringParamValue vsinput_field_name_text = (StringParamValue) (pfieldTextName.getValueAs(StringParamValue.class));

			sinput_field_name_textResult = (String)vsinput_field_name_text.getValue();
		}
		
		return sinput_field_name_textResult;
	}
	
	private String getInputFieldNameLanguage(Parameters parameters) {
		String sinput_field_name_languageResult = input_field_name_language;

		// Key inputFieldNameForLanguage; a null or empty value later means no language field,
		// position -1.
		Parameter pfieldLanguageName = parameters.getParameter("inputFieldNameForLanguage");
		if (pfieldLanguageName != null) {
			StringParamValue vsinput_field_name_language = (StringParamValue) (pfieldLanguageName.getValueAs(StringParamValue.class));

			sinput_field_name_languageResult = (String)vsinput_field_name_language.getValue();
		}
		
		return sinput_field_name_languageResult;
	}
	
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Only the first channel left after custom record channels are filtered out is used; with
		// none, input stays unset.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if(it.hasNext()) {
			input = it.next();
		}
	}

	public void release() {
		if (log.isEnabledFor(Level.INFO))
			log.info("Total time to perform extraction (mapper): " + TimeUtil.getElapsedTime(date));
	}

	public void cancel() {}

}
