/*
 * Reads lists of serialized index file names from a single input channel, loads each named file
 * from the index directory, and emits one keyed record per index. Term, term-pattern and
 * TLA-detail indexes are rewritten through StorageUpdaterLucene before they are emitted, and a
 * type index produced by that rewrite is emitted as an extra record. The rewrite uses a lead-term
 * mapping reader and a synonym rules manager held in static fields and shared by every instance.
 * The first init, counted under a static lock, builds these, and the matching last release closes
 * the reader and deletes the local copies. setInputData and init must run before
 * getRecordChannels' iterator is pulled.
 */
package com.qualara.ta.components.update;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.StorageUpdaterLucene.IndexName;
import com.ibm.spss.textanalytics.StorageUpdaterLucene.StorageUpdaterIndexPair;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.synorules.SynoRulesManagerDefault;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.ibm.spss.textanalytics.utils.ZipUtils;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.components.IndexToRecord;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class UpdateIndex implements AnalyticComponent, RecordProducer {

	private static final Logger log = LogManager.getLogger(UpdateIndex.class);
	/**
	 * Set by setInputData and dereferenced by every record iterator, so it must be non-null before
	 * iteration starts.
	 */
	protected RecordChannel inputRecordChannel = null;
	/**
	 * Directory against which each incoming file name is resolved; if the parameter is absent,
	 * init keeps the current value.
	 */
	private String serializedIndexOutputDir = null;
	private String hdfsRepositoryPath = null;
	/**
	 * Static and guarded by prepareLeadTermMappingLock: set by the first init that unzips the
	 * mapping and cleared by the last release.
	 */
	private static String leadTermMappingLocalPath = null;
	private static String templeadTermMappingZipLocalPath = null;
	/**
	 * Dereferenced only when a term index arrives, so it must be set by then; the value "none"
	 * turns on the last flag of the term update.
	 */
	private String outputFormat =  null;
	
	// To avoid reading the same leadterm mapping index several times, one single reader is shared
	private static final Object prepareLeadTermMappingLock = new Object();
	// To know when the unique reader is needed and when it can be released
	private static int nbThreadsUsingLeadTermMappingReader = 0;
	// to avoid to initialise the leadterm mapping reader in the map funtion, 
	// and so to read each time the item mapped from leadtermMapping lucene index
	private static LeadTermMappingReaderLucene leadTermMappingReader = null;
	/**
	 * Built once by the first init, after myDictionary, and then shared by all instances for every
	 * update.
	 */
	private static SynoRulesManager mySynoRulesManager = null;
	private static Dictionary myDictionary = null;
	
	
	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// The single output channel builds a fresh translator on each getRecordIterator call, so
		// each iterator has its own queues.
		return AFUtils.toTraversable(new RecordChannel[] { new RecordChannel() {
			
			@Override
			public String getName() {
				return "RRecordChannel";
			}
			
			@Override
			public RecordIterator getRecordIterator() {
				return recordTranslator(inputRecordChannel.getRecordIterator());
			}
			
			@Override
			public DataModel getDataModel() {
				// Declares one discrete string input field, although the records produced are
				// keyed index records.
				return new DataModel.Builder()
				.setFields(new Fields.Builder()
						 .addField(new Field.Builder().setName("Field1").setStorage(Storage.STRING).setMeasure(Measure.DISCRETE).setRole(Role.INPUT).build())
						 .build())
				.build();
			}
		} });
	}
	
	RecordIterator recordTranslator(final RecordIterator ri) {
		// Expands each input record into one output record per listed index file, plus any type
		// index that a rewrite produces.
		return new RecordIterator() {
			
			// File names that are still pending; typeIndex holds a type index from the last
			// rewrite that has not yet been emitted.
			private Queue<String> queue = new LinkedList<String>();
			private Queue<byte[]> typeIndex = new LinkedList<byte[]>();
			String typeIndexNameTaskId = null;

			@Override
			public boolean hasNext() {
				// A pending type index is the next element, so no input is read.
				if (!typeIndex.isEmpty()){
					return true;
				}
				// Keeps pulling input until at least one usable name is queued or the input ends,
				// so records that list only empty indexes are skipped silently.
				while (queue.isEmpty() && ri.hasNext()) {
					Record rec = ri.next();
					OpaqueVal val = (OpaqueVal) rec.getField(0);
					String filenames = IOUtils.stringify(val.asInputStream());
					// The field's bytes form a semicolon-separated list; for example "a;b" queues
					// a and then b, except names that start with the empty-index name.
					String[] lfilenames = filenames.split(";");
					for (String filename : Arrays.asList(lfilenames)) {
						// specific case for empty index
						if (!filename.startsWith(IndexName.INDEX_EMPTY______.toString())){
							queue.add(filename);
						}
					}
				}
				if (!queue.isEmpty()){
					return true;
				}
				return false;
			}

			@Override
			public com.qualara.datarecord.Record next() {
				// A pending type index is always emitted before the next file, so it directly
				// follows the main index it came from.
				if (!typeIndex.isEmpty()){
					byte[] index = typeIndex.poll();
					return new KeyedRecord(IndexName.INDEX_TYPE_______.toString(), new IndexToRecord(typeIndexNameTaskId, index));
				}
				
				// Names must look like "<IndexName>-<task>"; the part before the first '-' must be
				// an IndexName constant, or valueOf throws.
				String filename = queue.poll();
				if (log.isEnabled(Level.INFO)) { log.info("UpdateIndex: filename received index " + filename); }
				Path absolutePath = new Path(serializedIndexOutputDir).appendPart(filename);
				byte[] serializedIndex = loadSerializedIndexFromFile(absolutePath);
				IndexName indexName = IndexName.valueOf(filename.substring(0, filename.indexOf("-")));
				// The full file name, task part included, becomes the record's inner key.
				String indexNameTaskId = filename;
				if (log.isEnabled(Level.INFO)) { log.info("UpdateIndex: updating index " + absolutePath + " record key=" + indexNameTaskId + " length=" + serializedIndex.length); }
				// Only these three index kinds are rewritten; every other kind is passed on as the
				// raw bytes that were read.
				if (indexName == IndexName.INDEX_TERM_______ || indexName == IndexName.INDEX_TERMPATTERN || indexName == IndexName.INDEX_TLADETAIL__){
					// The last argument is true only for a term index when outputFormat is "none".
					StorageUpdaterIndexPair updateSerializedIndex = StorageUpdaterLucene.updateSerializedIndex(
							serializedIndex,
							indexName,
							leadTermMappingReader,
							mySynoRulesManager,
							indexName == IndexName.INDEX_TERM_______ && outputFormat.equals("none"));
					// Drops the raw bytes so that only the updated pair stays reachable.
					serializedIndex = null;
					if (updateSerializedIndex.typeIndex != null){
						typeIndex.add(updateSerializedIndex.typeIndex);
						// The key takes the segment after the first '-': "INDEX_TERM_______-7"
						// gives "INDEX_TYPE_______-7". A task id that contains another '-' is cut
						// at that '-'.
						typeIndexNameTaskId = IndexName.INDEX_TYPE_______.toString() + "-" + indexNameTaskId.split("-")[1];
					}
					// The main index is returned now; the queued type index follows on the next
					// call.
					return new KeyedRecord(indexName.toString(), new IndexToRecord(indexNameTaskId, updateSerializedIndex.mainIndex));
				}
				else{
					return new KeyedRecord(indexName.toString(), new IndexToRecord(indexNameTaskId, serializedIndex));
				}
			}
			
			/**
			 * Returns the indexes from the index folder on hdfs
			 * 
			 */
			private byte[] loadSerializedIndexFromFile(Path path){
				FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
				// Reads the whole file into one array, so memory use grows with the size of the
				// index.
				InputStream inputStream = new BufferedInputStream(fs.readFile(path));
				return IOUtils.toRawBytes(inputStream, true);
			}


			@Override
			public float getProgress() {
				// Progress reflects only the upstream input, not file names that are queued but
				// not yet emitted.
				return ri.getProgress();
			}
			
		};
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {
			
			@Override
			public String getDescription() {
				return "UpdateIndex (Mapper of TA UpdateIndex MR job)";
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
				// No parameters are declared; init reads serializedIndexOutputDir,
				// HdfsRepositoryPath, outputFormat, groupingInputSpssmlLocation and
				// template_language by name.
				return null;
			}

			@Override
			public String getComponentId() {
				return "updateindex";
			}

			@Override
			public String getModuleId() {
				return "tadirector";
			}

		};
	}




	@Override
	public void init(ComponentContext context, Parameters parameters) {
		if (log.isEnabled(Level.DEBUG)) { log.debug("UpdateIndex intialisation"); } 
		if (log.isEnabled(Level.DEBUG)) { log.debug(parameters.toString()); } 
		
		// Per-instance settings are read on every init, before the shared setup, so instances that
		// skip the shared setup still get them.
		serializedIndexOutputDir = getSerializedIndexesOuputDir(parameters);
		hdfsRepositoryPath = getHdfsRepositoryPath(parameters);
		outputFormat = getOutputFormat(parameters);
		
		// Get leadtermmapping index and open a LeadTermMappingReaderLucene on it
		synchronized (prepareLeadTermMappingLock) {
			// Every init increments the count, even when a later step returns early or throws, so
			// each matching release keeps the count balanced.
			nbThreadsUsingLeadTermMappingReader++;
			// Only the first user builds the shared state; later users return at once and rely on
			// the statics already set.
			if (nbThreadsUsingLeadTermMappingReader > 1) {
				if (log.isEnabled(Level.INFO)) { log.info("UpdateIndex: leadterm mapping already initialized (skip initialisation)"); }
				return;
			}
			try {
				// The dictionary must come first, because the synonym rules manager builds its
				// TermNormalizer from myDictionary.
				initDictionary(parameters);
				initSynonymRulesManager(parameters);
			}
			 catch (Exception e) {
				if (log.isEnabled(Level.DEBUG)){ log.debug("Fail starting execution ", e);}
				// The count stays incremented, so release is still needed to balance it.
				throw new IllegalStateException(e);
			}
			
			FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
			// LeadtermMapping index needs to be unzipped when starting
			if (fs.exists(new Path(leadTermMappingLocalPath))){
				if (log.isEnabled(Level.INFO)) { log.info("UpdateIndex: leadterm mapping index already available in " + leadTermMappingLocalPath); }
			}
			else {
				String LeadtermMappingZipHdfsLocation = hdfsRepositoryPath + "/" + "leadterm_mapping.zip";
				// Without the zip, init returns without opening a reader, so leadTermMappingReader
				// stays null and updates receive null.
				if (!fs.exists(new Path(LeadtermMappingZipHdfsLocation))){
					return;
				}
				else{
					InputStream LeadtermMappingZipHdfsInputStream = fs.readFile(new Path(LeadtermMappingZipHdfsLocation));
			    String workingDirectory = TAProperties.LOCAL_FS_TEMP_DIR;
					UUID uuid = UUID.randomUUID();
			    // The random UUID suffix keeps each setup's directories apart from others under
			    // the same temporary directory.
			    leadTermMappingLocalPath = workingDirectory + File.separator + "updateindex-mapper-leadtermMapping" + "-" + uuid;
			    templeadTermMappingZipLocalPath = workingDirectory + File.separator + "updateindex-mapper-leadtermMappingZip" + "-" + uuid;
			    String templeadTermMappingZipLocalFilePath = templeadTermMappingZipLocalPath + File.separator + "leadterm_mapping.zip";
			    try {
			    	File templeadTermMappingZipLocalPathOutputDir = new File(templeadTermMappingZipLocalPath);
			    	File templeadTermMappingZipLocalPathOutputFile = new File(templeadTermMappingZipLocalFilePath);
			    	templeadTermMappingZipLocalPathOutputDir.mkdirs();
			    	templeadTermMappingZipLocalPathOutputFile.createNewFile();
		    		OutputStream templeadTermMappingZipLocalPathOutputStream = new BufferedOutputStream(new FileOutputStream(templeadTermMappingZipLocalPathOutputFile));
		    		// Copies the zip from the repository file system to the local file, using the
		    		// "read.buffer.size" setting with a default of 1<<10, which is 1024.
		    		IOUtils.copyStream(LeadtermMappingZipHdfsInputStream, templeadTermMappingZipLocalPathOutputStream, Config.getInt("read.buffer.size",1<<10), true );
		    		IOUtils.close(templeadTermMappingZipLocalPathOutputStream);
		    		IOUtils.close(LeadtermMappingZipHdfsInputStream);
		    	} catch (FileNotFoundException e) {
		    		throw new RuntimeException(e);
		    	} catch (IOException e) {
		    		throw new RuntimeException(e);
		    	}
			    String leadTermMappingZipLocalPath = templeadTermMappingZipLocalFilePath;
			    // Unzips into the subdirectory that openLeadTermMappingReader later opens.
			    ZipUtils.doUnzip(leadTermMappingZipLocalPath, leadTermMappingLocalPath + File.separator + StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
					if (log.isEnabled(Level.INFO)) { log.info("UpdateIndex: leadterm mapping index created in " + leadTermMappingLocalPath); }
				}
			}

    	// Reached only by the first user, so the reader is opened once, and while the lock is held
    	// other inits wait for it.
    	if (nbThreadsUsingLeadTermMappingReader == 1) {
				try {
					leadTermMappingReader = openLeadTermMappingReader();
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}
    	}
		}
	}
	
	/**
	 * Opens a Lucene FSDirectory on the unzipped mapping under leadTermMappingLocalPath, so init
	 * must set that path before this runs.
	 */
	private LeadTermMappingReaderLucene openLeadTermMappingReader()
			throws StorageException {
		Directory hdfsLuceneDirectory = null;
		Path leadtermMappingInputDir = new Path(leadTermMappingLocalPath).appendPart(StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
		if (log.isEnabled(Level.INFO)) {
			log.info("Reading leadTerm Mapping index from " + leadtermMappingInputDir);
		}
		FSDirectory directory;
		try {
		directory = FSDirectory.open(new File(leadtermMappingInputDir.asString()));
		} catch (IOException e) {
		throw new RuntimeException(e);
		}
		// read
		StorageManagerLucene storageManager = new StorageManagerLucene();
		LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageManager);
		leadTermMappingReader.setDirectory(directory);
		leadTermMappingReader.open();		
		return leadTermMappingReader;
	}
	
	/**
	 * Falls back to the current field value, which is null on a new instance.
	 */
	private String getSerializedIndexesOuputDir(Parameters parameters){
		Parameter serializedIndexOutputDirParameter = parameters.getParameter("serializedIndexOutputDir");
		if (serializedIndexOutputDirParameter != null){
			return (String) serializedIndexOutputDirParameter.getValueAs(StringParamValue.class).getValue();
		}
		else {
			return serializedIndexOutputDir;
		}
	}
	
	private String getHdfsRepositoryPath(Parameters parameters){
		Parameter hdfsRepositoryPathParameter = parameters.getParameter("HdfsRepositoryPath");
		if (hdfsRepositoryPathParameter != null){
			return (String) hdfsRepositoryPathParameter.getValueAs(StringParamValue.class).getValue();
		}
		else {
			return hdfsRepositoryPath;
		}
	}
	
	/**
	 * Returns null when absent; both initDictionary and initSynonymRulesManager read this
	 * location.
	 */
	private String getGroupingInputSpssmlLocation(Parameters parameters){
		Parameter groupingInputSpssmlParameter = parameters.getParameter("groupingInputSpssmlLocation");
		if (groupingInputSpssmlParameter != null){
			return (String) groupingInputSpssmlParameter.getValueAs(StringParamValue.class).getValue();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns null when absent; initDictionary passes this to Language.valueOf.
	 */
	private String getLanguage(Parameters parameters){
		Parameter languageParameter = parameters.getParameter("template_language");
		if (languageParameter != null){
			return (String) languageParameter.getValueAs(StringParamValue.class).getValue();
		}
		else {
			return null;
		}
	}

	private String getOutputFormat(Parameters parameters){
		Parameter outputFormatParameter = parameters.getParameter("outputFormat");
		if (outputFormatParameter != null){
			return (String) outputFormatParameter.getValueAs(StringParamValue.class).getValue();
		}
		else {
			return null;
		}
	}

	@Override
	public void release() {
		synchronized (prepareLeadTermMappingLock) {
			// Every release decrements the count; only the one that brings it to zero with an open
			// reader tears down the shared state.
			nbThreadsUsingLeadTermMappingReader--;

			// If no reader was opened, for example because the zip was missing, the count reaches
			// zero but no directories are deleted.
			if (nbThreadsUsingLeadTermMappingReader == 0 && leadTermMappingReader != null) {
				try {
					if (log.isEnabled(Level.INFO)) {
						log.info("UpdateIndex : release leadTermMappingReader");
					}
					// The reader is closed before its directory is deleted, and the static paths
					// are reset so that the next first init copies and unzips again.
					leadTermMappingReader.close();
					leadTermMappingReader = null;
					if (leadTermMappingLocalPath != null ){
						if (log.isEnabled(Level.INFO)) { log.info("delete path: " + leadTermMappingLocalPath); }
						FileUtils.deletePath(leadTermMappingLocalPath, true);
						leadTermMappingLocalPath = null;
					}
					if (templeadTermMappingZipLocalPath != null ){
						if (log.isEnabled(Level.INFO)) { log.info("delete path: " + templeadTermMappingZipLocalPath); }
						FileUtils.deletePath(templeadTermMappingZipLocalPath, true);
						templeadTermMappingZipLocalPath = null;
					}
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> arg0) {
		// Should not do anything - we declare data as inputData
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Only the first remaining channel is used; any others are ignored.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if (it.hasNext()) {
			inputRecordChannel = it.next();
		}
	}
	
	/**
	 * Reads the SPSSML file twice: once to build the TermNormalizer and once to parse it into a
	 * bean. Each stream is closed right after use, and the rules are then loaded from the bean.
	 */
	private void initSynonymRulesManager(Parameters parameters) throws GrouperException, SPSSMLHelperException{
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
		String groupingInputSpssmlLocation =  getGroupingInputSpssmlLocation(parameters);
		InputStream inputSpssmlStreamForTermNormalizer = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
		TermNormalizer myTermNormalizer = new TermNormalizer(myDictionary, inputSpssmlStreamForTermNormalizer);
		IOUtils.close(inputSpssmlStreamForTermNormalizer);
		// load the SPSSML from the input file
		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
		SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(inputSpssmlStream);
		IOUtils.close(inputSpssmlStream);
		mySynoRulesManager = new SynoRulesManagerDefault();
		mySynoRulesManager.initFromSPSSML(bean, myTermNormalizer);
	}
	
	/**
	 * Builds the dictionary for the given language, loads its go words, and then loads user
	 * resources from the same SPSSML file.
	 */
	private void initDictionary(Parameters parameters) throws GrouperException{
		myDictionary  = new Dictionary(Language.valueOf(getLanguage(parameters)));
		myDictionary.loadGoWords();
		String groupingInputSpssmlLocation =  getGroupingInputSpssmlLocation(parameters);
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
		myDictionary.loadUserResourceFromSpssml(inputSpssmlStream);
		IOUtils.close(inputSpssmlStream);
	}
	


}
