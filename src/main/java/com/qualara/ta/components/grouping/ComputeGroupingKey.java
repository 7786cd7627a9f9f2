/*
 * Sets up a record-producing step that computes grouping keys for each concept. init reads three
 * collaborators from the context properties: a term normalizer, a syno rules manager and a concept
 * typing applier. It also reads an optional buildLinksInclusion flag. setInputData keeps a single
 * input channel. getRecordChannels then passes all of these to one ConceptWithLeadRecordChannel,
 * which does the per-record work. Both init and setInputData must run before getRecordChannels, or
 * the channel is built with the null defaults.
 */
package com.qualara.ta.components.grouping;

import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

// This component computes for each single concept or MWT the corresponding Grouping key
//
// Outputs: records of format :
//Key
//leadterm key, primary key, or secondary key
//Value
//matching Records include lead, type, fullysubstituted...

public class ComputeGroupingKey implements AnalyticComponent, RecordProducer {

	private static final Logger					 log		   = Logger
																  .getLogger(ComputeGroupingKey.class);

	// the input
	private RecordChannel input;

	// required normalizer
	private TermNormalizer   myTermNormalizer		= null;
	/**
	 * Passed to the channel as its syno rules manager. The channel skips syno rules entirely when
	 * this is null.
	 */
	private SynoRulesManager myIncExcSynoMgr		= null;
	/**
	 * The channel uses this only to type a lead produced by syno rules, when that lead's record is
	 * first emitted.
	 */
	private ConceptTypingApplier myConceptTypingApplier = null;

	//if true, will generate inclusion links
	private Boolean            buildLinksInclusion = false;


	/**
	 * Builds a new channel on every call. Each construction attaches to the channel's shared
	 * static lead cache, so each call adds one more user of that cache.
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {

		ConceptWithLeadRecordChannel rchConcept = new  ConceptWithLeadRecordChannel(myTermNormalizer,
														myIncExcSynoMgr,
														myConceptTypingApplier,
														this.isBuildLinksInclusion(),
														input );

		// we create a traversable record channel with one channel
		List<RecordChannel> out = new ArrayList<RecordChannel>();
		// The output traversable always holds exactly one channel.
		out.add(rchConcept);
		Traversable<? extends RecordChannel> outTr = AFUtils.toTraversable(out
				.iterator());

		return (outTr);

	}




	/**
	 * getSupportedParameters returns null, so buildLinksInclusion is not declared here even though
	 * init reads it.
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {


			public String getDescription() {
				return "compute Grouping key (map of TA Grouping MR job)";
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
				return "computegroupingkey";
			}


			public String getModuleId() {
				return "tadirector";
			}
		};
	}




	@Override
	public void init(ComponentContext context, Parameters parameters) {
		
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("get Grouper from TAGroupingMapper");
		
		// Each collaborator is looked up by a fixed property key. Any key absent from the context
		// leaves that field as whatever getAs returns for it.
		this.myTermNormalizer = (TermNormalizer) context.getProperties()
				.getAs("spssTextTermNormalizer",
						TermNormalizer.class);

		this.myIncExcSynoMgr = (SynoRulesManager) context.getProperties()
				.getAs("spssTextSynoRulesManager",
						SynoRulesManager.class);
		this.myConceptTypingApplier = (ConceptTypingApplier) context.getProperties().getAs(
										"spssConceptTypingApplier",
										ConceptTypingApplier.class);

		// The flag is overwritten only when the parameter is present. Otherwise it keeps its
		// default of false.
		if (parameters.getParameter("buildLinksInclusion") != null)
			this.setBuildLinksInclusion(parameters.getValueOf("buildLinksInclusion",
					BoolParamValue.class).getValue());

	}




	/**
	 * @return the buildLinksInclusion
	 */
	public Boolean isBuildLinksInclusion() {
		return buildLinksInclusion;
	}




	/**
	 * @param GenerateLinksInclusion
	 *            the buildLinksInclusion to set
	 */
	public void setBuildLinksInclusion(Boolean GenerateLinksInclusion) {
		this.buildLinksInclusion = GenerateLinksInclusion;
	}




	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		// to be honest, we do not expect any container channel to be provided
		// so we ignore this
	}




	/**
	 * Custom record channels are filtered out first. Only the first remaining channel is kept and
	 * any others are ignored.
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("ComputeGroupingKey: " + inputData.toString());
		Traversable<RecordChannel> it = AFUtils
				.filterOutCustomRecordChannels(inputData);

		if (it.hasNext()) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("ComputeGroupingKey: inputData hasNext !!");
			// When no channel remains, input stays null and is handed to the channel as is.
			input = it.next();
		} else
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("ComputeGroupingKey: inputData not hasNext !!");
	}




	@Override
	public void release() {
	}




	@Override
	public void cancel() {
	}

}
