/*
 * Builds the record channel that runs concept and word extraction over text records, as one step
 * of a larger job. The framework first calls init, which reads a task id, engine objects and
 * settings from the context properties and the component parameters. It then calls setInputData,
 * which keeps the first non-custom input channel. Finally getRecordChannels resolves the
 * configured field names to positions in that channel's data model and hands everything to a
 * single ConceptAndWordRecordChannel. The date taken in init is reported as elapsed time when
 * release is called.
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each setting field below starts with a default, and init overwrites it only when the matching
 * context property or parameter is present.
 */
public class ComputeConceptAndWord implements AnalyticComponent, RecordProducer {
    /**
     * log4j Logger
     */
    private static final Logger log = Logger.getLogger(ComputeConceptAndWord.class);

    /**
     * Input channel chosen in setInputData; getRecordChannels reads its data model, so it must be
     * set before a channel is built.
     */
    private RecordChannel input;
    /**
     * Stays -1 when the context has no TASKID, which makes init stop early and leave every other
     * field at its default.
     */
    private int myTaskId = -1;

    /**
     * The four engine objects are taken from context properties in init and passed unchanged to
     * the record channel.
     */
    private Dictionary myDictionary = null;
    private SPSSTextExtractor myExtractor = null;
    private ConceptTypingApplier myConceptTypingApplier = null;
    private SynoRulesManager mySynoRulesManager = null;

    private boolean bSaveResultInRepository = true;
    private boolean bDebugMode = false;
    /**
     * Set by getIsTLA from the mode parameter.
     */
    private boolean isTLA = false;
    private String serializedIndexOutputDir = null;
    private String template_language;
    private boolean bCompilAndloadGraphOnly = false;
    private boolean bParagraphMode = false;
    /**
     * The paragraph bounds default to 1 and 300 characters and are only forwarded to the record
     * channel.
     */
    private int iMinCharInParagraph = 1;
    private int iMaxCharInParagraph = 300;

    /**
     * Both values come from Enum.valueOf on a context string, so a name that matches no constant
     * throws IllegalArgumentException during init.
     */
    private TAProperties.ExtractionSolution extractionSolution = null;
    private TAProperties.ExtractionSolution currentPass = null;

    private String outputFormat = null;

    private String input_field_name_id = null;
    private String input_field_name_text = null;
    private String input_field_name_language = null;

    /**
     * Set at the very start of init, before the task id check, and read by release to log total
     * extraction time.
     */
    private Date date;

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        RecordChannel rchConcept;
        // A channel is built only when the component is not in compile-and-load-graph-only mode
        // and a text field name was given.
        if (!bCompilAndloadGraphOnly && input_field_name_text != null) {
            int input_field_text = input.getDataModel().getFields().getFieldPos(input_field_name_text);
            // -1 marks an absent id field; the language field below uses the same marker when its
            // name is null or empty.
            int input_field_id = -1;
            if (input_field_name_id != null && !input_field_name_id.isEmpty())
                input_field_id = input.getDataModel().getFields().getFieldPos(input_field_name_id);

            int input_field_language = -1;
            if (input_field_name_language != null && !input_field_name_language.isEmpty())
                input_field_language = input.getDataModel().getFields().getFieldPos(input_field_name_language);

            rchConcept = new ConceptAndWordRecordChannel(input, myTaskId, myDictionary, myExtractor,
                    myConceptTypingApplier, mySynoRulesManager, template_language, isTLA, bDebugMode, bParagraphMode,
                    iMinCharInParagraph, iMaxCharInParagraph, bSaveResultInRepository, extractionSolution, currentPass,
                    outputFormat, input_field_id, input_field_text, input_field_language, serializedIndexOutputDir);
        } else {
            // in compile-only mode, or when no text field name is set,
            // there is nothing to extract: return no channel.
            List<RecordChannel> out = new ArrayList<RecordChannel>();
            // With no channel returned, the component produces no records.
            return AFUtils.toTraversable(out.iterator());
        }

        // On the normal path exactly one channel is returned.
        List<RecordChannel> out = new ArrayList<RecordChannel>();
        out.add(rchConcept);
        return AFUtils.toTraversable(out.iterator());

    }

    @Override
    public ComponentDescriptor getDescriptor() {
        // Fixed identification for the framework: the component id and module id below name this
        // component.
        return new ComponentDescriptor() {

            @Override
            public String getDescription() {
                return "Compute concepts and word (mapper of TA Extraction MR job)";
            }

            @Override
            public String getVendor() {
                return "IBM";
            }

            @Override
            public String getCopyright() {
                return "Copyright IBM Corp. 2014";
            }

            @Override
            public String getVersion() {
                return "0.1";
            }

            @Override
            public Parameters getSupportedParameters() {
                return null;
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

    @Override
    public void init(ComponentContext context, Parameters parameters) {

        // The task id is read before anything else because it decides whether the rest of init
        // runs.
        if (context.getProperties().containsKey("TASKID"))
            myTaskId = (Integer) context.getProperties().getAs("TASKID", Integer.class);
        // Taken before the early return so release can still compute an elapsed time when there is
        // no task id.
        date = new Date();
        // Example: no TASKID leaves bCompilAndloadGraphOnly false and input_field_name_text null,
        // so getRecordChannels takes the empty branch and returns no channel.
        if (myTaskId == -1)
            // do nothing
            return;

        if (log.isEnabledFor(Level.INFO))
            log.info("ComputeConceptAndWord initialisation");

        if (context.getProperties().containsKey("TASKID"))
            myTaskId = (Integer) context.getProperties().getAs("TASKID", Integer.class);

        // Unlike the settings read from parameters, this flag and the extraction settings below
        // come from context properties.
        if (context.getProperties().containsKey("saveResultInRepository"))
            bSaveResultInRepository = (Boolean) context.getProperties().getAs("saveResultInRepository", Boolean.class);
        if (log.isEnabledFor(Level.INFO))
            log.info("ComputeConceptAndWord: SaveResultInRepository=" + bSaveResultInRepository);

        if (context.getProperties().containsKey("extractionSolution"))
            extractionSolution = TAProperties.ExtractionSolution.valueOf((String) context.getProperties().getAs(
                    "extractionSolution", String.class));

        if (log.isEnabledFor(Level.INFO))
            log.info("ComputeConceptAndWord: extractionSolution=" + extractionSolution);

        if (context.getProperties().containsKey("extractionSolutionCurrentPass"))
            currentPass = TAProperties.ExtractionSolution.valueOf((String) context.getProperties().getAs(
                    "extractionSolutionCurrentPass", String.class));

        if (log.isEnabledFor(Level.INFO))
            log.info("ComputeConceptAndWord: currentPass=" + currentPass);

        if (context.getProperties().containsKey("outputFormat"))
            outputFormat = (String) context.getProperties().getAs("outputFormat", String.class);

        if (log.isEnabledFor(Level.INFO))
            log.info("ComputeConceptAndWord: outputFormat=" + outputFormat);

        // The engine objects are fetched without a containsKey check, unlike the properties above.
        myDictionary = (Dictionary) context.getProperties().getAs("spssTextDictionary", Dictionary.class);
        myExtractor = (SPSSTextExtractor) context.getProperties().getAs("spssTextExtractor", SPSSTextExtractor.class);
        myConceptTypingApplier = (ConceptTypingApplier) context.getProperties().getAs("spssConceptTypingApplier",
                ConceptTypingApplier.class);
        mySynoRulesManager = (SynoRulesManager) context.getProperties().getAs("spssTextSynoRulesManager",
                SynoRulesManager.class);

        // Each helper returns the parameter value when present and otherwise the field's current
        // value, which is still its default at this point.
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

    /**
     * Reads the boolean debugMode parameter; absent means the current field value is kept.
     */
    private boolean getDebugMode(Parameters parameters) {
        Parameter debugMode = parameters.getParameter("debugMode");
        if (debugMode != null)
            return debugMode.getValueAs(BoolParamValue.class).getValue();
        return this.bDebugMode;
    }

    private boolean getParagraphMode(Parameters parameters) {
        Parameter paragraphMode = parameters.getParameter("paragraphMode");
        if (paragraphMode != null)
            return paragraphMode.getValueAs(BoolParamValue.class).getValue();
        return this.bParagraphMode;
    }

    /**
     * Reads minCharInParagraph as an integer parameter; without it the default of 1 stays.
     */
    private int getMinCharInParagraph(Parameters parameters) {
        Parameter minCharInParagraph = parameters.getParameter("minCharInParagraph");
        if (minCharInParagraph != null)
            return minCharInParagraph.getValueAs(IntParamValue.class).getValue().intValue();
        return this.iMinCharInParagraph;
    }

    /**
     * Reads maxCharInParagraph as an integer parameter; without it the default of 300 stays.
     */
    private int getMaxCharInParagraph(Parameters parameters) {
        Parameter maxCharInParagraph = parameters.getParameter("maxCharInParagraph");
        if (maxCharInParagraph != null)
            return maxCharInParagraph.getValueAs(IntParamValue.class).getValue().intValue();
        return this.iMaxCharInParagraph;
    }

    private String getSerializedIndexesOuputDir(Parameters parameters) {
        Parameter pserializedIndexOutputDir = parameters.getParameter("serializedIndexOutputDir");
        if (pserializedIndexOutputDir != null)
            return pserializedIndexOutputDir.getValueAs(StringParamValue.class).getValue();
        return this.serializedIndexOutputDir;
    }

    /**
     * Any mode other than "concept", compared ignoring case, counts as TLA: "Concept" gives false
     * and "tla" gives true.
     */
    private boolean getIsTLA(Parameters parameters) {
        Parameter ptaMode = parameters.getParameter("mode");
        if (ptaMode != null) {
            return !ptaMode.getValueAs(StringParamValue.class).getValue().equalsIgnoreCase("concept");
        }
        return this.isTLA;
    }

    /**
     * The flag arrives as a string and Boolean.valueOf treats only "true", in any case, as true,
     * so "yes" or "1" give false.
     */
    private boolean isCompilAndloadGraphOnly(Parameters parameters) {
        Parameter pCompilAndloadGraphOnly = parameters.getParameter("compilAndloadGraphOnly");
        if (pCompilAndloadGraphOnly != null) {
            return Boolean.valueOf(pCompilAndloadGraphOnly.getValueAs(StringParamValue.class).getValue());
        }
        return this.bCompilAndloadGraphOnly;
    }

    /**
     * Template language is forwarded as-is to the record channel.
     */
    private String getTemplateLanguage(Parameters parameters) {
        Parameter pTemplateLanguage = parameters.getParameter("template_language");
        if (pTemplateLanguage != null)
            return pTemplateLanguage.getValueAs(StringParamValue.class).getValue();
        return this.template_language;
    }

    /**
     * Name of the id field; getRecordChannels treats null or empty as no id field.
     */
    private String getInputFieldNameId(Parameters parameters) {
        Parameter pfieldIdName = parameters.getParameter("inputFieldNameForId");
        if (pfieldIdName != null)
            return pfieldIdName.getValueAs(StringParamValue.class).getValue();
        return this.input_field_name_id;
    }

    /**
     * Name of the text field; when it stays null no extraction channel is built.
     */
    private String getInputFieldNameText(Parameters parameters) {
        Parameter pfieldTextName = parameters.getParameter("inputFieldNameForText");
        if (pfieldTextName != null)
            return pfieldTextName.getValueAs(StringParamValue.class).getValue();
        return this.input_field_name_text;
    }

    /**
     * Name of the language field; null or empty means no per-record language field.
     */
    private String getInputFieldNameLanguage(Parameters parameters) {
        Parameter pfieldLanguageName = parameters.getParameter("inputFieldNameForLanguage");
        if (pfieldLanguageName != null)
            return pfieldLanguageName.getValueAs(StringParamValue.class).getValue();
        return this.input_field_name_language;
    }

    /**
     * Container inputs are not used by this component.
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are dropped, and only the first remaining channel is kept; any
        // further channels are ignored.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext()) {
            input = it.next();
        }
    }

    /**
     * Nothing is done on cancel, so work already started by the record channel is not stopped
     * here.
     */
    @Override
    public void cancel() {

    }

    /**
     * Only logs timing; the engine objects are not released by this component.
     */
    @Override
    public void release() {
        if (log.isEnabledFor(Level.INFO))
            log.info("Total time to perform extraction (mapper): " + TimeUtil.getElapsedTime(date));
    }

}
