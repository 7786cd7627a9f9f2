package com.qualara.ta.components.grouping;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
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

// This component computes for each key (key, primary key, or secondary key)
// the corresponding lead.

// Input: ordered records contain 2 fields <concept, key>, where key can be key, primary key, or secondary key
//          
// Output: records with format <key, lead uid , lead concept , type, structureBonus, entriestoaggregate>
public class ComputeLead implements AnalyticComponent,
		RecordProducer {

	private static final Logger  log = Logger.getLogger(ComputeLead.class);

	// the input
	private RecordChannel        input;

	// required Dictionary
	private Dictionary           myDictionary                  = null;

	// specifies whether to group MWT within grouping 
	// true are only defined when TA nomalization is only done for the starting word of each MWT
	// if this parameter is false; we can have entries such as "키명령 개수" with low score appearing 
	// as lead instead of "키 명령"
	// Attention !! this parameter is redundant with setting in the Dictionary (MWT_NORMALIZATION_TYPE_PROPERTY)
	//     which is created after calling buildGrammar
	//    !!!!!!to put to TRUE, ONLY IF  MWT_NORMALIZATION_TYPE_PROPERTY= ONLY_FIRST_PART
	private boolean bDoFullPartialGroupingOnPerson = false;




	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// A new channel is built on each call from the dictionary and flag set in init and the
		// input chosen in setInputData. Input is null if no channel was found.
		LeadRecordChannel leadRecordChannel = new LeadRecordChannel(
				this.input, this.myDictionary, bDoFullPartialGroupingOnPerson) ;

		// we create a traversable record channel
		List<RecordChannel> out = new ArrayList<RecordChannel>();
		out.add(leadRecordChannel);

		Traversable<? extends RecordChannel> outTr = AFUtils.toTraversable(out
				.iterator());

		return (outTr);

	}




	@Override
	public ComponentDescriptor getDescriptor() {

		return new ComponentDescriptor() {


			public String getDescription() {
				return "Compute Leads (Reducer of TA Grouping MR job)";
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
				return "computelead";
			}


			public String getModuleId() {
				return "tadirector";
			}
		};

	}




	@Override
	public void init(ComponentContext context, Parameters parameters) {

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("* ComputeLead intialisation");
		
		if (log.isEnabledFor(Level.DEBUG))
			log.debug(parameters.toString());
		
		this.myDictionary = (Dictionary) context.getProperties().getAs(
				"spssTextDictionary", Dictionary.class);

		// Stays false unless the parameter is given. Per the warning above, only set it to true
		// when the dictionary normalizes just the first part of each MWT.
		bDoFullPartialGroupingOnPerson = getDoFullPartialGrouping( parameters);

	}




	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		// to be honest, we do not expect any container channel to be provided
		// so we ignore this
	}




	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {

		// Only the first non-custom record channel is used, and others are ignored. With none,
		// input silently keeps its previous value, null at first, and nothing is logged.
		Traversable<RecordChannel> it = AFUtils
				.filterOutCustomRecordChannels(inputData);

		if (it.hasNext()) {
			input = it.next();
		}

	}




	@Override
	public void release() {
	}




	@Override
	public void cancel() {
	}




	/**
	 * Returns the parameter value when it is present. Otherwise it returns the field's current
	 * value, so calling init again without the parameter keeps the earlier setting.
	 */
	private boolean getDoFullPartialGrouping(Parameters parameters) {

		Parameter doFullPartialGrouping = parameters.getParameter("doFullPartialGroupingOnPerson");
		// else; we keep the current value
		if (doFullPartialGrouping != null)
			// overwrite the current value with the parameter
			return doFullPartialGrouping.getValueAs(BoolParamValue.class).getValue();
		else
			return this.bDoFullPartialGroupingOnPerson;
	}

	
}
