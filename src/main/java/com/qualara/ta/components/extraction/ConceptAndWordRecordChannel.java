package com.qualara.ta.components.extraction;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.extractor.systemt.XtrResultSystemT;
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
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConceptAndWordRecordChannel implements RecordChannel {
	/**
	 * Exposes an extracted concept as an 11-field record read on demand: position 0 is the
	 * constant tag, positions 1 to 9 follow the order of the nine fields declared in getDataModel,
	 * and position 10 holds the document ids. Each getField call reads the wrapped record afresh,
	 * except for the type name, which is fetched once and kept.
	 */
	public class XtrRecordToRecord implements Record {

		private XtrRecordApi record = null;
		private String typeName = null;
		
		public XtrRecordToRecord(XtrRecordApi record) {
			this.record = record;
		}

		@Override
		public DataVal getField(int pos) {
			if (pos == 0) {
				return new StringVal("CONCEPT");
			} else if (pos == 1) {
				if(record.getConcept()==null)
					throw new RuntimeException("record.getConcept() == null");
				return new StringVal(record.getConcept());
			} else if (pos == 2) {
				return new IntVal(record.getOffsetBegin());
			} else if (pos == 3) {
				return new IntVal(record.getOffsetEnd());
			} else if (pos == 4) {
				if(record.getLang()==null)
					throw new RuntimeException("record.getLang() == null");
				return new StringVal(record.getLang());
			} else if (pos == 5) {
				return new IntVal(record.getNbOccs());
			} else if (pos == 6) {
				// The type name is looked up on the first read of position 6 and reused
				// afterwards; a null result is not kept, so the next read looks it up again before
				// failing.
				if(typeName==null)
					typeName=record.getTypeName();
				if(typeName==null)
					throw new RuntimeException("record.getTypeName() == null");
				return new StringVal(typeName);
			} else if (pos == 7) {
				// A missing lead becomes a single space rather than null or empty; the two flags
				// below are rendered as the strings "1" and "0", not as integers.
				return new StringVal(record.getLead() == null ? " " : record.getLead());
			} else if (pos == 8) {
				return new StringVal(record.isFullySubstitued() ? "1" : "0");
			} else if (pos == 9) {
				return new StringVal(record.isInflected() ? "1" : "0");
			} else if (pos == 10) {
				return new StringVal(record.getDocids());
			} else {
				// Any position outside 0 to 10, negative ones included, fails with an unchecked
				// exception.
				throw new RuntimeException();
			}
		}

		public int getNumFields() {
			return 11;
		}
	}

	/**
	 * Exposes a buffered word as a 4-field record: tag, form, occurrence count and a 1/0 flag
	 * telling whether the word was seen alone as a whole concept. The count and flag are read from
	 * the shared XtrWord when the field is read, so they reflect updates made after the record was
	 * created.
	 */
	public class XtrWordToRecord implements Record {
		
		XtrWord word = null;

		public XtrWordToRecord(XtrWord word) {
			this.word = word;
		}

		@Override
		public DataVal getField(int pos) {
			if (pos == 0) {
				return new StringVal("WORD");
			} else if (pos == 1) {
				if (word.getForm() == null)
					throw new RuntimeException();
				return new StringVal(word.getForm());
			} else if (pos == 2) {
				return new IntVal(word.getNboccs());
			} else if (pos == 3) {
				return new IntVal(word.isConcept() ? 1 : 0);
			} else {
				throw new RuntimeException("Unexpected field pos: " + pos);
			}
		}

		public int getNumFields() {
			return 4;
		}
	}

	/**
	 * Per-form word statistics held in the shared word cache; the count and concept flag are
	 * guarded by the object's own monitor because several channel instances can update the same
	 * entry, while the form is fixed at construction.
	 */
	private class XtrWord {
		
		private String form = null;
		private int nboccs = 0;
		private boolean isConcept = false;

		XtrWord(String form) {
			this.form = form;	
			this.nboccs = 0;
			this.isConcept = false;
		}

		public String getForm() {
			return form;
		}

		public synchronized int getNboccs() {
			return nboccs;
		}

		public synchronized void incrementNboccs() {
			nboccs=nboccs+1;
		}

		public synchronized boolean isConcept() {
			return isConcept;
		}

		public synchronized void setConcept(boolean isConcept) {
			this.isConcept = isConcept;
		}

	}

	private static final Logger log = LogManager.getLogger(ConceptAndWordRecordChannel.class);

	boolean bDebugMode = false;
	boolean bSaveResultsInRepository = true;
	TAProperties.ExtractionSolution currentPass = null;
	TAProperties.ExtractionSolution extractionSolution = null;
	String outputFormat = null;

	/**
	 * Only task 0 emits the synonym-rule records, and the id also forms part of every serialized
	 * index file name.
	 */
	int myTaskId;
	Dictionary myDictionary = null;
	SPSSTextExtractor myExtractor = null;
	SynoRulesManager mySynoRulesManager = null;
	ConceptTypingApplier myConceptTypingApplier = null;
	
	String template_language="en";
	
	RecordChannel inputRecordChannel = null;
	
	/**
	 * In-memory index writers; both stay null unless the constructor's pass condition holds, the
	 * TLA writer also needs isTLA, and saveSerializedIndexes replaces them or sets them to null.
	 */
	ExtractionWriterLucene extractionIndexer = null;
	TLAWriterLucene tlaIndexer = null;
	String serializedIndexOutputDir = null;
	
	/**
	 * Kept so that a writer recreated after a mid-run save uses the same term and type settings as
	 * the first one.
	 */
	boolean doIndexTerm=true;
	boolean doIndexType=true;
	
	/**
	 * Paragraph mode and its character bounds are passed unchanged to the extractor for every
	 * document.
	 */
	private boolean paragraphMode=false;
	private int iMinCharInParagraph = 1;
	private int iMaxCharInParagraph = 300;
	
	protected 			Record 	currentRec;
	
	/**
	 * Field positions in the input record; -1 for the id or the language means that field is
	 * absent, while the text position is always read.
	 */
	private int 		inputFieldIdPos=-1;			
	private int 		inputFieldTextPos=-1;
	private int 		inputFieldLangPos=-1;		
	/**
	 * Compared only when the output format is non_interactive_model: below 2, a new
	 * XtrResultSystemT is indexed instead of the extraction result.
	 */
	private int nbOccThreshold = 1;

	
	ArrayList<XtrRecord> listConceptsToFlush = null;

	// caches shared by all channel instances, guarded by myRemovedConceptsFromCacheLock
	private static final Object myRemovedConceptsFromCacheLock = new Object();
	/**
	 * Number of constructed channels with an extractor that have not yet reached end of input; the
	 * instance that brings it to zero flushes the shared caches, and the next constructor that
	 * finds it at zero builds new ones.
	 */
	private static int nbActiveThreadsUsingCache = 0;
	/**
	 * Concepts evicted or invalidated from the concept cache, waiting for whichever instance
	 * drains them next; the removal listener appends to it and takeRemovedConceptsFromCache
	 * empties it, both under the lock.
	 */
	private static List<XtrRecord> lRemovedConceptsFromCache = new ArrayList<XtrRecord>();
	/**
	 * Keyed by concept form and by word form respectively; both are null between runs, after the
	 * last active instance has flushed them.
	 */
	private static Cache<String, XtrRecord> mapCacheConcepts = null; 
	private static Cache<String, XtrWord> mapCacheWords = null; 
	
	/**
	 * Wires the channel and registers it as a user of the shared caches, building the caches if no
	 * other instance is using them. When the extractor is null it returns at once, leaving every
	 * field at its default and the counter untouched.
	 */
	public ConceptAndWordRecordChannel(RecordChannel inputRecordChannel, int taskId, Dictionary myDictionary, SPSSTextExtractor myExtractor, ConceptTypingApplier myConceptTypingApplier,
			SynoRulesManager mySynoRulesManager, String template_language, boolean isTLA, boolean bDebugMode, boolean paragraphMode,
			int iMinCharInParagraph, int iMaxCharInParagraph,
			boolean bSaveResultsInRepository, TAProperties.ExtractionSolution extractionSolution, TAProperties.ExtractionSolution currentPass, String outputFormat, 
			int input_field_id, int input_field_text,int input_field_language,
			String serializedIndexOutputDir, int nbOccThreshold) {
		
		if(log.isEnabled(Level.DEBUG))
			log.debug("ConceptAndWordRecordChannel : myExtractor=" + myExtractor);
		
		if(myExtractor == null)
			return;
			
		synchronized (myRemovedConceptsFromCacheLock) {
			if (nbActiveThreadsUsingCache == 0) {
				// Beyond 500000 concepts Guava evicts entries, and the listener moves each removed
				// record, whether evicted or invalidated, into the shared output list; this is how
				// concepts leave memory mid-run. Guava calls the listener synchronously during
				// cache operations, and the lock is reentrant, so an invalidateAll made while
				// holding the lock does not block on it.
				mapCacheConcepts = CacheBuilder.newBuilder().maximumSize(500000)
						.removalListener(
								new RemovalListener<String, XtrRecord>() {
									public void onRemoval(
											RemovalNotification<String, XtrRecord> notification) {
										synchronized (myRemovedConceptsFromCacheLock) {
											lRemovedConceptsFromCache.add(notification.getValue());
										}
									}
								}).build();
				// The word cache has no listener: eviction outputs nothing, and a form seen again
				// after eviction is created anew with a fresh count and buffered again.
				mapCacheWords = CacheBuilder.newBuilder().maximumSize(200000).build();
			}
			nbActiveThreadsUsingCache++;
			if (log.isEnabled(Level.INFO))
				log.info("increment nbActiveThreadsUsingCache="
						+ nbActiveThreadsUsingCache);
		}
		
		myTaskId = taskId;
		this.extractionSolution = extractionSolution; 
		this.currentPass = currentPass;
		this.outputFormat  = outputFormat;
		this.bDebugMode = bDebugMode;
		this.bSaveResultsInRepository = bSaveResultsInRepository;
		this.myDictionary = myDictionary;
		this.myExtractor = myExtractor;
		this.myConceptTypingApplier = myConceptTypingApplier;
		this.mySynoRulesManager = mySynoRulesManager;
		this.template_language = template_language;
		this.inputRecordChannel = inputRecordChannel;
		this.serializedIndexOutputDir = serializedIndexOutputDir;
		this.paragraphMode = paragraphMode;
		this.iMinCharInParagraph = iMinCharInParagraph;
		this.iMaxCharInParagraph = iMaxCharInParagraph;
		this.inputFieldIdPos = input_field_id;		
		this.inputFieldTextPos = input_field_text;
		this.inputFieldLangPos = input_field_language;
		this.nbOccThreshold = nbOccThreshold;
		
		//if 2 passes required or if pass 1 => open index for lucene
		if(currentPass==TAProperties.ExtractionSolution.do2pass || extractionSolution==TAProperties.ExtractionSolution.do1pass){
			extractionIndexer = new ExtractionWriterLucene();
			
			// Example: format "none" with currentPass do2pass indexes both terms and types;
			// "non_interactive_model" indexes terms only; any other format indexes neither, though
			// the writer is still opened.
			boolean bSaveResultInRepository = outputFormat.equals("none");
			doIndexTerm=bSaveResultInRepository || outputFormat.equals("non_interactive_model");
			doIndexType=bSaveResultInRepository && currentPass==TAProperties.ExtractionSolution.do2pass;
			
			extractionIndexer.setDoIndexTerm(doIndexTerm);
			extractionIndexer.setDoIndexType(doIndexType);
			extractionIndexer.setStorageInMemoryMode(true);	
			
			if (isTLA) {
				tlaIndexer = new TLAWriterLucene();
				tlaIndexer.setStorageInMemoryMode(true);
			}
			
			try {
				extractionIndexer.open();
				if (isTLA)
					tlaIndexer.open();
			} catch (IOException e) {
				// An IO failure on open aborts construction with an unchecked exception, after the
				// shared counter has already been incremented.
				throw new RuntimeException(e);
			}
		}
	}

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

	@Override
	public RecordIterator getRecordIterator() {
		return new RecordIterator() {
			private RecordIterator it = inputRecordChannel.getRecordIterator();
			private Iterator<XtrRecordApi> conceptsIt = null;
			private byte[] bytesIndex = null;
			private Map<String, XtrWord> mapWords = new HashMap<String, XtrWord>();
			Iterator<XtrWord> mapWordsIt = null;
			private long cumulPureExtractionDuration=0;
			private long cumulPureLuceneIndexDuration=0;
			private long cumulPureCleanWorListDuration=0;
			private long cumulTypingDuration=0;
			
			// Captured once, when the iterator is built; it gates the synonym-rule records and the
			// final index save, so an empty input produces neither.
			private boolean atLeastOneDocumentToProcess = it.hasNext();
			private boolean bIsSynoRulesTargetProcessed = false;
			private boolean bIsSynoRulesSourceProcessed = false;
			// Ensures this iterator lowers the shared counter only once, however often hasNext is
			// called after input ends.
			private boolean bReleasedFromCache = false;
			private int iIndexCounter = 0;
			
			// Backing list for the iterator returned by takeRemovedConceptsFromCache; it is
			// cleared and reused on each call, which hasNext only reaches once the previous batch
			// has been consumed.
			private List<XtrRecord> lConceptsToOutput = new ArrayList<XtrRecord>();
			
			private int totalConceptsCreated = 0;
			private int totalConceptsOutput = 0;
			private int totalWordsCreated = 0;
			private int totalWordsOutput = 0;
						
			@Override
			public boolean hasNext() {
				if(mapWordsIt!=null && mapWordsIt.hasNext())
					return true;
				
				if(conceptsIt!=null && conceptsIt.hasNext())
					return true;
				
				// Synonym-rule records come only from task 0, so they appear once across parallel
				// tasks, and only when the input had at least one document. The follows batch sits
				// behind the same non-empty targets check, so with no targets neither batch is
				// produced.
				if(atLeastOneDocumentToProcess && mySynoRulesManager!=null && myTaskId==0){
					Set<String> ltargets = mySynoRulesManager.getTargets();
					if (!ltargets.isEmpty()) {

						if (bIsSynoRulesTargetProcessed == false) {
							Date date = new Date();
							if (log.isEnabled(Level.INFO))
								log.info("type targets from synonyms rules (nbtargets="
										+ ltargets.size() + ")...");
							bIsSynoRulesTargetProcessed = true;
							// Targets are typed through the concept typing applier as they are
							// read; the follows built in the next call keep the type "Unknown".
							conceptsIt = createXtrRecords(ltargets, true);
							if (log.isEnabled(Level.INFO))
								log.info("type targets from synonyms rules to be typed via AQL completed in "
										+ TimeUtil.getElapsedTime(date));
							return true;
						} 
						
						if(bIsSynoRulesSourceProcessed==false){
							Date date = new Date();
							if (log.isEnabled(Level.INFO))
								log.info("process synonyms rules to provide follows to grouping...");
							Set<String> follows = mySynoRulesManager.getFollows();
							if (log.isEnabled(Level.INFO))
								log.info("nb synonyms rules' follows : " + follows.size());
							conceptsIt = createXtrRecords(follows, false);
							bIsSynoRulesSourceProcessed = true;
							if (log.isEnabled(Level.INFO))
								log.info("adding follows from synonyms rules for input to grouping completed in "
										+ TimeUtil.getElapsedTime(date));
							return true;
						}
					}
				}
				
				// Words that next() added while emitting concepts are turned into an iterator
				// here; next() clears the map when the last one is returned.
				if (!mapWords.isEmpty()) {
					mapWordsIt = mapWords.values().iterator();
					return true;
				}
				
				if (this.processNextDocument()) // ret. true if concepts are ready to be output
					return true;
				else {
					//flush caches => values sont nettoyees a la volee de l'iterator (un passage en boucle uniquement)
					synchronized (myRemovedConceptsFromCacheLock) {
						// On this iterator's first end-of-input call, lower the counter. The
						// instance that reaches zero invalidates the concept cache, which pushes
						// every remaining concept through the removal listener, and takes all of
						// them for output; the cache is then dropped so that the next constructor
						// rebuilds it.
						if (!bReleasedFromCache && nbActiveThreadsUsingCache > 0) {
							bReleasedFromCache = true;
							nbActiveThreadsUsingCache--;
							if (log.isEnabled(Level.INFO))
								log.info("decrement nbActiveThreadsUsingCache="+ nbActiveThreadsUsingCache);
							if (nbActiveThreadsUsingCache == 0) {
								if (log.isEnabled(Level.INFO))
									log.info("last thread flushes concepts cache...");
								mapCacheConcepts.invalidateAll();
								conceptsIt = takeRemovedConceptsFromCache();
								mapCacheConcepts.cleanUp();
								if (log.isEnabled(Level.INFO))
									log.info("clean up XtrMappers concept cache : mapCacheConcepts size="
											+ mapCacheConcepts.size());
								mapCacheConcepts = null;
								if(conceptsIt.hasNext())
									return true;
							}
						} else if (nbActiveThreadsUsingCache == 0 && mapCacheWords != null) {
							// Reached on a later hasNext, after this instance has released the
							// cache and once no instance is active. The word cache is dropped only
							// here because emitting the final concepts in next() still tokenizes
							// them into it.
							mapCacheWords.invalidateAll();
							mapCacheWords.cleanUp();
							if (log.isEnabled(Level.INFO))
								log.info("clean up XtrMappers word cache : mapCacheWords size="
										+ mapCacheWords.size());
							mapCacheWords = null;
						}
					}
					// The final save closes, serializes and nulls both writers, so a repeated call
					// at the end writes nothing more.
					if(atLeastOneDocumentToProcess)
						saveSerializedIndexes(true);
					
					if (log.isEnabled(Level.INFO))
						log.info("Total time to perform pure extraction = "+ TimeUtil.getElapsedTime(cumulPureExtractionDuration));
					if (log.isEnabled(Level.INFO))
						log.info("Total time to perform pure lucene indexes = "+ TimeUtil.getElapsedTime(cumulPureLuceneIndexDuration));
					if (log.isEnabled(Level.INFO))
						log.info("Total time to perform pure clean words list = "+ TimeUtil.getElapsedTime(cumulPureCleanWorListDuration));
					if (log.isEnabled(Level.INFO))
						log.info("Total time to perform typing on syno's targets = "+ TimeUtil.getElapsedTime(cumulTypingDuration));
					if (log.isEnabled(Level.INFO))
						log.info("Total concept records produced/sent = "+ totalConceptsCreated+"/"+ totalConceptsOutput);
					if (log.isEnabled(Level.INFO))
						log.info("Total words records produced/sent = "+ totalWordsCreated+"/"+ totalWordsOutput);
					return false;
				}			
			}


			// Wraps synonym-rule forms as pseudo-concepts: a leading "!" is stripped ("!price"
			// becomes "price"), offsets and occurrence counts are 0, document ids are empty, the
			// lead is null and the language is the template language. Typing happens lazily in
			// next(), so its time is added to cumulTypingDuration as records are consumed.
			private Iterator<XtrRecordApi> createXtrRecords(final Set<String> forms, final boolean doTyping) {
				final Iterator<String> itFollows = forms.iterator();
				return new Iterator<XtrRecordApi>() {

					@Override
					public boolean hasNext() {
						return itFollows.hasNext();
					}

					@Override
					public XtrRecordApi next() {
						String form = itFollows.next();
						if(form.startsWith("!"))
							form=form.substring(1);
						final String fform = form;
						String typeName = "Unknown";
						if(doTyping) {
						Date date = new Date();
						typeName = myConceptTypingApplier.typeConcept(fform);
						cumulTypingDuration = cumulTypingDuration + TimeUtil.getElapsedDuration(date);
						}
						final String ftypeName = typeName;
						return new XtrRecordApi() {

							@Override
							public String getConcept() {
								return fform;
							}

							@Override
							public int getNbOccs() {
								return 0;
							}

							//concerne les pseudo-XtrRecord
							@Override
							public String getDocids() {
								return "";
							}

							@Override
							public String getTypeName() {
								return ftypeName;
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

			@Override
			public KeyedRecord next() {
				if(mapWordsIt!=null && mapWordsIt.hasNext()){
					XtrWord word = mapWordsIt.next();
					// once every buffered word has been returned, empty the buffer
					if (!mapWordsIt.hasNext()) {
						mapWords.clear();
						mapWordsIt = null;
					}
					return new KeyedRecord("WORD_" + word.getForm(),
							new XtrWordToRecord(word));

				}
				
				if(conceptsIt!=null && conceptsIt.hasNext()){
					XtrRecordApi record = conceptsIt.next();
					String typeName = record.getTypeName();
					if(!TAProperties.setTypeNamesNonLing.contains(typeName)){
						Date dateWordList = new Date();
						List<String> words = myDictionary.tokenize(record.getConcept());
						addWords(words);	
						cumulPureCleanWorListDuration = cumulPureCleanWorListDuration + TimeUtil.getElapsedDuration(dateWordList);

					}
					totalConceptsOutput ++;
					KeyedRecord krecded = new KeyedRecord("CONCEPT_" + record.getConcept(), new XtrRecordToRecord(record));
					return krecded;				
				}	
								
				// Nothing is prepared here; iteration is meant to stop when hasNext returns false.
				return null;
			}

			// Closes, serializes and writes a writer when this is the last save or when its
			// element count has passed the limit: 250,000,000 when a TLA writer exists,
			// 2,000,000,000 otherwise. Mid-run, a fresh writer with the same settings replaces the
			// closed one, so each rotation produces a new set of files; on the last save the
			// writer is set to null. The shared lock keeps this from overlapping with other
			// instances' saves and cache flushes.
			private void saveSerializedIndexes(boolean lastSave) {
				try {
					long maxElemInIndex;
					if(tlaIndexer!=null)
						maxElemInIndex = 250000000;//250M
					else
						maxElemInIndex = 2000000000;//2G
					if(extractionIndexer!=null && (lastSave||extractionIndexer.getTotalElemIndexed()>maxElemInIndex)){
						synchronized(myRemovedConceptsFromCacheLock) {
	 						extractionIndexer.close();	 						
	 						
	 						// bytesIndex holds only the buffer currently being written; each
	 						// serialization overwrites it.
	 						bytesIndex = extractionIndexer.serializeTermIndex();
	 						if (log.isEnabled(Level.INFO))
	 							log.info("serialize "+StorageUpdaterLucene.IndexName.INDEX_TERM_______+": "+bytesIndex.length);
	 						saveSerializedIndex(StorageUpdaterLucene.IndexName.INDEX_TERM_______,bytesIndex);
	 						
	 						bytesIndex = extractionIndexer.serializeTypeIndex();
	 						if (log.isEnabled(Level.INFO))
	 							log.info("serialize "+StorageUpdaterLucene.IndexName.INDEX_TYPE_______+": "+bytesIndex.length);
	 						saveSerializedIndex(StorageUpdaterLucene.IndexName.INDEX_TYPE_______,bytesIndex);
	 						
	 						if(!lastSave){
	 							extractionIndexer = new ExtractionWriterLucene();
	 							extractionIndexer.setStorageInMemoryMode(true);
	 							extractionIndexer.setDoIndexTerm(doIndexTerm);
	 							extractionIndexer.setDoIndexType(doIndexType);	 							
	 							extractionIndexer.open();
	 						} else {
	 							extractionIndexer = null;
	 						}	
						}
					}
					if(tlaIndexer!=null && (lastSave||tlaIndexer.getTotalElemIndexed()>maxElemInIndex) ){
						synchronized(myRemovedConceptsFromCacheLock) {
	 						tlaIndexer.close();	
	 						
	 						bytesIndex = tlaIndexer.serializeTermPatternIndex();
	 						if (log.isEnabled(Level.INFO))
	 							log.info("serialize "+StorageUpdaterLucene.IndexName.INDEX_TERMPATTERN+": "+bytesIndex.length);
	 						saveSerializedIndex(StorageUpdaterLucene.IndexName.INDEX_TERMPATTERN,bytesIndex);
	 						
	 						bytesIndex = tlaIndexer.serializeTypePatternIndex(); 
	 						if (log.isEnabled(Level.INFO))
	 							log.info("serialize "+StorageUpdaterLucene.IndexName.INDEX_TYPEPATTERN+": "+bytesIndex.length);
	 						saveSerializedIndex(StorageUpdaterLucene.IndexName.INDEX_TYPEPATTERN,bytesIndex);
	 						
	 						bytesIndex = tlaIndexer.serializeTlaDetailIndex();	 
	 						saveSerializedIndex(StorageUpdaterLucene.IndexName.INDEX_TLADETAIL__,bytesIndex);
	 		   		    	
	 		   		    	if(!lastSave){
	 		   		    		tlaIndexer = new TLAWriterLucene();
	 	 		   		    	tlaIndexer.setStorageInMemoryMode(true);
	 	 		   		    	tlaIndexer.open();
	 		   		    	}
	 		   		    	else
	 		   		    		tlaIndexer = null;
						}
	 		   		}	
				} catch (StorageException e) {
					// Storage and IO failures are rethrown unchecked, which ends the iteration.
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			
			// Writes one serialized index to its own file under serializedIndexOutputDir; with no
			// directory set, the bytes are discarded. Example: task 3 with counter 12 writes the
			// index name followed by -taskId_00003_00000012; the counter rises with every file, so
			// the term and type files of one save get consecutive numbers.
			private void saveSerializedIndex(StorageUpdaterLucene.IndexName indexTerm,byte[] bytesIndex) throws IOException {

				if (serializedIndexOutputDir!=null){
										
					FileSystemProvider fs = (FileSystemProvider)ServiceRegistrar.get().
							getService(FileSystemProvider.class);
						
					// file name suffix built from the task id and a per-iterator counter
					String uuid = "taskId_"+String.format("%05d", myTaskId)+"_"+String.format("%08d", iIndexCounter);
					iIndexCounter++;
					
					if (log.isEnabled(Level.INFO))
							log.info("serialize index "+indexTerm+"-"+uuid);
					
					Path path = new Path(serializedIndexOutputDir).appendPart(indexTerm+"-"+uuid);
					OutputStream outputStream = new BufferedOutputStream(fs.createFile(path, true));
					outputStream.write(bytesIndex);
					outputStream.close();
					
				}
			}
		
		
			private boolean hasDigit (String concept) {
				
				if ((concept==null) || (concept.isEmpty()))
					return false;

				for (char c : concept.toCharArray()) {
					if (Character.isDigit(c))
							return true;
				}
				
				return false;
			}
			
			
			// Looks up each non-empty token in the shared word cache, creating the word and
			// buffering it for output when absent, then counts the occurrence. A list of exactly
			// one token means the concept is a single word, so that word is flagged as a concept.
			// Example: tokens [a, b] create a and b unflagged with count 1; a later concept with
			// tokens [b] raises b to 2, flags it and buffers it again so the update is output.
			private void addWords(final List<String> notCleansedWordList) {
				for (final String word : notCleansedWordList) {
					if(word.isEmpty())
						continue;
					try {
						XtrWord xtrword = mapCacheWords.get(word, new Callable<XtrWord>() {
							public XtrWord call() {
								return createXtrWord(word);
							}
							
							private XtrWord createXtrWord(String word) {
								totalWordsCreated++;	
								XtrWord newXtrWord = new XtrWord(word);
								// Creation happens inside the cache loader, so only the instance
								// that creates an entry buffers it; another instance outputs an
								// existing word only when it is the one that flags it as a
								// concept.
								if(notCleansedWordList.size()==1)
									newXtrWord.setConcept(true);
								totalWordsOutput++;//sur def.; on envoie le mot singleton comme metadata...	
								mapWords.put(word, newXtrWord);
								return newXtrWord;
							}								
						});
						xtrword.incrementNboccs();
						if(!xtrword.isConcept() && notCleansedWordList.size()==1){
							xtrword.setConcept(true);
							totalWordsOutput++;
							mapWords.put(word, xtrword);	
						}
					} catch (ExecutionException e) {
						// Guava wraps loader failures; the cause is rethrown unchecked.
						throw new RuntimeException(e.getCause());
					}
				}
			}

			@Override
			public float getProgress() {
				return it.getProgress();
			}

			// Reads input records until one leaves evicted concepts ready for output, returning
			// true, or until the input ends, returning false. Each document is extracted, indexed,
			// may trigger an index rotation, and has its concepts folded into the shared cache;
			// most documents yield no output of their own because concepts stay cached until they
			// are evicted.
			private boolean processNextDocument() {
				if (it.hasNext() == true){
					do {
						currentRec = (Record) it.next();	
						// The text field must hold a StringVal; a null value is treated as empty
						// text.
						String text = ((StringVal) currentRec.getField(inputFieldTextPos)).getVal();
						String lang = null;
						
						if(inputFieldLangPos!=-1)
							lang = ((StringVal)currentRec.getField(inputFieldLangPos)).getVal();
						else
							lang = ConceptAndWordRecordChannel.this.template_language;
						
						if ( text == null ) {
							if(log.isEnabled(Level.DEBUG))
								log.debug("input text is null");
							text = "";
						}	
						
						//In TA SystemT always take the 'implict' recordId
						long idocid = -1; 
						// The document id comes from a recordId field when the input model has
						// one; otherwise it stays -1.
						if(ConceptAndWordRecordChannel.this.inputRecordChannel.getDataModel().getFields().getField("recordId") != null) {
							int docidFieldPos = ConceptAndWordRecordChannel.this.inputRecordChannel.getDataModel().getFields().getFieldPos("recordId");
							idocid = ((IntVal) currentRec.getField(docidFieldPos)).getVal();
							
						}
						
						
						
						
						//Accept double, int or string for the user key
						String suserdocid = "";
						
						// The user id accepts string, real or integer fields: an INT 42 gives "42"
						// and a REAL 42 gives "42.0", while any other type gives an empty id.
						if(inputFieldIdPos!=-1){
							DataVal.DataType dataType = currentRec.getField(inputFieldIdPos).getDataType();
							switch(dataType){
								case STRING:
									suserdocid=((StringVal) currentRec.getField(inputFieldIdPos)).getVal();
									break;
								case REAL:
									double id = ((RealVal) currentRec.getField(inputFieldIdPos)).getVal();
									suserdocid=Double.toString(id);
									break;
								case INT:
									long id1 = ((IntVal) currentRec.getField(inputFieldIdPos)).getVal();
									suserdocid=Long.toString(id1);
									break;
								default:
									suserdocid = "";
									break;
							}
						}
						//Always pass recordId
						conceptsIt = null;
						Date date = new Date();

						XtrResult result = null;
						try {
							// Extraction failures are logged with both ids and rethrown unchecked,
							// which ends the iteration.
							result = myExtractor.extractOneDocument(Long.toString(idocid), text, lang, paragraphMode, 
									iMinCharInParagraph, iMaxCharInParagraph);
						} catch (ExtractorException e) {
							if(log.isEnabled(Level.WARN))
								log.warn("error while processing document docid="+idocid+"(suserdocid="+suserdocid+") "+e);
							throw new RuntimeException(e);
						}

						cumulPureExtractionDuration = cumulPureExtractionDuration + TimeUtil.getElapsedDuration(date);
					
						if(result!=null){
							Date dateIndex = new Date();
							XtrResult lresult = null;
							if(outputFormat.equals("non_interactive_model") && nbOccThreshold<2)
								lresult = new XtrResultSystemT();	
							else
								lresult = result;
							addDocumentInLuceneIndexes(lresult, idocid, suserdocid, lresult.getDetaggedText());
							cumulPureLuceneIndexDuration = cumulPureLuceneIndexDuration + TimeUtil.getElapsedDuration(dateIndex);
						}
							
						// Runs after every document so that a writer past its element limit is
						// rotated promptly.
						saveSerializedIndexes(false);

						if(result!=null && bDebugMode){
							if (log.isEnabled(Level.INFO))
								log.info("Tokens for doc " + idocid + " (userdocid="+ suserdocid + ", lang=" + lang + ") : length=" + text.length());
							if (log.isEnabled(Level.INFO))
								log.info("Text=" + (text.length() > 100 ? text.substring(0, 100) : StringUtil.stringRemoveChars(text, "\n")));
							
							Iterator<String> tokens = result.getTokenRecords();
							
							while(tokens.hasNext()) {
								String token = tokens.next();
								if (log.isEnabled(Level.INFO))
									log.info(token);
							}
						}
							
						if(result!=null){
							// The result's concepts are drained straight into the shared cache,
							// and conceptsIt is reassigned just after to the evicted batch, so
							// these concepts are not emitted here directly.
							conceptsIt = result.getXtrRecords();

							result.getTLARecords();

							cacheConcepts(idocid);
						}
						// The evicted list is shared, so this instance may pick up concepts that
						// another instance's activity evicted.
						synchronized(myRemovedConceptsFromCacheLock) {
							conceptsIt = takeRemovedConceptsFromCache();
						}
							
						if (conceptsIt != null && conceptsIt.hasNext()) {
							return true;
						}
					} while (it.hasNext());
					
					return false;
				}
				else
					return false;	
			}		
			
			//(anti)pseudo-concepts that are embedded in complex TLA
			private Iterator<XtrRecordApi> getPseudoConcepts(final XtrResult result) {
			
				Set<String> lconcepts = new HashSet<String>();
				Iterator<XtrRecordApi> concepts = result.getXtrRecords();
				while(concepts.hasNext()){
					XtrRecordApi concept = concepts.next();
					lconcepts.add(concept.getConcept());
				}
				final Set<String> lfconcepts=lconcepts;
				
				
				final Iterator<XtrRecordApi> tlaconcepts = result.getTLAConcepts();

				return new Iterator<XtrRecordApi>() {
					private XtrRecordApi pseudoConcept;
					@Override
					public boolean hasNext() {
						while(tlaconcepts.hasNext()){
							XtrRecordApi tlaconcept = tlaconcepts.next();
							if(!lfconcepts.contains(tlaconcept.getConcept())){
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
					public void remove() {
						throw new UnsupportedOperationException("Not implemented");						
					}					
				};
			}

			// Adds each extracted concept of one document to the shared concept cache: a missing
			// form gets a new record initialised from this occurrence's offsets, language, type,
			// lead and flags with a count of 0, and every occurrence then raises the count. The
			// document id is attached once per form per document, so three occurrences of one form
			// in document 42 add 3 to the count and "42" once. A form evicted earlier starts a new
			// record, so the same form can be output more than once, each time with partial
			// counts.
			private void cacheConcepts(final long idocid) {
				Set<String> setConcept = new HashSet<>();
				while (conceptsIt.hasNext()) {
					final XtrRecordApi currentRec = conceptsIt.next();
					try {
						final String conceptForm = currentRec.getConcept();
						XtrRecord xtrrecord = mapCacheConcepts.get(conceptForm, new Callable<XtrRecord>() {
							public XtrRecord call() {
								return createXtrRecordForCache(conceptForm);
							}
							
							private XtrRecord createXtrRecordForCache(String conceptForm) {
								totalConceptsCreated++;
								XtrRecord newRec = new XtrRecord();
								newRec.init(currentRec.getConcept(), Integer.toString(currentRec.getOffsetBegin()), Integer.toString(currentRec.getOffsetEnd()),
											currentRec.getLang(), Integer.toString(0),
											currentRec.getTypeName(), currentRec.getLead(), currentRec.isFullySubstitued()?"1":"0","");
								newRec.setInflected(currentRec.isInflected());
								return newRec;
							}								
						});
						xtrrecord.incrementNbOccs();
						if(setConcept.add(currentRec.getConcept())){
							xtrrecord.addDocid(Long.toString(idocid));
						}
						
					} catch (ExecutionException e) {
						throw new RuntimeException(e.getCause());
					}
				}	
			}
			
			
			// Moves all queued evicted concepts into this iterator's own list and returns an
			// iterator over it whose remove is unsupported. Every caller holds the shared lock,
			// which keeps the listener from appending while the list is copied and cleared.
			private Iterator<XtrRecordApi> takeRemovedConceptsFromCache() {
				lConceptsToOutput.clear();
				lConceptsToOutput.addAll(lRemovedConceptsFromCache);
				lRemovedConceptsFromCache.clear();
				final Iterator<XtrRecord> itOutput = lConceptsToOutput.iterator();
				return new Iterator<XtrRecordApi>() {
					@Override
					public boolean hasNext() {
						return itOutput.hasNext();
					}
					@Override
					public XtrRecordApi next() {
						return itOutput.next();
					}
					@Override
					public void remove() {
						throw new UnsupportedOperationException("Not implemented");	
					}
				};
			}	

			// Indexes the result in the extraction writer and, when present, in the TLA writer;
			// the TLA writer is only used if an extraction writer exists. With no writers, for
			// example when the constructor's pass condition did not hold or after the final save,
			// the document is not indexed.
			private void addDocumentInLuceneIndexes(XtrResult result, long idocid, java.lang.String id, java.lang.String text) {
				if (result!=null){
					if(extractionIndexer!=null){
						try {
							extractionIndexer.indexOneDoc(result, idocid, id, text);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
						if(tlaIndexer==null)
							return;
						try {
							tlaIndexer.indexOneDoc(result, idocid, id, text);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				}	
			}
		};
	}

}
