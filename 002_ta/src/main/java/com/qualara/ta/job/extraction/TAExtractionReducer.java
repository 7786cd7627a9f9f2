/*
 * Reads an execution stream, an optional input data model and a locale from the job properties,
 * then loads an SPSSML resource to build a NonLingNormalizer that is handed to the framework
 * through the custom context map. drainChannel then writes the reduced records into three outputs:
 * concepts with the binary AsbfWriter, and words and non-linguistic normalized forms with the
 * CsvWriter. Each incoming record starts with a class-name field, and ShiftRecordChannel cuts the
 * single input into one pass per class. This needs the CONCEPT records first, then WORD, then
 * NONLINGNORMALIZED, each in one unbroken run. init must complete before drainChannel runs.
 */
package com.qualara.ta.job.extraction;

import com.ibm.spss.textanalytics.extractor.NonLingNormalizer;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.PollReducerBase;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TAExtractionReducer extends PollReducerBase<BinRecord, BinRecord> {
	/**
	 * The first field of every input record holds one of these names as a string; records are
	 * matched by comparing it with name().
	 */
	public static enum RecordClass {
		CONCEPT, NONLINGNORMALIZED, WORD, NONE
	}
	private static final Logger log = Logger
			.getLogger(TAExtractionReducer.class);
	
	private Locale loc; 
	/**
	 * Used only to find the SPSSML location; stream below is read from the same property and is
	 * the one returned by getStream.
	 */
	private ExecutionStream exec;
	private ExecutionStream stream;
	/**
	 * Stays null when the input.data.model.reducer property is absent.
	 */
	private DataModel inputDataModel;
	
	/**
	 * Built in init from the SPSSML bean and exposed to the stream through getCustomContextInfo.
	 */
	private NonLingNormalizer myNonLingNormalizer = null;

	@Override
	public void init(final TaskContext context) {
		try {
			Date date = new Date();
			super.init(context);
			
			exec = PropertyUtils.readFileExecutionStream(jobProperties,
			"execution.xml.reducer", fs);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Grouping reducer stream: " + exec.toXmlString());
			}
			// The data model is read only when its property is set, so getInputDataModel may
			// return null.
			String dmPath=jobProperties.get("input.data.model.reducer");
			if (dmPath!=null){
				this.inputDataModel = PropertyUtils.readFileDataModel(jobProperties, "input.data.model.reducer", fs);
			}
			
			// determine the locale
			this.loc = new Locale(jobProperties.get("ae.locale")); 
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Locale : "+this.loc);
			}
			stream = PropertyUtils.readFileExecutionStream(jobProperties,
					"execution.xml.reducer", fs);
			
			// Replaces the inherited file system after the property files have been read, so the
			// SPSSML read and the exists check in makeStream go through the registered provider.
			fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
			MapReduceHelpers.initEngine(context);

			if (log.isEnabledFor(Level.INFO)){
				log.info("initialize NonLing Normalizer ...");
			}
			// Retrieve the SPSSML file
			String inputSpssmlLocation = getXtrReducerInputSpssmlLocation(exec);
			InputStream inputSpssmlStream=new BufferedInputStream(fs.readFile(new Path(inputSpssmlLocation)));
			SPSSMLRawBean bean=SPSSMLUtils.loadSPSSML(inputSpssmlStream);
			IOUtils.close(inputSpssmlStream); 
			
			initNonLingNormalizer(bean); 
			
			if (log.isEnabledFor(Level.INFO)){
				log.info("Xtr Reducer initialisation completed in "+TimeUtil.getElapsedTime(date));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs three write streams in turn over one wrapper channel that shares a single iterator over
	 * the input. Each pass stops at the first record of another class, and shift hands that
	 * buffered record to the next pass. Each output file is named part-r plus the task id, placed
	 * under its own configured directory.
	 */
	protected void drainChannel(RecordChannel rch) {
		String conceptsOut = new Path(jobProperties.get("ta.concepts.path"))
				.appendPart("part-r" + taskId).asString();
		String conceptsDM=jobProperties.get("ta.concepts.datamodel.path"); 
		String wordsOut = new Path(jobProperties.get("ta.words.path"))
				.appendPart("part-r" + taskId).asString();
		String wordDM=jobProperties.get("ta.words.datamodel.path");
		String nonlingNomalizedOut = new Path(jobProperties.get("ta.nonlingnormalized.path"))
		.appendPart("part-r" + taskId).asString();
		String nonlingNomalizedDM=jobProperties.get("ta.nonlingnormalized.datamodel.path");
		
		// The concept pass uses the input data model with its class field removed; later passes
		// get fixed schemas from shift.
		ShiftRecordChannel sch=new ShiftRecordChannel(rch);
		//concept
		StreamExecutor af = getAFExecutor(makeStream(sch,true,conceptsOut,conceptsDM));
		try {
			af.execute();
		} finally {
			// terminate runs even when execute throws, so each executor is released before the
			// next one is built.
			af.terminate();
		}
		
		// Without this shift the channel would keep nextCategory set and the word pass would read
		// nothing.
		sch.shift(RecordClass.WORD);
		
		//words 
		af = getAFExecutor(makeStream(sch,false,wordsOut,wordDM));
		try {
			af.execute();
		} finally {
			af.terminate();
		}
		
		sch.shift(RecordClass.NONLINGNORMALIZED);
		
		//nonlingNormalized 
		af = getAFExecutor(makeStream(sch,false,nonlingNomalizedOut,nonlingNomalizedDM));
		try{
			af.execute();
		}finally{
			af.terminate(); 
		}
	}

	/**
	 * Builds a one-component stream whose datawrite node reads from the given channel. bin picks
	 * the binary AsbfWriter over the CsvWriter, and the component's output is connected to the
	 * application.
	 */
	private ExecutionStream makeStream(final RecordChannel rch,final boolean bin, final String location, final String dmLocation) {
		return new ExecutionStream(new Components(
				new StreamComponent(){{
					id = "0";
					componentId = "datawrite";
					moduleId = "datawrite";
					List<Parameter> params = new ArrayList<Parameter>();
					Parameter clasParam = new Parameter("class", new StringParamValue(bin?"com.qualara.ae.asbfwriter.AsbfWriter":"com.qualara.ae.csvwriter.CsvWriter"));
					Parameter configParam = new Parameter("config", new StructParamValue());
					Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam,configParam));
					Path locationAbsolute = new Path(location);
					params.add(Parameter.makeStringParam("dataDestination", locationAbsolute.asUri()));
					params.add(writerParam);
					
					// the data model is only written when it does not exist yet
					Path dmLocationAbsolute = projectPath.concat(new Path(dmLocation));
					if(!fs.exists(dmLocationAbsolute)){
						params.add(Parameter.makeStringParam("dataModelDestination", dmLocationAbsolute.asUri()));
					}
					
					parameters = new Parameters(params);
				}}), 
				
				new DataConnections()
						.connect("0", "application"), null) {
			{
				applicationInputData = new IdMapping<TraversableBuilder<RecordChannel>>() {
					{
						// Component id 0 is fed directly from the channel, so the stream pulls
						// records through ShiftRecordChannel's iterator.
						mapId("0", AFUtils
								.toTraversableBuilder(rch));
					}
				};
			}
		};
	}

	/**
	 * Puts the normalizer built in init into the context map under the key
	 * spssTextNonLingNormalizer.
	 */
	protected Map<String, Object> getCustomContextInfo() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("spssTextNonLingNormalizer", this.myNonLingNormalizer);
		return map;
	}
	
	protected ExecutionStream getStream() {
		return this.stream;
	}
	
	protected DataModel getInputDataModel() {
		return this.inputDataModel;
	}
	
	/**
	 * Scans components in stream order and returns the string value of the first match, or null
	 * when no component has the parameter.
	 */
	private String getXtrReducerInputSpssmlLocation(ExecutionStream exec){
		for (final StreamComponent sc : exec.getComponents()) {
				Parameter resourceLocation=sc.getParameters().getParameter("groupingInputSpssmlLocation"); 
				if (resourceLocation != null){
					return ((StringParamValue)resourceLocation.getValueAs(StringParamValue.class)).getValue(); 
				}
			}
		return null;
	}
	
	private void initNonLingNormalizer(SPSSMLRawBean remDictBean){
		this.myNonLingNormalizer = new NonLingNormalizer();
		this.myNonLingNormalizer.initFromSPSSML(remDictBean);
	}
	
	/**
	 * A one-record lookahead over the source iterator. last holds the pulled record and consumed
	 * tells whether it has been handed out yet. A record of another class is kept in last, not
	 * dropped, so it becomes the first record of the next pass.
	 */
	private class ShiftRecordChannel implements RecordChannel{
		private Record last; 
		private boolean consumed=true; 
		/**
		 * Set when a pulled record's class differs from recordClass; only shift clears it.
		 */
		private boolean nextCategory=false; 
		private DataModel dataModel; 
		private RecordClass recordClass=RecordClass.CONCEPT; 
		private RecordIterator rIt=null; 
		public ShiftRecordChannel(RecordChannel rCh){
			dataModel=StripDataModel(rCh.getDataModel());
			final RecordChannel sourceChannel=rCh;
			rIt=new RecordIterator(){
				RecordIterator it=sourceChannel.getRecordIterator();
				@Override
				public boolean hasNext() {
					// A pending record is offered again only if it belongs to the current class; a
					// WORD record left over from the concept pass makes this return true after
					// shift(WORD).
					if ( !consumed){
						if ( ((StringVal)last.getField(0)).getVal().equals(recordClass.name())){
							return true; 
						}else{
							return false; 
						}
					}else{
						boolean hasNext = it.hasNext();
						if(hasNext){
							Record r=it.next(); 
							String newClass=((StringVal)r.getField(0)).getVal();
							// For example, during the CONCEPT pass a WORD record arriving here is
							// buffered, and hasNext returns false, ending the pass.
							if (! (newClass.equals(recordClass.name()))){
								nextCategory=true;
							}
							last=r; 
							consumed=false; 
							
						}
						return hasNext && (!nextCategory);
					}
				}

				@Override
				public Record next() {
					// Works without a prior hasNext call by pulling through hasNext itself;
					// returns null once the input or the current class is exhausted.
					if(!consumed||hasNext()){
						consumed=true;
						return StripRecord(last);
					}else{
						return null;
					}
				}
				
				// hides the leading record class field
				private Record StripRecord(Record record){
					final Record originalRecord=record;
					return new Record() {
						
						@Override
						public DataVal getField(int index) {
							// Index 0 of the stripped record maps to index 1 of the original, so
							// the field count drops by one.
							return originalRecord.getField(index+1);
						}
						
						@Override
						public int getNumFields() {
							return originalRecord.getNumFields()-1;
						}
					};
				}

				// Progress is not tracked and is always reported as 0.
				public float getProgress() {
					return 0;
				}
			};
		}

		/**
		 * Copies every field except the first, keeping name, storage and measure, so it matches
		 * the records returned by StripRecord.
		 */
		private DataModel StripDataModel(final DataModel dataModel) {
			final Fields sourceFields=dataModel.getFields(); 
			return new DataModel(){{
				fields=new Fields(){{
					int i=0;
		            for (Field field:sourceFields){
		            	if(i>0){
		            		addField(new Field() {{
		            			name=field.getName();
		            			storage=field.getStorage(); 
		            			measure=field.getMeasure();
		            		}});
		            	}
		            	i++;
		            }
				}};
			}}; 
		}
		
		/**
		 * Switches to the given class and clears nextCategory so the buffered record can be read
		 * in the new pass. The data model becomes a fixed three-field schema for that class rather
		 * than a stripped copy of the input model. Any class other than WORD or NONLINGNORMALIZED
		 * throws.
		 */
		public RecordClass shift(RecordClass recordClass){
			this.recordClass=recordClass;
			this.nextCategory=false; 
			Fields.Builder fields=new Fields.Builder(); 
			
			if (this.recordClass==RecordClass.WORD){
				fields.addField(new Field.Builder().setName("word").setStorage(Storage.STRING).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
				fields.addField(new Field.Builder().setName("nboccs").setStorage(Storage.INT).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
				fields.addField(new Field.Builder().setName("isconcept").setStorage(Storage.INT).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
			}else if (this.recordClass==RecordClass.NONLINGNORMALIZED){
				fields.addField(new Field.Builder().setName("origForm").setStorage(Storage.STRING).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
				fields.addField(new Field.Builder().setName("normalizedForm").setStorage(Storage.STRING).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
				fields.addField(new Field.Builder().setName("lang").setStorage(Storage.STRING).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
			}else{
				throw new RuntimeException("shift error");
			}
			this.dataModel=new DataModel.Builder().setFields(fields.build()).build();
			return this.recordClass;
		}
		
		public String getName(){
			return this.recordClass.toString();
		}

		@Override
		public RecordIterator getRecordIterator() {
			return rIt;
		}

		@Override
		public DataModel getDataModel() {
			return this.dataModel;
		}
		
	}

}
