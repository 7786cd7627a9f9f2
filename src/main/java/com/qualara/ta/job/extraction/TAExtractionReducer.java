/*
 * Reducer task that writes text-analytics extraction results, where each incoming record carries
 * its record class (CONCEPT, WORD or NONLINGNORMALIZED) as its first field. drainChannel wraps the
 * reduced channel in ShiftRecordChannel and writes the concept, word and non-linguistic-normalized
 * groups in that order, each through its own single-component datawrite stream. init reads the
 * reducer execution stream and job properties, then, under a static lock, counts attached tasks
 * and has the first one build a static NonLingNormalizer and ConceptTypingApplier from the SPSSML
 * and type files named in the stream. getCustomContextInfo hands these shared objects out, and
 * onComplete decrements the count and drops them when the last task finishes, except for two named
 * sessions.
 */
package com.qualara.ta.job.extraction;

import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.extractor.NonLingNormalizer;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AnalyticEngine mapreduce job reducer implemented as an AF stream.
 */

public class TAExtractionReducer extends PollReducerBase<BinRecord, BinRecord> {
	
	/**
	 * Names are compared with the first field of each record; ShiftRecordChannel starts in
	 * CONCEPT, and shift accepts only WORD and NONLINGNORMALIZED.
	 */
	public enum RecordClass { CONCEPT, NONLINGNORMALIZED, WORD, NONE }; 
	
	    private static final Logger log = LogManager.getLogger(TAExtractionReducer.class);
	    /**
	     * Set in init from the ae.locale job property; within this class it is only logged.
	     */
	    private Locale loc;
	    
	    /**
	     * Used for the parameter lookups (session name, compilation mode, resource locations,
	     * languages).
	     */
	    private ExecutionStream exec;			 //grouping part execution stream
	    /**
	     * A second, separately read copy of the same execution.xml.reducer stream, returned by
	     * getStream.
	     */
	    private ExecutionStream stream;
	    private DataModel inputDataModel;
	    /**
	     * Decides in onComplete whether the shared objects survive after the last task detaches.
	     */
	    private String sessionName = null;		 //required to check the current AE component run   
	    
	    /**
	     * Being static, the lock, the counter and the two shared objects are common to every
	     * reducer instance in the JVM.
	     */
	    private static final Object mySpssTextExtractorLock = new Object();		// guards the static resources shared among tasks
	    /**
	     * Incremented once per init and decremented once per onComplete.
	     */
	    private static int nbActiveThreadsUsingSharedResources = 0;	// number of tasks currently attached to the shared resources
	    private static NonLingNormalizer myNonLingNormalizer = null;
	    private static ConceptTypingApplier myConceptTypingApplier = null;
	
	@Override
	public void init(TaskContext context) {
		try {
			//chrono start time
			Date date = new Date();
			// Runs before the reads below, which use the inherited jobProperties and fs fields.
			super.init(context);	
	        
	        exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.reducer", fs);
	        sessionName = getSessionName(exec);
	        if (log.isEnabled(Level.DEBUG)) 
	            log.debug("Grouping reducer stream: "+ exec.toXmlString());

	        // The input data model is optional and stays null when the property is absent.
	        String dmPath = jobProperties.get("input.data.model.reducer");
	        if (dmPath != null) 
	            inputDataModel = PropertyUtils.readFileDataModel(jobProperties, "input.data.model.reducer", fs);
	        
	        loc = new Locale(this.jobProperties.get("ae.locale"));
	        if (log.isEnabled(Level.DEBUG)) 
	            log.debug("Locale : "+ loc);       
	        
	        this.stream = PropertyUtils.readFileExecutionStream(this.jobProperties, "execution.xml.reducer", fs);
	        // fs is replaced only after the stream and data-model reads, so the SPSSML and type
	        // file reads below and makeStream use this provider.
	        this.fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
	        MapReduceHelpers.initEngine(context);
	        
	        // The whole build happens while holding the lock, so a task arriving while the first
	        // one is building waits until the shared objects are ready.
	        synchronized (mySpssTextExtractorLock){
				// Counted before the compilation-mode check, so tasks that return early are still
				// balanced by the decrement in onComplete.
				nbActiveThreadsUsingSharedResources++;
				if (log.isEnabled(Level.INFO))
					log.info("mapper attaches shared SynoRuleManager : total="+ nbActiveThreadsUsingSharedResources);	
				// Null when no component has taAqlCompil, which is not none and so leads to the
				// build path; an unknown mode name makes valueOf throw, and that exception is
				// wrapped below.
				SPSSTextExtractor.CompilationMode taCompilMode = getTaCompilMode(exec); //check input stream configuration
				if (taCompilMode == SPSSTextExtractor.CompilationMode.none){
					if (log.isEnabled(Level.INFO))
						log.info("reuse previous settings");
					// Returns inside the lock and the try and skips the timing log; the static
					// objects are left as they are, which may be the ones onComplete kept for the
					// two retained sessions.
					return;
				}
				// Only the task that takes the count from 0 to 1 builds, and it rebuilds even if
				// objects were kept earlier; e.g. three tasks initializing give counts 1, 2, 3 and
				// only the first reads any files.
				if (nbActiveThreadsUsingSharedResources == 1){								//	-> first task needing the shared resources initializes them
					if (log.isEnabled(Level.INFO)) 
						log.info("initialize NonLing Normalizer ...");
					String inputSpssmlLocation = getXtrReducerInputSpssmlLocation(exec);	
					InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile( new Path(inputSpssmlLocation)));
					SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(inputSpssmlStream);												
					// Closed right after parsing; initConceptTypingApplier opens the same location
					// again on its own.
					IOUtils.close(inputSpssmlStream);
					initNonLingNormalizer(bean);
					
					String inputTypeBaseLocation = getTypeBaseLocation(exec);								
					String inputTypeUserLocation = getTypeUserLocation(exec);								
					// The string is split on commas without trimming, so "en,fr" gives ["en","fr"]
					// and only "en" reaches the applier.
					String[] languages = getTaLanguages(exec); // only the first language is used

					initConceptTypingApplier(inputSpssmlLocation, inputTypeBaseLocation, 
							inputTypeUserLocation, languages[0]);					
				}
				if (log.isEnabled(Level.INFO))
					log.info("Xtr Reducer initialisation completed in " +  TimeUtil.getElapsedTime(date));				
	        }
		}
		catch (Exception e){
			// Any failure during initialization surfaces as an IllegalStateException wrapping the
			// cause.
			throw new IllegalStateException(e);
		}		
	}

	protected void drainChannel(RecordChannel rch) {
        // An empty channel returns before any stream is built, so this task writes no part files.
        if (!rch.getRecordIterator().hasNext()){
            if (log.isEnabled(Level.INFO)) 
                log.info("TAExtractionReducer taskId=" + taskId + " received empty Channel. Skip drainChannel");
            return;
        }						
		// Each output path gets "part-r" plus the task id appended, e.g. task 3 writes concepts
		// under the ta.concepts.path location as part-r3; the three data-model paths follow the
		// same pattern.
		String conceptsOut = new Path(jobProperties.get("ta.concepts.path")).appendPart("part-r"+taskId).asString();
		String conceptsDM = new Path(jobProperties.get("ta.concepts.datamodel.path")).appendPart("part-r"+taskId).asString();
		String wordsOut = new Path(jobProperties.get("ta.words.path")).appendPart("part-r"+taskId).asString();
		String wordDM = new Path(jobProperties.get("ta.words.datamodel.path")).appendPart("part-r"+taskId).asString();
		String nonlingNomalizedOut = new Path(jobProperties.get("ta.nonlingnormalized.path")).appendPart("part-r"+taskId).asString();
		String nonlingNomalizedDM = new Path(jobProperties.get("ta.nonlingnormalized.datamodel.path")).appendPart("part-r"+taskId).asString();
		
		// The wrapper starts in CONCEPT and exposes the input data model without its leading class
		// field.
		ShiftRecordChannel sch = new ShiftRecordChannel(rch); // allow to shift one elem in the parsed record
		
		// Each pass ends when the iterator meets a record of another class; terminate runs in
		// finally so the executor is released even if execute throws. The passes expect records
		// grouped in this order: a group arriving out of order stops the current pass and is not
		// picked up by the later ones.
		StreamExecutor af = getAFExecutor(this.makeStream(sch, false, conceptsOut, conceptsDM));
		try{
		    af.execute();
		}finally{
		    af.terminate();
		}
		
		// shift clears the boundary flag and swaps in the fixed word schema; the record that ended
		// the concept pass is the first one returned here.
		sch.shift(RecordClass.WORD);
		af = getAFExecutor(this.makeStream(sch, false, wordsOut, wordDM));
		try{
		    af.execute();
		}finally{
		    af.terminate();
		}
		
		// Same hand-over for the last group, with the origForm, normalizedForm, lang schema.
		sch.shift(RecordClass.NONLINGNORMALIZED);
		af = getAFExecutor(this.makeStream(sch, false, nonlingNomalizedOut, nonlingNomalizedDM));
		try{
		    af.execute();
		}finally{
		    af.terminate();
		}
		
		if (log.isEnabled(Level.INFO)) 
		    log.info("TAExtractionReducer taskId=" + taskId + " drainChannel completed. Result in:" + conceptsOut + ", " + wordsOut + ", " + nonlingNomalizedOut);
	}
	
	public void onComplete() {
		synchronized (mySpssTextExtractorLock){
			if (log.isEnabled(Level.INFO))
				log.info("TAExtractionReducer completed");
	       	// Balances the increment made in init, including tasks that returned early there.
	       	nbActiveThreadsUsingSharedResources--;
	       	if (log.isEnabled(Level.INFO))
	       		log.info("reducer detaches shared Resources : total="+nbActiveThreadsUsingSharedResources);
	       	// Only the last task to detach decides what happens to the shared objects.
	       	if (nbActiveThreadsUsingSharedResources == 0){
	       		if (log.isEnabled(Level.INFO))
	       			log.info("release SynoRuleManager shared by reducers");
	       		// For these two session names the objects are kept, so a later init whose
	       		// compilation mode is none can reuse them.
	       		if (sessionName.equals("TLASimulation") || sessionName.equals("TRRGetToken")){ // shared resources are kept for these sessions
	       			if (log.isEnabled(Level.INFO))
	       				log.info("keep everything for TLASimulation/TRRGetToken Speed improvement");
	       		}
	       		else {
	       			// After this, getCustomContextInfo returns nulls until a first task rebuilds
	       			// the objects.
	       			myNonLingNormalizer = null;
	       			myConceptTypingApplier = null;
	       		}
	       	}
	    }		
	}

	/**
	 * Builds a stream of one datawrite component with id "0", fed from the channel; bin chooses
	 * AsbfWriter over CsvWriter, and drainChannel always passes false, so output is CSV.
	 */
	private ExecutionStream makeStream(RecordChannel rch, boolean bin, String location, String dmLocation) {
	    return new ExecutionStream(new Components(
	            new StreamComponent(){{
	                this.id = "0";
	                this.componentId = "datawrite";
	                this.moduleId = "datawrite";
	                List<Parameter> params = new ArrayList<Parameter>();
	                
	                Parameter clasParam = new Parameter("class", new StringParamValue(bin?"com.qualara.ae.asbfwriter.AsbfWriter":"com.qualara.ae.csvwriter.CsvWriter"));
	                Parameter configParam = new Parameter("config", new StructParamValue(new Parameter[0]));
	                Parameter writerParam = new Parameter("writer", new StructParamValue(new Parameter[]{clasParam, configParam}));
	
	                Path locationAbsolute = new Path(location);
	                
	                params.add(Parameter.makeStringParam("dataDestination", locationAbsolute.asUri()));
	                params.add(writerParam);
	
	                Path dmLocationAbsolute = new Path(dmLocation);
	                // The data-model destination is passed only when nothing exists at that path
	                // yet, so an existing data-model file is not given to the writer again.
	                if(!fs.exists(dmLocationAbsolute))
	                    params.add(Parameter.makeStringParam("dataModelDestination", dmLocationAbsolute.asUri()));
	                
	                this.parameters = new Parameters(params);
	            }}
	        ),
	        new DataConnections()
	            .connect("0", "application"),
	            null){{
	    	// Binds the channel as application input for component "0", the component wired to
	    	// "application" above.
	    	this.applicationInputData = new IdMapping<TraversableBuilder<RecordChannel>>() {{
	    		this.mapId("0", AFUtils.toTraversableBuilder(rch));
	    	}};
	    }};
	}
	
	/**
	 * Exposes the shared objects under fixed keys; the values are null before any build or after a
	 * release in onComplete.
	 */
	protected Map<String, Object> getCustomContextInfo() {
		Map<String, Object> map = new HashMap<String, Object>();
        map.put("spssTextNonLingNormalizer", myNonLingNormalizer);
        map.put("spssConceptTypingApplier", myConceptTypingApplier);
        return map;
    }	
	
	protected ExecutionStream getStream() {
	    return this.stream;
	}
	
    protected com.qualara.datamodel.DataModel getInputDataModel(){
        return this.inputDataModel;
    }
    
    /**
     * Like the lookups below, it scans components in order, returns the value from the first
     * component that has the parameter and returns null when none has it.
     */
    private String getXtrReducerInputSpssmlLocation(ExecutionStream exec){
    	for (StreamComponent sc: exec.getComponents()){
	    	Parameter resourceLocation = sc.getParameters().getParameter("groupingInputSpssmlLocation");
    		if (resourceLocation != null){
		    	return (String) ((StringParamValue) resourceLocation.getValueAs(StringParamValue.class)).getValue();
    		}		    		    	
    	}
    	return null;
    }

    private String getTypeBaseLocation(ExecutionStream exec){
    	for (StreamComponent sc: exec.getComponents()){
	    	Parameter resourceLocation = sc.getParameters().getParameter("typeBaseLocation");
    		if (resourceLocation != null){
		    	return (String) ((StringParamValue) resourceLocation.getValueAs(StringParamValue.class)).getValue();
    		}		    		    	
    	}
    	return null;
    }
    
    private String getTypeUserLocation(ExecutionStream exec){
    	for (StreamComponent sc: exec.getComponents()){
	    	Parameter resourceLocation = sc.getParameters().getParameter("typeUserLocation");
    		if (resourceLocation != null){
		    	return (String) ((StringParamValue) resourceLocation.getValueAs(StringParamValue.class)).getValue();
    		}		    		    	
    	}
    	return null;
    }
    
    private String[] getTaLanguages(ExecutionStream exec){
    	for (StreamComponent sc: exec.getComponents()){
	    	Parameter lang = sc.getParameters().getParameter("languages");
    		if (lang != null){
		    	String langStr = (String) ((StringParamValue) lang.getValueAs(StringParamValue.class)).getValue();
		   		return langStr.split(",");
    		}		    		    	
    	}
    	return null;
    }    
    
    private SPSSTextExtractor.CompilationMode getTaCompilMode(ExecutionStream exec) {
    	for (StreamComponent sc: exec.getComponents()){
	    	Parameter resourceLocation = sc.getParameters().getParameter("taAqlCompil");
    		if (resourceLocation != null){
		    	// The value must match a CompilationMode constant name exactly.
		    	return SPSSTextExtractor.CompilationMode.valueOf((String) ((StringParamValue) resourceLocation.getValueAs(StringParamValue.class)).getValue());
    		}
    	}
    	return null;
	}

    private String getSessionName(ExecutionStream exec){
    	for (StreamComponent sc: exec.getComponents()){
	    	Parameter param = sc.getParameters().getParameter("sessionName");
    		if (param != null){
		    	return (String) ((StringParamValue) param.getValueAs(StringParamValue.class)).getValue();
    		}		    		    	
    	}
    	return null;
    }

	/**
	 * Overwrites the static field; it is called only from init, while the lock is held.
	 */
	private void initNonLingNormalizer(SPSSMLRawBean bean) {
		myNonLingNormalizer = new NonLingNormalizer();
		myNonLingNormalizer.initFromSPSSML(bean);
	}
    
	private void initConceptTypingApplier(String inputSpssmlLocation, String inputTypeBaseLocation,
			String inputTypeUserLocation, String lang) {
		// Three streams are opened, handed to the applier together with the first language, and
		// closed once it has read them.
		myConceptTypingApplier = new ConceptTypingApplier();
		InputStream inputSpssmlStream = new BufferedInputStream(fs
				.readFile(new Path(inputSpssmlLocation)));
		InputStream inputTypeBaseStream = new BufferedInputStream(fs
				.readFile(new Path(inputTypeBaseLocation)));																							
		InputStream inputTypeUserStream = new BufferedInputStream(fs
				.readFile(new Path(inputTypeUserLocation)));
		myConceptTypingApplier.initWithXtrEnvir(inputSpssmlStream, inputTypeBaseStream, inputTypeUserStream, lang);
		IOUtils.close(inputSpssmlStream);
		IOUtils.close(inputTypeBaseStream);
		IOUtils.close(inputTypeUserStream);
	}
	
    /**
     * Presents one pass over the underlying iterator as successive per-class channels, using a
     * single read-ahead record that carries over from one class to the next.
     */
    private class ShiftRecordChannel implements RecordChannel{
    	
        /**
         * The read-ahead record; consumed false means it has been read from the input but not yet
         * returned.
         */
        private Record last;
        private boolean consumed = true;
        /**
         * Set once a record of another class has been read, so hasNext stays false until shift
         * clears it.
         */
        private boolean nextCategory = false;
    	
        private DataModel dataModel;
        private RecordClass recordClass =RecordClass.CONCEPT;		
	    private RecordIterator rIt = null;
	    
	    public ShiftRecordChannel(RecordChannel rCh){
	        this.dataModel = StripDataModel(rCh.getDataModel());
	        
        	final RecordChannel frCh = rCh;
        	
        	rIt = new RecordIterator(){
        		RecordIterator it = frCh.getRecordIterator();    
        		public boolean hasNext() {
        			// A pending record is judged by its class without reading further, so repeated
        			// hasNext calls give the same answer, and after a shift the held boundary
        			// record is matched against the new class.
        			if (!consumed){
        				if ( ((StringVal) last.getField(0)).getVal().equals(recordClass.name()))
        					return true;
        				else return false;
        			}	
        			boolean hasNext = it.hasNext(); 
        			if(hasNext){
        				Record r = it.next(); 
        				String newClass = ( (StringVal) r.getField(0)).getVal();
        				if (!newClass.equals(recordClass.name()))
        					nextCategory = true;
        				last = r;
        				consumed = false;
        			}
        			// Example in CONCEPT with input CONCEPT a, CONCEPT b, WORD c: a and b are
        			// returned, then c is read, held in last and hasNext gives false.
        			return hasNext && !nextCategory;
        		}
        		public Record next() {
        			// When nothing is pending, next does the read-ahead itself and returns null if
        			// no record of the current class follows.
        			if (consumed)
        				if (!hasNext())
        					return null;          
        			consumed = true;
        			return StripRecord(last);
        		}      
        		// Field i maps to the underlying field i+1 and the count drops by one, e.g.
        		// ["WORD","apple",4,1] reads as ["apple",4,1], which fits the word, nboccs,
        		// isconcept schema.
        		private Record StripRecord(Record record) { // hides the leading record class field
        			
        	    	final Record frecord = record;              	
        	    	return new Record(){
						public DataVal getField(int i) {
							return frecord.getField(i+1);
						}
						public int getNumFields() {
							return frecord.getNumFields() - 1;
						}
        	    	};
        		}	
        		public float getProgress() {
        			// Progress is reported as 0 at all times.
        			return 0;
        		}
        	};
	    }  
	    
	    /**
	     * Copies every field after the first with its name, storage and measure; the role is not
	     * copied.
	     */
	    private DataModel StripDataModel(DataModel dataModel) {
	    	final Fields ffields = dataModel.getFields();	
	    	final DataModel fdm = new DataModel() {{
		    	this.fields = new Fields(){{
		    		int i=0;
	    			for (Field field: ffields){
	    				if (i>0){
	    					addField(new Field(){{
	    						name =field.getName();
	    						storage = field.getStorage();
	    						measure = field.getMeasure();
	    					}});    					
	    				}
	    				i++;
	    			}
		    	}};	    		 	      
		    }};	 

	        return fdm;
	    }
	    
		/**
		 * Sets the class before validating it, so CONCEPT or NONE still change recordClass before
		 * the RuntimeException; valid classes get a fixed three-field schema instead of one
		 * derived from the input.
		 */
		public RecordClass shift(RecordClass rclass){ 
			recordClass = rclass;
			nextCategory = false;
			Fields.Builder fields = new Fields.Builder();
			if (recordClass == RecordClass.WORD){
				fields.addField(new Field.Builder().setName("word").setStorage(Storage.STRING).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
				fields.addField(new Field.Builder().setName("nboccs").setStorage(Storage.INT).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
				fields.addField(new Field.Builder().setName("isconcept").setStorage(Storage.INT).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
			}
			else if (recordClass == RecordClass.NONLINGNORMALIZED){
				fields.addField(new Field.Builder().setName("origForm").setStorage(Storage.STRING).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
				fields.addField(new Field.Builder().setName("normalizedForm").setStorage(Storage.STRING).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());
				fields.addField(new Field.Builder().setName("lang").setStorage(Storage.STRING).setRole(Role.INPUT).setMeasure(Measure.DISCRETE).build());				
			}
			else 
				throw new RuntimeException("shift error");
			this.dataModel = new DataModel.Builder().setFields(fields.build()).build();
			return recordClass;
		}
	    
		public String getName() {
			// The channel name is the current class name, e.g. "WORD" after the first shift.
			return recordClass.toString();
		}
	
		public RecordIterator getRecordIterator() {
			return rIt;
		}
	
		public DataModel getDataModel() {
			return dataModel;
		}
    }
}
