/*
 * Builds the reduce-side stage of term grouping by handing one upstream record channel, a shared
 * dictionary and a person-grouping flag to a LeadRecordChannel. init fetches the dictionary from
 * the context properties and resolves the flag from an optional parameter, and setInputData picks
 * the input channel. getRecordChannels reads all three fields at call time, so it needs init and
 * setInputData to run first. The nested adapter exposes an extracted-term record as a fixed
 * nine-field Record.
 */
package com.qualara.ta.components.grouping;

import com.ibm.spss.textanalytics.extractor.XtrRecord;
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
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Compute Leads (reducer of TA Grouping MR job)
 *
 */
public class ComputeLead implements AnalyticComponent, RecordProducer {
	
	private static final Logger log = Logger.getLogger(ComputeLead.class);
	
	/**
	 * The first non-custom channel passed to setInputData; it is null until then.
	 */
	private RecordChannel input;
	/**
	 * Taken from the context property spssTextDictionary during init.
	 */
	private Dictionary myDictionary = null;
	/**
	 * Starts as false and is replaced only when init finds the doFullPartialGroupingOnPerson
	 * parameter.
	 */
	private boolean bDoFullPartialGroupingOnPerson = false;

	
	//=========================================================================
	/**
	 * record representation of a XtrRecord
	 */
	public class XtrRecordToRecord implements Record {
		/**
		 * The wrapped extracted-term record; every getField call reads it live, so changes to it
		 * show through the adapter.
		 */
		private XtrRecord record = null;
		public XtrRecordToRecord(XtrRecord record) { this.record = record; }
		
		@Override
		public DataVal getField(int pos) {
			// Positions 0 to 8 map in order to concept, begin offset, end offset, language,
			// occurrence count, type name, lead, full-substitution flag and key, matching
			// getNumFields of 9.
			if (pos == 0) return new StringVal(record.getConcept());
			if (pos == 1) return new IntVal(record.getOffsetBegin());
			if (pos == 2) return new IntVal(record.getOffsetEnd());
			if (pos == 3) return new StringVal(record.getLang());
			if (pos == 4) return new IntVal(record.getNbOccs());
			if (pos == 5) return new StringVal(record.getTypeName());
			// A null lead becomes a single space, so consumers always receive a non-null string.
			if (pos == 6) return new StringVal(record.getLead()==null?" ":record.getLead());
			// The boolean is encoded as the string "1" or "0" rather than as a numeric value.
			if (pos == 7) return new StringVal(record.isFullySubstitued()?"1":"0");
			if (pos == 8) return new StringVal(record.getKey());
			// Any position outside 0 to 8, including negative ones, yields null rather than an
			// exception.
			return null;
		}
		
		@Override
		public int getNumFields() { return 9; }
	}
	//=========================================================================
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		
		// The channel receives the current input, dictionary and flag, so calling this before init
		// or setInputData passes nulls or the default false.
		LeadRecordChannel leadRecordChannel = new LeadRecordChannel(input, myDictionary, bDoFullPartialGroupingOnPerson);
		List<RecordChannel> out = new ArrayList<RecordChannel>();
		out.add(leadRecordChannel);

		// Exactly one output channel is exposed.
		return AFUtils.toTraversable(out.iterator());
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {

			@Override
			public String getDescription() {
				return "Compute Leads (Reducer of TA Grouping MR job)";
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
				return "computelead"; // populate simply with class name
			}

			@Override
			public String getModuleId() {
				return "ta"; // typically "ta" for text analytics
			}
		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		
		if (log.isEnabledFor(Level.DEBUG)) log.debug("* ComputeLead intialisation");
		if (log.isEnabledFor(Level.DEBUG)) log.debug(parameters.toString());
		// The dictionary is shared through context properties under a fixed key, not supplied as a
		// parameter.
		myDictionary = context.getProperties().getAs("spssTextDictionary", Dictionary.class);
		
		// The helper falls back to the field's current value, so a missing parameter leaves the
		// flag unchanged.
		bDoFullPartialGroupingOnPerson = getDoFullPartialGrouping(parameters);
	}

	/**
	 * Container inputs are ignored; only record data is consumed.
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom channels are filtered out and only the first remaining one is used, so any extra
		// channels are silently ignored.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if(it.hasNext()) {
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
	 * bDoFullPartialGroupingOnPerson can be overrided by component param doFullPartialGroupingOnPerson
	 * @param parameters
	 */
	private boolean getDoFullPartialGrouping(Parameters parameters) {
		// For example, a parameter set to true returns true. With no parameter, the method returns
		// the field's existing value, which is false unless an earlier init set it.
		Parameter doFullPartialGrouping = parameters.getParameter("doFullPartialGroupingOnPerson");
		if (doFullPartialGrouping !=null){
			return doFullPartialGrouping.getValueAs(BoolParamValue.class).getValue();
		}
		return bDoFullPartialGroupingOnPerson;
	}

}
