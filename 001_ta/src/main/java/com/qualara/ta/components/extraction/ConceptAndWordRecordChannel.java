/*
 * Turns a stream of input text records into concept and word records. Each document, or each
 * paragraph in paragraph mode, goes through the text extractor, its results go into in-memory
 * Lucene indexes, and every extracted concept is counted in a concept cache shared by all
 * instances. Document concepts leave the channel only when that cache evicts them, or when the
 * last active instance invalidates it at end of input, so each carries the count built up across
 * documents and threads. When an emitted concept has occurrences, its tokens are counted in a
 * shared word cache, and words are queued as separate records. For task 0, synonym-rule targets
 * and follows are emitted before any document, and the indexes are serialized to files when they
 * grow large and when input ends.
 */
package com.qualara.ta.components.extraction;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.ibm.spss.textanalytics.ExtendedBreakIterator;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageUpdaterLucene.IndexName;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TAProperties;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Every instance increments a static counter of active cache users, and its iterator decrements it
 * once at end of input. The final flush of the shared concept cache therefore happens only when an
 * iterator is read until hasNext returns false.
 */
public class ConceptAndWordRecordChannel implements RecordChannel {
	
	private static final Logger log = Logger.getLogger(ConceptAndWordRecordChannel.class);
	boolean bDebugMode = false;
	boolean bSaveResultsInRepository = true;
	boolean bSaveResultInRepositoryNbOccThreshold = true;
	/**
	 * Used in generated document ids and index file names; the value 0 also selects the instance
	 * that emits the synonym-rule targets and follows.
	 */
	int myTaskId;
	Dictionary myDictionary = null;
	SPSSTextExtractor myExtractor = null;
	SynoRulesManager mySynoRulesManager = null;
	/**
	 * Language given to the extractor when no language field is configured, and reported by follow
	 * records.
	 */
	String template_language = "en";
    RecordChannel input = null;
	ExtractionWriterLucene extractionIndexer = null;
	TLAWriterLucene tlaIndexer = null;
	/**
	 * Directory for serialized index files; when null the indexes are still serialized but nothing
	 * is written.
	 */
	String serializedIndexOutputDir = null;
	/**
	 * In paragraph mode each document is split by an ExtendedBreakIterator paragraph instance
	 * built from the two bounds below, and each paragraph is extracted as its own text.
	 */
	private boolean paragraphMode = false;
	private int iMinCharInParagraph = 1;
	private int iMaxCharInParagraph = 300;
	
	/**
	 * Defining record used in cache
	 *
	 */
	private class XtrWord {
		/**
		 * Holds a word form, its occurrence count and whether it appeared alone as a whole
		 * concept. These objects live in the static word cache, so several iterators may update
		 * the same one; that is why the count and flag accessors are synchronized.
		 */
		private String form;
		private int nboccs;
		private boolean isConcept;
		
		XtrWord(String form){
			this.form = form; this.nboccs = 0; this.isConcept = false;
		}
		public String getForm() {
			return form;
		}
		public synchronized int getNboccs() {
			return nboccs;
		}
		public synchronized void incrementNboccs() {
			this.nboccs++;
		}
		public synchronized boolean isConcept() {
			return isConcept;
		}
		public synchronized void setConcept(boolean isConcept) {
			this.isConcept = isConcept;
		}
	}
	
	
	/**
	 * Exposes an XtrWord as a four-field record: a constant WORD tag, the form, the count and a
	 * 0/1 concept flag. Values are read when getField is called, so they show the shared word's
	 * state at that moment rather than when it was queued.
	 */
	public class XtrWordToRecord implements Record {
		XtrWord word = null;
		public XtrWordToRecord(XtrWord word) {
			super();
			this.word = word;
		}

		@Override
		public DataVal getField(int pos) {
			if(pos == 0){
				return new StringVal("WORD");
			} else if(pos == 1){
				if(word.getForm() == null)
					throw new RuntimeException();
				return new StringVal(word.getForm());
			} else if(pos == 2){
				// Reports the stored count plus one, e.g. a stored count of 3 is output as 4.
				return new IntVal(word.getNboccs()+1);
			} else if(pos == 3){
				return new IntVal(word.isConcept()?1:0);
			} else throw new RuntimeException("Unexpected field pos: " + pos);
		}

		public int getNumFields() {
			return 4;
		}
	}
	

	/**
	 * The input record being processed; it is kept between calls so later paragraphs of the same
	 * document are read from it.
	 */
	protected Record currentRec;
	/**
	 * Positions of the id, text and language fields in input records; -1 for id or language means
	 * a generated id or template_language is used instead.
	 */
	private int input_field_id=-1;
	private int input_field_text=-1;
	private int input_field_language=-1;
	
	ArrayList<XtrRecord> listConceptsToFlush = null;
	/**
	 * Guards nbActiveThreadsUsingCache, lRemovedConceptsFromCache and the creation and release of
	 * the two static caches, which every instance of this class shares.
	 */
	private final static Object myRemovedConceptsFromCacheLock = new Object();
	/**
	 * The instance whose iterator brings this count to zero flushes the whole concept cache.
	 */
	private static int nbActiveThreadsUsingCache = 0;
	/**
	 * Filled by the concept cache's removal listener and drained by takeRemovedConceptsFromCache.
	 * Any iterator may drain concepts that another iterator's insertions evicted.
	 */
	private static List<XtrRecord> lRemovedConceptsFromCache = new ArrayList<XtrRecord>();
	/**
	 * Maps a concept form to its running record; occurrences are counted here, and a record is
	 * emitted only once it leaves the cache.
	 */
	private static Cache<String, XtrRecord> mapCacheConcepts = null;
	/**
	 * Maps a word form to its shared XtrWord. A word is queued for output when it enters this
	 * cache, so a word that was evicted and is seen again is queued again.
	 */
	private static Cache<String, XtrWord> mapCacheWords = null;
	
	public ConceptAndWordRecordChannel(RecordChannel input,
			final int taskId,
			Dictionary myDictionary, 
			SPSSTextExtractor myExtractor, 
			SynoRulesManager mySynoRulesManager,
			String template_language,
			boolean isTLA,
			boolean bDebugMode,
			boolean paragraphMode,int iMinCharInParagraph,int iMaxCharInParagraph,
			boolean bSaveResultsInRepository,
			boolean bSaveResultInRepositoryNbOccThreshold,
			int input_field_id,
			int input_field_text,
			int input_field_language,
			String serializedIndexOutputDir
			) {
		if(log.isEnabledFor(Level.DEBUG)) log.debug("ConceptAndWordRecordChannel : myExtractor="+myExtractor);
		// The first instance created while none is active builds fresh caches; later instances
		// reuse the ones already there.
		synchronized(myRemovedConceptsFromCacheLock) {
			if(nbActiveThreadsUsingCache == 0) {
				mapCacheConcepts = CacheBuilder.newBuilder()
					       .maximumSize(500000)
					       .removalListener(new RemovalListener<String, XtrRecord>() {
					    	    @Override
					            public void onRemoval(RemovalNotification<String, XtrRecord> notification) {
					              //callback : put an XtrRecord event into the output queue
					                // This callback is called sychronously (while calling 'get')
					    	    	synchronized(myRemovedConceptsFromCacheLock) {
					    	    		lRemovedConceptsFromCache.add(notification.getValue());
					    	    	}
					    	    }
					    	}).build();
				// No removal listener here: an evicted word is simply forgotten and counted anew
				// if it appears again.
				mapCacheWords = CacheBuilder.newBuilder()
					       .maximumSize(200000)
					       .build();
				
				
			} 
			nbActiveThreadsUsingCache++;
			if(log.isEnabledFor(Level.INFO)) log.info("nbActiveThreadsUsingCache="+nbActiveThreadsUsingCache);
		}
		
		myTaskId = taskId;
		this.bDebugMode = bDebugMode;
		this.bSaveResultsInRepository = bSaveResultsInRepository;
		this.bSaveResultInRepositoryNbOccThreshold = bSaveResultInRepositoryNbOccThreshold;
		this.myDictionary = myDictionary;
		this.myExtractor = myExtractor;
		this.mySynoRulesManager = mySynoRulesManager;
		this.template_language = template_language;
		this.input = input;
		this.serializedIndexOutputDir = serializedIndexOutputDir;
		this.paragraphMode = paragraphMode;
		this.iMinCharInParagraph = iMinCharInParagraph;
		this.iMaxCharInParagraph = iMaxCharInParagraph;
		
		extractionIndexer = new ExtractionWriterLucene();
		// Type indexing needs both save flags, while term indexing needs only the threshold flag;
		// both indexes stay in memory until saveSerializedIndexes serializes them.
		extractionIndexer.setDoIndexType(bSaveResultsInRepository&bSaveResultInRepositoryNbOccThreshold);
		extractionIndexer.setDoIndexTerm(bSaveResultInRepositoryNbOccThreshold);
		extractionIndexer.setStorageInMemoryMode(true);
		this.input_field_id = input_field_id;
		this.input_field_text = input_field_text;
		this.input_field_language = input_field_language;
		
		// When present, the TLA indexer also halves the element limit used by
		// saveSerializedIndexes.
		if(isTLA) {
			tlaIndexer = new TLAWriterLucene();
			tlaIndexer.setStorageInMemoryMode(true);
		}
		
		try {
			extractionIndexer.open();
			if(isTLA) {
				tlaIndexer.open();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Builds a new model on each call through instance-initializer blocks, declaring the concept
	 * attributes in this order: form, offsets, language, count, type, lead, substitution flag and
	 * inflection flag.
	 */
	@Override
	public DataModel getDataModel() {
		return new DataModel() {
			{
				fields = new Fields() {
					{
						addField(new Field() {
							{
								name = "concept";
								storage = Storage.STRING;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "OffsetBegin";
								storage = Storage.INT;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "OffsetEnd";
								storage = Storage.INT;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "Lang";
								storage = Storage.STRING;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "NbOccs";
								storage = Storage.INT;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "TypeName";
								storage = Storage.STRING;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "Lead";
								storage = Storage.STRING;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "FullySubstituted";
								storage = Storage.STRING;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "inflected";
								storage = Storage.STRING;
								measure = Measure.DISCRETE;
							}
						});
					}
				};
			}
		};
	}


	public String getName() {
		return "XtrRecord";
	}


	/**
	 * The returned iterator drives all the work. hasNext decides what comes next and performs
	 * extraction, caching and index saving, while next only hands out items from the pending
	 * iterator that hasNext prepared, so hasNext must be called before each next.
	 */
	@Override
	public RecordIterator getRecordIterator() {
		return new RecordIterator() {
			private RecordIterator it = input.getRecordIterator();
			private Iterator<XtrRecordApi> conceptsIt = null;
			// Counts the texts passed to the extractor by this iterator; it feeds generated ids
			// and the progress log.
			private int docid=0;
			private byte[] bytesIndex=null;
			// Words queued for output, keyed by form, so one word is queued at most once per
			// batch; the map is cleared once its iterator has been read through.
			private Map<String, XtrWord> mapWords = new HashMap<String, XtrWord>();
			Iterator<XtrWord> mapWordsIt = null;
			// Non-null while a document is being split into paragraphs; null means the next pass
			// reads a new input record.
			BreakIterator paraBreakIterator = null;
			
		    private long cumulPureExtractionDuration = 0;
		    private long cumulPureLuceneIndexDuration = 0;
		    private long cumulPureCleanWorListDuration = 0;
		    
			// Evaluated once, when the iterator is created; with no input, the synonym stages are
			// skipped and no indexes are saved at the end.
			private boolean atLeastOneDocumentToProcess  = it.hasNext();
			// Track the two synonym stages, targets first and then follows; bReleasedFromCache
			// makes this iterator decrement the shared counter only once.
			private boolean bIsSynoRulesTargetProcessed = false;
			private boolean bIsSynoRulesSourceProcessed = false;
			private boolean bReleasedFromCache = false;
			private int iIndexCounter = 0;
			// Backing list of the iterator returned by takeRemovedConceptsFromCache; it is reused
			// on each call.
			private List<XtrRecord> lConceptsToOutput = new ArrayList<XtrRecord>();
			private int totalConceptsCreated = 0;
			private int totalConceptsOutput = 0;
			// totalWordsOutput counts queue insertions, including words queued again when they
			// become concepts.
			private int totalWordsCreated = 0;
			private int totalWordsOutput = 0;
			
			// Order of precedence: pending words, pending concepts, the synonym stages for task 0,
			// words queued by earlier next calls, the next document, and finally end-of-input
			// cleanup. Each stage is reached only once the iterators before it are exhausted.
			@Override
			public boolean hasNext() {
				
				if(mapWordsIt != null && mapWordsIt.hasNext())
					return true;
				else if(conceptsIt != null && conceptsIt.hasNext())
					return true;

				else if(atLeastOneDocumentToProcess && mySynoRulesManager != null && myTaskId==0){
					Set<String> ltargets = mySynoRulesManager.getTargets();
					// An empty target set skips the follows stage as well, because follows are
					// handled only in the branch that comes after targets.
					if(ltargets.isEmpty()){
					} else if(!bIsSynoRulesTargetProcessed){
						//process all synonyms rules targets (without "!") for grouping to be able to tag them by AQL
						// put all targets in a free text
						String docText="";
						// Each target, with a leading '!' removed, is followed by ".\n". For
						// example, targets "!abc" and "def" give "abc.\ndef.\n", one sentence per
						// target.
						for(String target : ltargets) {
							if(target.startsWith("!"))
								docText += target.substring(1);
							else
								docText += target;
							docText += ".\n";
						}

						Date date = new Date();
						if(log.isEnabledFor(Level.INFO)) log.info("extract targets from synonyms rules to be typed via AQL...");
						//extract docText
						XtrResult result = null;
						
						try {
							// Extracted under the fixed id FORCED_TERMS in the template language;
							// the resulting concepts are emitted directly and bypass the concept
							// cache.
							result = myExtractor.extractOneDocument("FORCED_TERMS", docText, template_language);
						} catch (ExtractorException e) {
							if (log.isEnabledFor(Level.WARN))
								log.warn("error while processing forced terms "
										+ "", e);
						}
						
						// On failure the targets stage is still marked done, and hasNext runs
						// again to move on to the follows stage.
						if (result == null) {
							bIsSynoRulesTargetProcessed = true;
							return hasNext();
						}

						conceptsIt = result.getXtrRecords();

						bIsSynoRulesTargetProcessed = true;
						if(log.isEnabledFor(Level.INFO)) log.info("extract targets from synonyms rules to be typed via AQL completed in "+TimeUtil.getElapsedTime(date));
						return true;
					} else if(!bIsSynoRulesSourceProcessed){
						Date date = new Date();
						if(log.isEnabledFor(Level.INFO)) log.info("process synonyms rules to provide follows to grouping...");
						//process all synonyms rules sources for grouping
						Set<String> follows  = mySynoRulesManager.getFollows();
						if(log.isEnabledFor(Level.INFO)) log.info("nb synonyms rules' follows : "+follows.size());
		
						//create an Iterator<XtrRecordApi> which provides those follows as XtrRecordApi
						conceptsIt = createXtrRecords(follows);
		
						bIsSynoRulesSourceProcessed = true;
						if(log.isEnabledFor(Level.INFO)) log.info("adding follows from synonyms rules for input to grouping completed in "+TimeUtil.getElapsedTime(date));
						return true;
					}
				}
								
				//process words if any
				if(!mapWords.isEmpty()) {
					mapWordsIt = mapWords.values().iterator();		
					return true;
				}
				
				//process current document if any
				if(processNextDocument()){
					return true;
				} else {
					// last document for this thread
					// need to flush all remaining concepts
					// cached in the LRU cache if the thread is the
					// last active in cache
					synchronized(myRemovedConceptsFromCacheLock) {
						// Only the first end-of-input call of this iterator decrements the
						// counter; later calls go to the else branch.
						if(!bReleasedFromCache && nbActiveThreadsUsingCache > 0) {
							bReleasedFromCache = true;
							nbActiveThreadsUsingCache--;
							if(log.isEnabledFor(Level.INFO)) log.info("nbActiveThreadsUsingCache="+nbActiveThreadsUsingCache);
							if(nbActiveThreadsUsingCache == 0) {
								// last thread needs to flush the concepts cache
								if(log.isEnabledFor(Level.INFO)) log.info("last thread flushes concepts cache...");
								
								// Invalidation fires the removal listener for every remaining
								// concept, so the shared list then holds every concept not yet
								// emitted, each with its final count.
								mapCacheConcepts.invalidateAll();
								
								conceptsIt = takeRemovedConceptsFromCache();
								mapCacheConcepts.cleanUp();
								if(log.isEnabledFor(Level.INFO)) log.info("clean up XtrMappers concept cache : mapCacheConcepts size="
										+mapCacheConcepts.size());
								// A later constructor that finds the counter at zero builds a new
								// concept cache.
								mapCacheConcepts = null;
								
								// With no concepts left, control falls through to the final save
								// and returns false.
								if(conceptsIt.hasNext()) {
									return true;
								}
							}
						} else if(nbActiveThreadsUsingCache == 0 && mapCacheWords != null) {
							mapCacheWords.invalidateAll();
							mapCacheWords.cleanUp();
							if(log.isEnabledFor(Level.INFO)) log.info("clean up XtrMappers word cache : mapCacheWords size="
									+mapCacheWords.size());
							mapCacheWords = null;
						}
					}
					
					// The final save serializes what the indexers still hold and then sets them to
					// null, so later calls write nothing.
					if(atLeastOneDocumentToProcess) saveSerializedIndexes(true);
					if(log.isEnabledFor(Level.INFO)) log.info("Total time to perform pure extraction = "+TimeUtil.getElapsedTime(cumulPureExtractionDuration));
					if(log.isEnabledFor(Level.INFO)) log.info("Total time to perform pure lucene indexes = "+TimeUtil.getElapsedTime(cumulPureLuceneIndexDuration));
					if(log.isEnabledFor(Level.INFO)) log.info("Total time to perform pure clean words list = "+TimeUtil.getElapsedTime(cumulPureCleanWorListDuration));
					if(log.isEnabledFor(Level.INFO)) log.info("Total concept records produced/sent = "+totalConceptsCreated+"/"+totalConceptsOutput);
					if(log.isEnabledFor(Level.INFO)) log.info("Total words records produced/sent = "+totalWordsCreated+"/"+totalWordsOutput);
					
					return false;
				
				}
			}

			// Wraps each follow string as a read-only record: zero count and offsets, type
			// Unknown, no lead, template_language, and both flags false.
			private Iterator<XtrRecordApi> createXtrRecords(Set<String> follows) {
				final Iterator<String> itFollows = follows.iterator();
				return new Iterator<XtrRecordApi>(){

						@Override
						public boolean hasNext() {
							return itFollows.hasNext();
						}

						@Override
						public XtrRecordApi next() {
							final String follow = itFollows.next();
							return new XtrRecordApi(){

								@Override
								public String getConcept() {
									return follow;
								}

								@Override
								public int getNbOccs() {
									return 0;
								}

								@Override
								public String getTypeName() {
									return "Unknown";
								}

								@Override
								public String getLead() {
									return null;
								}

								@Override
								public boolean isFullySubstitued() {
									return false;
								}

								public String getKey() {
									return null;
								}

								@Override
								public String getLang() {
									return template_language;
								}

								@Override
								public int getOffsetBegin() {
									return 0;
								}

								@Override
								public int getOffsetEnd() {
									return 0;
								}

								@Override
								public boolean isInflected() {
									return false;
								}
							};
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException("Not implemented");
							
						}
					};
			}


			// Returns null when no pending iterator has an item, so it is meaningful only after
			// hasNext returned true.
			@Override
			public KeyedRecord next() {
				if(mapWordsIt != null && mapWordsIt.hasNext()){
					XtrWord word = mapWordsIt.next();
					// After the last queued word is taken, the map is cleared and the iterator
					// dropped, so hasNext does not queue the same words again.
					if(!mapWordsIt.hasNext()){
						mapWords.clear();
						mapWordsIt = null;
					}
					// The WORD_ and CONCEPT_ key prefixes keep a word and a concept with the same
					// form distinct.
					return new KeyedRecord("WORD_"+word.getForm(), new XtrWordToRecord(word));
				} else if(conceptsIt != null && conceptsIt.hasNext()){
					XtrRecordApi record = conceptsIt.next();
					// output : external record
					if(record.getNbOccs() > 0) {
						String typeName = record.getTypeName();
						
						// add token words to dictionary
						// if not a type in TAProperties.setTypeNamesNonLing
						if(!TAProperties.setTypeNamesNonLing.contains(typeName)){
							Date dateWordList = new Date();
							// Words created here are queued in mapWords and emitted by the
							// following hasNext and next calls.
							List<String> words = myDictionary.tokenize(record.getConcept());
							addWords(words);
							cumulPureCleanWorListDuration += TimeUtil.getElapsedDuration(dateWordList);
						}
					}
					
					totalConceptsOutput++;
					
					// While the extracted targets are being emitted (targets done, follows not
					// yet), each count is reset to 0 after tokenization and before output. The
					// cast requires these records to be XtrRecord instances.
					if(bIsSynoRulesTargetProcessed && !bIsSynoRulesSourceProcessed){
						((XtrRecord)record).setNbOccs(0);
					}
					
					KeyedRecord keyedRecord = new KeyedRecord("CONCEPT_"+record.getConcept(), new XtrRecordToRecord(record));
					
					return keyedRecord;
				} else {
					//we should never be here !
					return null;
				}
			}

			// Rotates an indexer when it passes the element limit (one billion with TLA, two
			// billion without) or on the last save. The indexer is closed, serialized and written,
			// then replaced by a new in-memory indexer, or set to null at the end. It is called
			// after every extracted text, so the limit is checked once per text.
			private void saveSerializedIndexes(boolean lastSave) {
				try {
					long maxElemInIndex;
					
					if(tlaIndexer != null){
						maxElemInIndex = 1000*1000*1000;
					} else {
						maxElemInIndex = 2000*1000*1000;
					}
					if(extractionIndexer!=null&&(lastSave || (extractionIndexer.getTotalElemIndexed() > maxElemInIndex))) {
						extractionIndexer.close();
						
						//serialize both indexes term and type
						//save indexes
						bytesIndex = extractionIndexer.serializeTermIndex();
						if(log.isEnabledFor(Level.INFO)) log.info("serialize "+IndexName.INDEX_TERM_______+": "+bytesIndex.length );
						saveSerializedIndex(IndexName.INDEX_TERM_______, bytesIndex);
	
						bytesIndex = extractionIndexer.serializeTypeIndex();
						if(log.isEnabledFor(Level.INFO)) log.info("serialize "+IndexName.INDEX_TYPE_______+": "+bytesIndex.length );
						saveSerializedIndex(IndexName.INDEX_TYPE_______, bytesIndex);
						
						if(!lastSave) {
							//create new extraction indexer
							extractionIndexer = new ExtractionWriterLucene();
							extractionIndexer.setStorageInMemoryMode(true);
							extractionIndexer.open();
						} else {
							extractionIndexer = null;
						}
					}
					
					// The TLA indexer is checked separately, so the two indexers can rotate after
					// different documents.
					if(tlaIndexer!=null&&(lastSave || (tlaIndexer.getTotalElemIndexed() > maxElemInIndex))) {
						//close index
						tlaIndexer.close();
	
						//serialize TermPattern, TypePattern and TlaDetail indexes
						bytesIndex = tlaIndexer.serializeTermPatternIndex();
						if(log.isEnabledFor(Level.INFO)) log.info("serialize "+IndexName.INDEX_TERMPATTERN+": "+bytesIndex.length );
						saveSerializedIndex(IndexName.INDEX_TERMPATTERN, bytesIndex);
	
						bytesIndex = tlaIndexer.serializeTypePatternIndex();
						if(log.isEnabledFor(Level.INFO)) log.info("serialize "+IndexName.INDEX_TYPEPATTERN+": "+bytesIndex.length );
						saveSerializedIndex(IndexName.INDEX_TYPEPATTERN, bytesIndex);
	
						bytesIndex = tlaIndexer.serializeTlaDetailIndex();
						saveSerializedIndex(IndexName.INDEX_TLADETAIL__, bytesIndex);
	
						if(!lastSave) {
							//create new tlaIndexer
							tlaIndexer = new TLAWriterLucene();
							tlaIndexer.setStorageInMemoryMode(true);
							tlaIndexer.open();
						} else {
							tlaIndexer = null;
						}
	
					}
				} catch (StorageException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}


			// Writes one index as a new file named after the index plus a per-iterator suffix; for
			// example, task 7 with counter 12 gives taskId_00007_00000012. The counter rises with
			// each file, so names from one iterator do not repeat. When no output directory is
			// set, nothing is written and the counter is unchanged.
			private void saveSerializedIndex(IndexName indexTerm, byte[] bytesIndex)
					throws IOException {
				if(serializedIndexOutputDir != null) {
					FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
					String uuid = "taskId_"+String.format("%05d",myTaskId)+"_"+String.format("%08d",iIndexCounter);
					iIndexCounter++;
					if(log.isEnabledFor(Level.INFO)) log.info("serialize index "+indexTerm+"-"+uuid);
	
					com.qualara.utilities.path.Path path = new com.qualara.utilities.path.Path(serializedIndexOutputDir).appendPart(indexTerm+"-"+uuid);
					OutputStream outputStream = new BufferedOutputStream(fs.createFile(path, true));
	
					outputStream.write(bytesIndex);
					outputStream.close();
				}
			}

			// True if any character is a digit per Character.isDigit, which includes non-ASCII
			// digits; null and empty strings give false.
			private boolean hasDigit(String concept) {
					if(concept == null || concept.isEmpty())
						return false;
				    else
				    	for (char c : concept.toCharArray())
				            if (Character.isDigit(c))
							return true;
				    return false;
			}

			// Counts each token in the shared word cache, skipping empty tokens and any token
			// containing a digit, so "mp3" is dropped. A token is queued for output when this call
			// creates its cache entry. An existing entry is queued again the first time it appears
			// as a one-token concept, which sets its concept flag.
			private void addWords(final List<String> notCleansedWordList) {
				for (final String word : notCleansedWordList) {
					if(word.isEmpty())
						continue;
					if(hasDigit(word))
						continue;
					
					try {
						// Guava runs the loader at most once per absent key, even under concurrent
						// gets, so the creation side effects (counters and queueing) happen only
						// in the thread that creates the entry.
						XtrWord xtrword = mapCacheWords.get(word, new Callable<XtrWord>() {
							@Override
							public XtrWord call() {
								return createXtrWord(word);
							}

							private XtrWord createXtrWord(final String word) {
								totalWordsCreated++;
								XtrWord newXtrWord = new XtrWord(word);
								// A list of exactly one token means the whole concept is this
								// word.
								if(notCleansedWordList.size() == 1){
									newXtrWord.setConcept(true);
								}
								totalWordsOutput++;
								mapWords.put(word,newXtrWord);
								return newXtrWord;
							}
						});
						xtrword.incrementNboccs();
						if(!xtrword.isConcept() && notCleansedWordList.size() == 1){
							xtrword.setConcept(true);
							totalWordsOutput++;
							mapWords.put(word,xtrword);
						}
					} catch (ExecutionException e) {
						// Loader failures surface as unchecked exceptions carrying the original
						// cause.
						throw new RuntimeException(e.getCause());
					}
				}
			}
			

			@Override
			public float getProgress() {
				return it.getProgress();
			}


			// Extracts texts until the concept cache has evicted something to emit or the input
			// runs out. It returns true with conceptsIt over the evicted concepts, or false when
			// no records or paragraphs remain. A document's own concepts are therefore not emitted
			// with it; they accumulate in the shared cache.
			private boolean processNextDocument() {
				
			 if(!it.hasNext() && paraBreakIterator == null) {
				 // end
				 return false;
			 }	
				
			 do {//while no output, continue processing document and paragraph
				 
				//get document
				String text = null;
				if(paraBreakIterator == null) {
					//get next document
					currentRec = (Record)it.next();

					String docText = ((StringVal)currentRec.getField(input_field_text)).getVal();
					if(paragraphMode) {
						//set text = first paragraph
						paraBreakIterator = ExtendedBreakIterator.getParagraphInstance(iMinCharInParagraph,iMaxCharInParagraph);
						paraBreakIterator.setText(docText);
						int start = paraBreakIterator.first();
						int end = paraBreakIterator.next();
						if (end != BreakIterator.DONE){
							text = docText.substring(start,end);
						} else {
							paraBreakIterator = null;
						}
					} else {
						text = ((StringVal)currentRec.getField(input_field_text)).getVal();
					}
				} else {
					//get next paragraph in document
					String docText = ((StringVal)currentRec.getField(input_field_text)).getVal();
					// Continues from the previous boundary. When the paragraphs run out, the break
					// iterator is reset, and this pass extracts an empty text for the same record
					// before the next record is read.
					int start = paraBreakIterator.current();
					int end = paraBreakIterator.next();
					if (end != BreakIterator.DONE){
						text = docText.substring(start,end);
					} else {
						paraBreakIterator = null;
					}
				}
				String lang = null;
				if(input_field_language != -1) {
					lang = ((StringVal)currentRec.getField(input_field_language)).getVal();
				} else {
					lang = template_language;
				}
				
				// A non-null text gets " \n\n" appended, so a 10-character paragraph is extracted
				// as 13 characters; a null text becomes empty.
				if(text == null) { 
					if(log.isEnabledFor(Level.DEBUG)) log.debug( "input text is null");
					text = "" ;
				} else {
					text += " \n\n";
				}
				
				String sdocid;
				// The id field may be REAL, INT or STRING, and any other type falls back to the
				// bare counter; all paragraphs of one record share the field's id. Without an id
				// field, the id is the task id padded to five digits plus the counter, e.g. task 2
				// and counter 17 give 00002_17.
				if(input_field_id != -1) {
					DataVal.DataType dataType = currentRec.getField(input_field_id).getDataType();
					switch(dataType) {
					case REAL:
						double id = ((RealVal)currentRec.getField(input_field_id)).getVal();
						sdocid = Double.toString(id);
						break;
					case INT:
						int intId = (int)((IntVal)currentRec.getField(input_field_id)).getVal();
						sdocid = Integer.toString(intId);;
						break;
					case STRING:
						sdocid = ((StringVal)currentRec.getField(input_field_id)).getVal();
						break;
						default: 
							sdocid = Integer.toString(docid);
					}
				} else {
					sdocid = String.format("%05d",myTaskId)+"_"+Integer.toString(docid);
				}
				// Incremented before logging, so the periodic log below fires at 1000, 2000 and so
				// on.
				docid++;
				
				conceptsIt = null;
				Date date = new Date();
				XtrResult result = null;
				
				try {
					// Extraction errors are logged and rethrown, which ends the iteration.
					result = myExtractor.extractOneDocument(sdocid, text, lang);
				} catch (ExtractorException e) {
					if (log.isEnabledFor(Level.WARN))
						log.warn("error while processing document " + docid
								+ "(" + sdocid + ")" + e);
					throw new RuntimeException(e);
				}

				cumulPureExtractionDuration += TimeUtil.getElapsedDuration(date);
				
				if(result != null) {
					Date dateIndex = new Date();

					addDocumentInLuceneIndexes(result, sdocid, text);
					
					cumulPureLuceneIndexDuration += TimeUtil.getElapsedDuration(dateIndex);
				}
				
				// Runs after every text, so indexes that grow too large are rotated mid-run.
				saveSerializedIndexes(false);
				
				
				if(result != null && bDebugMode) {
					if(log.isEnabledFor(Level.INFO)) log.info("Tokens for doc "+ docid
							+" (docid="+sdocid+", lang="+lang
							+") : length="+text.length());
					if(log.isEnabledFor(Level.INFO)) log.info("Text="+(text.length()>100? text.substring(0, 100) : StringUtil.stringRemoveChars(text,"\n")));
					
					Iterator<String> tokens = result.getTokenRecords();
					while(tokens.hasNext()) {
						String token = tokens.next();
						if(log.isEnabledFor(Level.INFO)) log.info(token);
					}
				}
				
				// A null result yields an empty iterator, leaving cacheConcepts nothing to count.
				conceptsIt = (result != null) ? result.getXtrRecords() : new ArrayList<XtrRecordApi>().iterator();
				
				if(!conceptsIt.hasNext() && !StringUtil.stringRemoveChars(text," \t\n").isEmpty()){
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("extraction result is empty for doc " + docid
								+ " docid="
								+ sdocid + " text="+text);
				}
				
				if (docid%1000 == 0) {
					if(log.isEnabledFor(Level.INFO)) log.info("extract doc "+ docid
							+" (docid="+sdocid+", lang="+lang
							+") : length="+text.length());
						
					if(log.isEnabledFor(Level.INFO)) log.info("LRU Cache words size ="+mapCacheWords.size()
							+ " LRU Cache concepts size ="+mapCacheConcepts.size());
					
				}
				
				// cache concept records 
				cacheConcepts();

				// With this text's concepts counted, whatever the cache evicted meanwhile,
				// possibly because of other iterators, becomes the output. When that is empty, the
				// loop moves on to the next paragraph or record.
				synchronized(myRemovedConceptsFromCacheLock) {
					conceptsIt = takeRemovedConceptsFromCache();
				}
		
				// return true if some concepts have to be flushed
				if(conceptsIt.hasNext()) {
					return true;
				}				
			 } while (it.hasNext() || paraBreakIterator != null);
			 
			 return false;
			}

			private Iterator<XtrRecordApi> getPseudoConcepts(final XtrResult result) {
				//get list of concepts in result
				final Set<String> lconcepts = new HashSet<String>();
				Iterator<XtrRecordApi> concepts = result.getXtrRecords();
				while(concepts.hasNext()) {
					XtrRecordApi concept = concepts.next();
					lconcepts.add(concept.getConcept());
				}
				
				//get list of tla concepts
				final Iterator<XtrRecordApi> tlaconcepts = result.getTLAConcepts();
				
				// return concept not in result
				return new Iterator<XtrRecordApi> () {
					private XtrRecordApi pseudoConcept;

					@Override
					public boolean hasNext() {
						while(tlaconcepts.hasNext()) {
							XtrRecordApi tlaconcept = tlaconcepts.next();
							if(!lconcepts.contains(tlaconcept.getConcept())) {
								pseudoConcept = tlaconcept;
								return true;
							}
						}
						return false;
					}

					@Override
					public XtrRecordApi next() {
						return pseudoConcept;
					}

					@Override
					public void remove() { throw new UnsupportedOperationException("Not implemented"); }
				};
			}
			
			// Consumes conceptsIt. Each form's cached record is created on first sight with count
			// 0, plus the offsets, language, type, lead and flags of that occurrence, and its
			// count is then incremented. Later occurrences of the same form only add to the count
			// and keep the first occurrence's attributes. The local currentRec here is the
			// extracted concept, not the input-record field of the same name.
			private void cacheConcepts() {
				while(conceptsIt.hasNext()) {
					final XtrRecordApi currentRec = conceptsIt.next();
					try {
						final String conceptForm = currentRec.getConcept();
						XtrRecord xtrrecord = mapCacheConcepts.get(conceptForm, new Callable<XtrRecord>() {
						    public XtrRecord call() {
						               return createXtrRecordForCache(conceptForm);
						        }
							private XtrRecord createXtrRecordForCache(
									final String conceptForm) {
								totalConceptsCreated++;
								XtrRecord newRec = new XtrRecord();

								// create a new record when not already in cache - count=0
								newRec.init(currentRec.getConcept(),
										Integer.toString(currentRec.getOffsetBegin()),
										Integer.toString(currentRec.getOffsetEnd()),
										currentRec.getLang(),
										Integer.toString(0),
										currentRec.getTypeName(),
										currentRec.getLead(),
										currentRec.isFullySubstitued()?"1":"0");
							    newRec.setInflected(currentRec.isInflected());
							    return newRec;
							}
						});
						xtrrecord.incrementNbOccs();
					} catch (ExecutionException e) {
						throw new RuntimeException(e.getCause());
					}
				}
				
			}

			// Moves every shared evicted concept into this iterator's own list and returns an
			// iterator over it; both callers hold myRemovedConceptsFromCacheLock. The list is
			// cleared and refilled on each call, and the callers invoke this only after the
			// previously returned iterator has been read through.
			private Iterator<XtrRecordApi> takeRemovedConceptsFromCache() {
				lConceptsToOutput.clear();
				lConceptsToOutput.addAll(lRemovedConceptsFromCache);
				lRemovedConceptsFromCache.clear();

				final Iterator<XtrRecord> itOutput = lConceptsToOutput.iterator();
				// put all concepts removed from cache as external records in the output queue
				return new Iterator<XtrRecordApi>(){
					
					@Override
					public boolean hasNext() {
						return itOutput.hasNext();
					}

					@Override
					public XtrRecordApi next() {
						return (XtrRecordApi)itOutput.next();
					}

					@Override
					public void remove() { throw new UnsupportedOperationException("Not implemented"); }

				};
			}

			// TLA indexing sits inside the extraction-indexer check, so once the final save sets
			// the extraction indexer to null, neither index receives documents.
			private void addDocumentInLuceneIndexes(XtrResult result, String id, String text) {
				if(result==null)
					return;
				
				if(extractionIndexer != null) {
					try {
						extractionIndexer.indexOneDoc(result, id, text);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				
					if(tlaIndexer != null) {
						try {
							tlaIndexer.indexOneDoc(result, id, text);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				}

			}

		};
	}
	
	/**
	 * Exposes a concept record as ten fields: a constant CONCEPT tag, form, begin and end offsets,
	 * language, count, type, lead, and the substitution and inflection flags as "1"/"0". Form,
	 * language and type must be non-null or getField throws, and a null lead becomes a single
	 * space.
	 */
	public class XtrRecordToRecord implements Record {
		private XtrRecordApi record = null;
		public XtrRecordToRecord(XtrRecordApi record) {
			super();
			this.record = record;
		}
		@Override
		public DataVal getField(int pos) {
		    if(pos == 0){
		    	return new StringVal("CONCEPT");
		    } else if(pos == 1){
		    	if(record.getConcept() == null)
		    		throw new RuntimeException("record.getConcept() == null");
		    	return new StringVal(record.getConcept());
		    } else if(pos == 2){
		    	return new IntVal(record.getOffsetBegin());
		    } else if(pos == 3){
		    	return new IntVal(record.getOffsetEnd());
		    } else if(pos == 4){
		    	if(record.getLang() == null)
		    		throw new RuntimeException("record.getLang() == null");
		    	return new StringVal(record.getLang());
		    } else if(pos == 5){
		    	// Read when the field is requested; for cached concepts this is the total
		    	// accumulated before eviction.
		    	return new IntVal(record.getNbOccs());
		    } else if(pos == 6){
		    	if(record.getTypeName() == null)
		    		throw new RuntimeException("record.getTypeName() == null");
		    	return new StringVal(record.getTypeName());
		    } else if(pos == 7){
		    	return new StringVal((record.getLead() == null?" ":record.getLead()));
		    } else if(pos == 8){
		    	return new StringVal(record.isFullySubstitued()?"1":"0");
		    } else if(pos == 9){
		    	return new StringVal(record.isInflected()?"1":"0");
		    } else throw new RuntimeException();
		}
	
		public int getNumFields() {
			return 10;
		}
	}

}
