/*
 * Builds the map-side stage of term grouping by wrapping one upstream record channel in a
 * ConceptWithLeadRecordChannel that applies synonym rules and computes grouping keys. init pulls a
 * term normalizer and a synonym-rules manager from the context properties and reads an optional
 * boolean parameter, while setInputData picks the input channel. getRecordChannels captures
 * whatever those fields hold at the moment it is called, so the framework must call init and
 * setInputData first.
 */
package com.qualara.ta.components.grouping;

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

/**
 * Compute Grouping key 
 *
 */
public class ComputeGroupingKey implements AnalyticComponent, RecordProducer {
	
	private static final Logger log = Logger.getLogger(ComputeGroupingKey.class);

	/**
	 * The upstream channel chosen by setInputData; it stays null until a non-custom channel
	 * arrives.
	 */
	private RecordChannel input;
	private TermNormalizer myTermNormalizer = null;
	private SynoRulesManager mySynoRulesManager = null;
	/**
	 * Defaults to false and changes only when init finds the buildLinksInclusion parameter or the
	 * setter is called.
	 */
	private Boolean buildLinksInclusion = false;

	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {

		// The channel keeps references to the current normalizer, rules manager, flag and input,
		// so later changes to these fields do not reach a channel that already exists.
		ConceptWithLeadRecordChannel rchConcept = new ConceptWithLeadRecordChannel (myTermNormalizer, mySynoRulesManager, isBuildLinksInclusion(), input);
		List<RecordChannel> out = new ArrayList<RecordChannel>();
		out.add(rchConcept);

		// Exactly one output channel is exposed.
		return AFUtils.toTraversable(out.iterator());
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {

			@Override
			public String getDescription() {
				return "compute Grouping key (map of TA Grouping MR job)";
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
				return "computegroupingkey"; // populate simply with class name
			}

			@Override
			public String getModuleId() {
				return "ta"; // typically "ta" for text analytics
			}
		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("get Grouper from TAGroupingMapper");
		// Both helpers come from shared context properties under fixed keys rather than from
		// component parameters, so every component in the same context sees the same instances.
		myTermNormalizer = context.getProperties().getAs("spssTextTermNormalizer", TermNormalizer.class);
		mySynoRulesManager = context.getProperties().getAs("spssTextSynoRulesManager", SynoRulesManager.class);

		// The value is applied only when the parameter exists, so an absent parameter keeps the
		// previous value, which is false on first use.
		if(parameters.getParameter("buildLinksInclusion") !=null)
			setBuildLinksInclusion(parameters.getValueOf("buildLinksInclusion", BoolParamValue.class).getValue());

	}

	/**
	 * indicate if inclusion links should be computed
	 */
	public Boolean isBuildLinksInclusion() {
		return buildLinksInclusion;
	}
	
	public void setBuildLinksInclusion(Boolean GenerateLinksInclusion) {
		this.buildLinksInclusion = GenerateLinksInclusion;
	}
	
	/**
	 * Container inputs are ignored; this component reads records only.
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("ComputeGroupingKey: " + inputData.toString());
		// Custom channels are dropped, and only the first remaining channel is kept, so any
		// further channels are ignored. If none remain, input keeps its prior value.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if(it.hasNext()) {
			if (log.isEnabledFor(Level.DEBUG)) log.debug("ComputeGroupingKey: inputData hasNext !!");
			input = it.next();
		}
		else {
			if (log.isEnabledFor(Level.DEBUG)) log.debug("ComputeGroupingKey: inputData not hasNext !!");
		}
	}

	@Override
	public void release() {
	}

	@Override
	public void cancel() {
	}
}
