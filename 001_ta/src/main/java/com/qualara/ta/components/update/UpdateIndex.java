/*
 * Reads records whose first field holds a semicolon-separated list of serialized index file names,
 * loads each named file from the serialized index output directory and emits it as a KeyedRecord
 * keyed by its index name. Term, term-pattern and TLA-detail indexes are first rewritten by
 * StorageUpdaterLucene with a lead-term mapping reader and a synonym rules manager; other index
 * types pass through unchanged. init must run before iteration: under a static lock, whichever
 * call raises the shared counter to one builds the dictionary and synonym rules, copies and unzips
 * the lead-term mapping zip to a local temp directory, and opens the reader. release lowers the
 * counter and closes the reader when it reaches zero, so each init needs a matching release.
 */
package com.qualara.ta.components.update;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.StorageUpdaterLucene.IndexName;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class UpdateIndex implements AnalyticComponent, RecordProducer {
	private static final Logger log = Logger.getLogger(UpdateIndex.class); 

	/**
	 * Set by setInputData; its iterator feeds every iterator returned by the output channel.
	 */
	protected RecordChannel inputRecordChannel = null;
	
	/**
	 * Base directory joined with each received file name in next().
	 */
	private String serializedIndexOutputDir = null;
	/**
	 * Directory holding leadterm_mapping.zip, read only while the lead-term mapping is being
	 * prepared.
	 */
	private String hdfsRepositoryPath = null;
	/**
	 * Local base directory of the unzipped lead-term mapping; init replaces it with a temp path
	 * ending in a random UUID.
	 */
	private String leadTermMappingLocalPath = null;
	/**
	 * Guards the counter and the static reader, dictionary and synonym manager, which are shared
	 * by all instances in the JVM.
	 */
	private static final Object prepareLeadTermMappingLock = new Object();
	/**
	 * Number of init calls not yet matched by release; the reader is opened when this becomes 1
	 * and closed when it returns to 0.
	 */
	private static int nbThreadsUsingLeadTermMappingReader = 0;
	private static LeadTermMappingReaderLucene leadTermMappingReader = null;
	private static SynoRulesManager mySynoRulesManager = null;
	/**
	 * Built before mySynoRulesManager, because the TermNormalizer used for the synonym rules is
	 * constructed from this dictionary.
	 */
	private static Dictionary myDictionary = null;

	public void cancel() {

	}

	/**
	 * Exposes exactly one channel whose records come from recordTranslator wrapped around the
	 * input channel.
	 */
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return AFUtils.<RecordChannel>toTraversable(
				new RecordChannel() {

					public String getName() {
						return "RRecordChannel";
					}

					public RecordIterator getRecordIterator() {
						// Each call starts a fresh translation over a new input iterator, so
						// setInputData must have supplied a channel first.
						return recordTranslator( inputRecordChannel.getRecordIterator());
					}
					
					public DataModel getDataModel() {
						return new DataModel.Builder().setFields(new Fields.Builder().addField(
								new Field.Builder().setName("Field1").setStorage(Storage.STRING).setMeasure(Measure.DISCRETE).setRole(Role.INPUT).build())
							.build()).build();
					}
					
				});
	}

	/**
	 * Flattens file-name lists into one record per index file, buffering the names of the current
	 * input record in a queue.
	 */
	RecordIterator recordTranslator( final RecordIterator inputIterator) {
		return new RecordIterator() {
				private Queue<String> queue = new LinkedList<String>();
			
				public boolean hasNext() {
					// Keeps pulling input while nothing is queued, since a record may contain only
					// empty-index names; for "A;B" with neither an empty index, A and B are queued
					// and returned in that order.
					while( queue.isEmpty() && inputIterator.hasNext()){
						Record rec = inputIterator.next();
						// Assumes field 0 is an OpaqueVal; any other type fails on this cast.
						OpaqueVal val = ( OpaqueVal) rec.getField( 0);
						String filenames = IOUtils.stringify(val.asInputStream());
						String[] lfilenames = filenames.split(";");
						for (String filename : Arrays.asList(lfilenames)) {
							// Names starting with the empty-index marker are dropped, so they
							// never reach next().
							if (!filename.startsWith(IndexName.INDEX_EMPTY______.toString())) {
								queue.add(filename);
							}
						}
					}
						
					if( ! queue.isEmpty()) {
						return true;
					}else{ 
						return false;
					}
				}

				// Relies on a prior hasNext() having filled the queue; on an empty queue poll
				// returns null.
				public Record next() {
					String filename = queue.poll();
					if (log.isEnabledFor(Level.INFO))
						log.info("UpdateIndex: filename received index "+filename);
					Path absolutePath = new Path(serializedIndexOutputDir).appendPart(filename);
					byte[] serializedIndex = loadSerializedIndexFromFile(absolutePath);
					// A name without a hyphen makes indexOf return -1 and substring throw; a
					// prefix that is not an IndexName constant makes valueOf throw
					// IllegalArgumentException.
					IndexName indexName = IndexName.valueOf(filename.substring(0, filename.indexOf("-")));//filename:"INDEX_DOCATTRIBUTE-TASKID_m_000001"
					// The full name, task suffix included, goes into the payload while the record
					// key is only the index name, so parts of one index from different tasks share
					// a key.
					String indexNameTaskId = filename;//filename:"INDEX_DOCATTRIBUTE-TASKID_m_000001"

					if (log.isEnabledFor(Level.INFO))
						log.info("UpdateIndex: updating index "+absolutePath+" record key="+indexNameTaskId+" length="+serializedIndex.length);

					// Only these three index types are passed through updateSerializedIndex with
					// the shared reader and rules manager.
					if ( (indexName == IndexName.INDEX_TERM_______ )
							|| (indexName == IndexName.INDEX_TERMPATTERN)
							|| (indexName == IndexName.INDEX_TLADETAIL__) ) {
						byte[] updateSerializedIndex = StorageUpdaterLucene.updateSerializedIndex(serializedIndex, indexName,
								leadTermMappingReader, mySynoRulesManager);
						// Drops the reference to the original buffer so it can be collected while
						// the updated copy is returned.
						serializedIndex = null;// help gc
						return new KeyedRecord(indexName.toString(), new IndexToRecord(indexNameTaskId,updateSerializedIndex));
					} else {
						return new KeyedRecord(indexName.toString(), new IndexToRecord(indexNameTaskId,serializedIndex));
					}
				}

				// Reads the whole file into memory through the registered FileSystemProvider.
				private byte[] loadSerializedIndexFromFile(Path path) {
						FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
						InputStream inputStream = new BufferedInputStream(fs.readFile(path));
						return IOUtils.toRawBytes(inputStream, true);
				}

				// Progress reflects only the input iterator; names still waiting in the queue are
				// not counted.
				public float getProgress() {
						return inputIterator.getProgress();
				}
		};
	}

	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {
			public String getDescription() {
				return "UpdateIndex (Mapper of TA UpdateIndex MR job)";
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

			// No parameters are declared here; init reads them by name instead.
			public Parameters getSupportedParameters() {
				return null;
			}

			public String getComponentId() {
				return "updateindex";
			}

			public String getModuleId() {
				return "ta";
			}
		};
	}

	public void init(ComponentContext context, Parameters parameters) {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("UpdateIndex intialisation");
		
		if (log.isEnabledFor(Level.DEBUG))
			log.debug(parameters.toString());
		
		// A missing parameter leaves the field at its current value, which is null on a fresh
		// instance.
		serializedIndexOutputDir = getSerializedIndexesOuputDir(parameters);
		hdfsRepositoryPath = getHdfsRepositoryPath(parameters);
		synchronized (prepareLeadTermMappingLock) {
			nbThreadsUsingLeadTermMappingReader++;
			// The first caller holds the lock through the whole setup, so a later caller blocks
			// until the shared objects are ready and then returns here.
			if (nbThreadsUsingLeadTermMappingReader>1) {
				if (log.isEnabledFor(Level.INFO))
					log.info("UpdateIndex: leadterm mapping already initialized (skip initialisation)");
				return;
			}

			try {
				// Order matters: initSynonymRulesManager builds a TermNormalizer from the
				// dictionary created by initDictionary.
				initDictionary(parameters);
				initSynonymRulesManager(parameters);
			} catch (Exception e) {
				if(log.isEnabledFor(Level.DEBUG))
					log.debug("Fail starting execution ",e);
				throw new IllegalStateException(e);
			} 

			FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
			if (fs.exists(new Path(leadTermMappingLocalPath))){
				// lead-term-mapping found (nothing to do)
				if (log.isEnabledFor(Level.INFO))
					log.info("UpdateIndex: leadterm mapping index already available in "+leadTermMappingLocalPath);
			} else {
				// The zip is read from the repository path and copied locally, because the reader
				// opens a local filesystem directory.
				String leadTermMappingZipHdfsLocation = new StringBuilder().append(hdfsRepositoryPath).append("/").append("leadterm_mapping.zip").toString();
				InputStream leadTermMappingZipHdfsInputStream = fs.readFile(new Path(leadTermMappingZipHdfsLocation));
				String workingDirectory = TAProperties.LOCAL_FS_TEMP_DIR;
				// One UUID names both the unzip directory and the temporary zip directory, keeping
				// them paired and distinct from other runs that share the temp directory.
				UUID uuid = UUID.randomUUID();
				leadTermMappingLocalPath = workingDirectory + File.separator + "updateindex-mapper-leadtermMapping-" + uuid;
				String tempZipLocalPath = workingDirectory + File.separator + "updateindex-mapper-leadtermMappingZip-" + uuid;
				String tempZipLocalFilePath = tempZipLocalPath + File.separator + "leadterm_mapping.zip";
				try {
					File tempZipLocalDir = new File(tempZipLocalPath);
					File tempZipLocalFile = new File(tempZipLocalFilePath);
					tempZipLocalDir.mkdirs();
					tempZipLocalFile.createNewFile();
					OutputStream tempZipOutputStream = new BufferedOutputStream(new FileOutputStream(tempZipLocalFile));
					// The copy buffer size comes from the read.buffer.size setting, defaulting to
					// 1024 bytes.
					IOUtils.copyStream(leadTermMappingZipHdfsInputStream, tempZipOutputStream, Config.getInt("read.buffer.size",1024), true);
					IOUtils.close(tempZipOutputStream);
					IOUtils.close(leadTermMappingZipHdfsInputStream);	
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}	
				// Unzip
				String leadTermMappingZipLocalPath = tempZipLocalFilePath;
				// Unzips into the DIR_NAME subdirectory of the base path;
				// openLeadTermMappingReader appends the same subdirectory when opening.
				ZipUtils.doUnzip(leadTermMappingZipLocalPath, leadTermMappingLocalPath + File.separator + StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
				if (log.isEnabledFor(Level.INFO)) {
					log.info("UpdateIndex: leadterm mapping index created in "+ leadTermMappingLocalPath);
				}
			}
			//create and open leadTermMappingReader only once
			if (nbThreadsUsingLeadTermMappingReader==1) {
				try {
					leadTermMappingReader = openLeadTermMappingReader();
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}
			}//end if nbThreadsUsingLeadTermMappingReader==1
		}
	}

	/**
	 * Open the LeadTermMappingReader (to read the LeadTerm mapping)
	 * 
	 * @return LeadTermMappingReaderLucene
	 * @throws StorageException
	 */
	private LeadTermMappingReaderLucene openLeadTermMappingReader() throws StorageException {
		// Opens the unzipped mapping as a Lucene FSDirectory under the base path plus DIR_NAME,
		// binds a new reader to it with its own StorageManagerLucene, and opens it; init stores
		// the result in the shared static field.
		Directory hdfsLuceneDirectory = null;
		// Create or get the Lucene directory
		Path leadtermMappingInputDir = new Path(this.leadTermMappingLocalPath).appendPart(StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
		if (log.isEnabledFor(Level.INFO))
            log.info("Reading leadTerm Mapping index from " + leadtermMappingInputDir);
		try {
			hdfsLuceneDirectory = FSDirectory.open(new File(leadtermMappingInputDir.asString()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		StorageManagerLucene storageManager = new StorageManagerLucene();
		LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageManager);
		// Set the directory
		leadTermMappingReader.setDirectory(hdfsLuceneDirectory);
		// Open the indexes
		leadTermMappingReader.open();
		return leadTermMappingReader;
	}

	/**
	 * Falls back to the field's current value when the parameter is absent.
	 */
	private String getSerializedIndexesOuputDir(Parameters parameters) {
		Parameter serializedIndexOutputDirParameter = parameters.getParameter("serializedIndexOutputDir");
		if (serializedIndexOutputDirParameter != null)
			return (String) serializedIndexOutputDirParameter.getValueAs(StringParamValue.class).getValue();
		else
			return serializedIndexOutputDir;
	}

	private String getHdfsRepositoryPath(Parameters parameters) {
		Parameter hdfsRepositoryPathParameter = parameters.getParameter("HdfsRepositoryPath");
		if (hdfsRepositoryPathParameter != null)
			return (String) hdfsRepositoryPathParameter.getValueAs(StringParamValue.class).getValue();
		else
			return hdfsRepositoryPath;
	}
	
	/**
	 * Returns null when absent; both initialisers pass the result straight to new Path.
	 */
	private String getGroupingInputSpssmlLocation(Parameters parameters) {
		Parameter groupingInputSpssmlLocationParameter = parameters.getParameter("groupingInputSpssmlLocation");
		if (groupingInputSpssmlLocationParameter != null)
			return (String) groupingInputSpssmlLocationParameter.getValueAs(StringParamValue.class).getValue();
		else
			return null;
	}

	/**
	 * The value is handed to Language.valueOf in initDictionary, so it must name a constant that
	 * method accepts.
	 */
	private String getLanguage(Parameters parameters) {
		Parameter templateLanguageParameter = parameters.getParameter("template_language");
		if (templateLanguageParameter != null)
			return (String) templateLanguageParameter.getValueAs(StringParamValue.class).getValue(); //ok that the name of the parameter is Template but that the value is the content language
		else 
			return null;
	}

	/**
	 * The last release closes the reader and nulls it, so a later init builds everything again;
	 * the dictionary and synonym manager are left in place.
	 */
	@Override
	public void release() {
		synchronized (prepareLeadTermMappingLock) {
			nbThreadsUsingLeadTermMappingReader--;
			if (nbThreadsUsingLeadTermMappingReader==0) {
				// Close LeadTermMappingReader and cleanup
				try {
					if (log.isEnabledFor(Level.INFO))
						log.info("UpdateIndex : release leadTermMappingReader");
					leadTermMappingReader.close();
					leadTermMappingReader = null;
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {

	}

	/**
	 * Only the first non-custom channel is kept; if none exists, inputRecordChannel stays null.
	 */
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		Traversable<RecordChannel> channels = AFUtils.filterOutCustomRecordChannels(inputData);
		if (channels.hasNext()) {
			inputRecordChannel = channels.next();
		}
	}
	
	/**
	 * Initialize the SynonymRulesManager from the grouping input spssml
	 * @param parameters
	 * @throws GrouperException
	 * @throws SPSSMLHelperException
	 */
	private void initSynonymRulesManager(Parameters parameters) throws GrouperException,
			SPSSMLHelperException {
		// The spssml file is opened twice because the TermNormalizer and the SPSSML loader each
		// consume their own stream.
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar
				.get().getService(FileSystemProvider.class);
		String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(parameters);
		InputStream inputSpssmlStreamForTermNormalizer = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
		TermNormalizer myTermNormalizer = new TermNormalizer(myDictionary, inputSpssmlStreamForTermNormalizer);
		IOUtils.close(inputSpssmlStreamForTermNormalizer);// close at the end of use
		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
		SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(inputSpssmlStream);
		IOUtils.close(inputSpssmlStream);// close at the end of use
	
		// Replaces the shared manager, which every later updateSerializedIndex call in this JVM
		// uses.
		mySynoRulesManager = new SynoRulesManager();
		mySynoRulesManager.initFromSPSSML(bean, myTermNormalizer);
	}
	
	/**
	 * Initialize the Dictionary from the grouping input spssml
	 * 
	 * @param parameters
	 * @throws GrouperException
	 */
	private void initDictionary(Parameters parameters)
			throws GrouperException {
		// The language parameter selects the dictionary language before any words are loaded.
		myDictionary = new Dictionary(Language.valueOf(getLanguage(parameters)));
		myDictionary.loadGoWords(); // load predefined go words list
		String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(parameters);
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
		// User resources come from the same grouping spssml file later used for the synonym rules.
		myDictionary.loadUserResourceFromSpssml(inputSpssmlStream);
		IOUtils.close(inputSpssmlStream);// close at the end of use
	}
}
