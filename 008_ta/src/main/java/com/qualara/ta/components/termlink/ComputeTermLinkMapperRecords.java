/*
 * Turns per-document concept lists into keyed co-occurrence pair records, and concept component
 * lists into keyed inclusion records, all on one output channel. setInputData picks the input
 * channel and init reads the minimum document count. getRecordChannels then exposes a single
 * channel whose iterator pulls input records one at a time. For each concept list, every unordered
 * pair of positions that passes the document-count threshold is counted in an LRU cache under an
 * order-independent key. A cache entry becomes an output record when the cache hands it back after
 * an insert, and whatever remains is emitted once the input is exhausted; hasNext does this work
 * and stages the next output, so it must be called before each next.
 */
package com.qualara.ta.components.termlink;

import com.ibm.spss.textanalytics.utils.LRUCache;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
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
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Record-producing analytic component whose state between init and release is the chosen input
 * channel, the document-count threshold and the start time.
 */
public class ComputeTermLinkMapperRecords implements AnalyticComponent, RecordProducer
{
	private static final Logger log = Logger.getLogger(ComputeTermLinkMapperRecords.class);

	private RecordChannel input;
    /**
     * Minimum per-concept document count a pair needs to be counted; the smaller of the two counts
     * is compared, so both concepts must reach it. Set by init from the minNbDocs parameter, 0
     * when that parameter is absent.
     */
    private long myMinNbDocs = 0;
    
    /**
     * Start time recorded by init and used by release to log the total run time; the local Date
     * variables inside the iterator shadow it and leave it untouched.
     */
    private Date date = null;
    
    /**
     * Accumulated data for one concept pair, kept as a cache value: the co-occurrence count plus
     * the forms, types and per-concept document counts, already ordered so that concept1 is the
     * lexicographically smaller form.
     */
    private static class CoocInfo
    {
    	/**
    	 * Starts at 1 when the entry is created and grows by one each time the pair is produced
    	 * again while the entry is in the cache.
    	 */
    	int nbDocCooc;
    	/**
    	 * Document counts of the two concepts taken from the input record that first created the
    	 * entry; later occurrences do not update them.
    	 */
    	int nbDocTerm1;
    	int nbDocTerm2;
    	String concept1;
    	String typeName1;
    	String concept2;
    	String typeName2;
    	
    	CoocInfo(int _nbDocCooc,String _concept1,String _typeName1,String _concept2,String _typeName2,int _nbDocTerm1,int _nbDocTerm2)
    	{
    		nbDocCooc = _nbDocCooc;
    		concept1 = _concept1;
    		typeName1 = _typeName1;
    		concept2 = _concept2;
    		typeName2 = _typeName2;
    		nbDocTerm1 = _nbDocTerm1;
    		nbDocTerm2 = _nbDocTerm2;
    	}
    }

    private Set<String> excludedTypePairs = new HashSet<String>();
    
    private int MAX_POSES_BETWEEN_COOCS = 100;
    
    private static int MAX_CACHE_SIZE = 300000;
    
	public void cancel()
    {
    }

	/**
	 * Returns a traversal that yields exactly one channel. The channel's fields below hold the
	 * per-document parsing state and the counters, so every iterator obtained from that channel
	 * shares them.
	 */
	public Traversable<? extends RecordChannel> getRecordChannels()
    {
	    return new Traversable<RecordChannel>(){

	    	// True until next has been called once.
	    	boolean next = true;
	    	@Override
	        public boolean hasNext()
	        {
	    		return next;
	        }

	        @Override
	        public RecordChannel next()
	        {
	        	// Clearing the flag makes the traversal end after this single channel.
	        	next = false;
	            return new RecordChannel(){

	            	// Running totals logged once both the input and the cache are exhausted.
	            	long nbtotalCoocPair = 0;
	            	long nbtotalInclusion = 0;
	            	long nbtotalGeneralize = 0;
	            	
	            	long nbTotalCoocWithDocHigherThanOne = 0;
	            	
	            	// Parallel arrays parsed from the current concept list record: index i holds
	            	// the form, type and document count of the same concept.
	            	String[] coocTabConcepts = null;
	            	String[] coocTabTypes = null;
	            	Integer[] coocTabNbDocs = null;
	    			// Current pair of positions into the arrays above, with coocPos1 < coocPos2
	    			// once a pair is produced; -1 means no concept list has been read yet.
	    			int coocPos1 = -1;
	    			int coocPos2 = - 1;
	    			
	            	// State of the component list being expanded into inclusion records;
	            	// inclusionPos is the index of the last component emitted, or -1 before the
	            	// first.
	            	String[] inclusionComps = null;
	            	String inclusionTerm = null;
	            	String inclusionType = null;
	            	int inclusionPos = -1;
	            	

	                public String getName()
	                {
	                	return "CoocPairRecord";
	                }

	                @Override
	                public RecordIterator getRecordIterator()
	                {
	                    return new RecordIterator(){

	                    	// Each requested record iterator opens its own input iterator.
	                    	RecordIterator it = input.getRecordIterator();
	                    	Record actualRecord = null;
	                    	
	                    	// Maps a pair key to its accumulated CoocInfo, bounded at
	                    	// MAX_CACHE_SIZE entries; pairs are counted here until the cache hands
	                    	// them back or the final flush reaches them.
	                    	private LRUCache<String,CoocInfo> coocPairCache = new LRUCache<String,CoocInfo>(MAX_CACHE_SIZE);
	                    			
	                    	// Entry staged for output by hasNext; non-null means next must emit it
	                    	// as a cooc pair record before anything else.
	                    	Map.Entry<String,CoocInfo> cacheCoocEntry = null;
	                    	Iterator<Map.Entry<String,CoocInfo>> cacheIterator = null;
	                    	// Guards the final flush so the cache's entry iterator is created only
	                    	// once, after all input has been read.
	                    	boolean bcacheFlushed = false;
	                    	
	                    	boolean firstTime = true;
	                    	int cumulCoocReadInput = 0;
	                    	int cumulCoocCompute = 0;
	                    	int cumulCoocOutputRecord = 0;

	    					// Stages the next output and reports whether there is one. Precedence
	    					// is: pending pairs of the current concept list, then remaining
	    					// components of the current inclusion record, then new input records,
	    					// then the final cache flush. A non-cooc input record is left in
	    					// actualRecord and reported as available without being processed; next
	    					// handles it.
	    					@Override
	                        public boolean hasNext()
	                        {
	    						// On an empty input this returns false at once, skipping the flush
	    						// and the summary logs.
	    						if(firstTime && !it.hasNext())
	    							return false;
	    						
	    						firstTime = false;
	    						
	    						// Local timing variable; it shadows the component's start-time
	    						// field.
	    						Date date = new Date();
	    						boolean ret = hasNextCoocPairInCurrentDoc();
	    	    				cumulCoocCompute += TimeUtil.getElapsedDuration(date);
	    	    				
	    						if(ret)
	    							return true;
	    						
	    						
	    						// remaining inclusion records of the current concept come before the next input record
	    						if (hasNextInclusion())
	    							return true;
	    						
	                        	// Reads input until a record yields output. A concept list whose
	                        	// pairs all stay in the cache produces nothing to emit, so it is
	                        	// consumed and the loop moves on.
	                        	while(it.hasNext())
	                        	{
	                        		actualRecord = it.next();
	                        		String kind = ((StringVal) actualRecord.getField(0)).getVal();
	                        		// Any other kind is passed to next as is; for example, a
	                        		// ConceptsAndNormalizedComponentsRecord is expanded by next
	                        		// into inclusion records.
	                        		if(!kind.equalsIgnoreCase("ConceptsAndNbDocsListPerDocRecord"))
	                        		{
	                        			// if we have something else than Cooc pairs, we return true at this time
	                        			return true;
	                        		}
	                        		
	    							Date date1 = new Date();
	                        		((StringVal) actualRecord.getField(1)).getVal();
	                        		((IntVal) actualRecord.getField(2)).getVal();
	                        		String s =  ((StringVal) actualRecord.getField(3)).getVal();
	                        		// Fields 3, 4 and 5 are tab-separated lists read as parallel
	                        		// arrays, so they need the same number of entries; a count
	                        		// that is not an integer makes parseInt throw.
	                        		coocTabConcepts = s.split("\t");
	                        		s = ((StringVal) actualRecord.getField(4)).getVal();
	                        		coocTabTypes = s.split("\t");
	                        		s = ((StringVal) actualRecord.getField(5)).getVal();
	                        		String[] coocTabNbDocsString = s.split("\t");
	                        		
	                        		// Counts are parsed once per record so the pair loop can index
	                        		// them directly.
	                        		coocTabNbDocs = new Integer[coocTabNbDocsString.length];
	                        		for(int i=0;i<coocTabNbDocsString.length;i++)
	                        		{
	                        			coocTabNbDocs[i] = Integer.parseInt(coocTabNbDocsString[i]);
	                        		}
	                        		
	                        		// Both positions start at 0, so the first step of the pair
	                        		// loop moves coocPos2 to 1, giving the pair (0,1).
	                        		coocPos1 = 0;
	                        		coocPos2 = coocPos1;
	    							cumulCoocReadInput += TimeUtil.getElapsedDuration(date1);
	                        		
	    	                		date1 = new Date();
	    							ret = hasNextCoocPairInCurrentDoc();
	    							cumulCoocCompute += TimeUtil.getElapsedDuration(date1);
		    						if(ret)
		    							return true;
	    							// if not hasNext() with latest document, we have to treat the cache
	                        	}
	                        	// Flush phase: each later call advances to the next entry of the
	                        	// cache iterator.
	                        	if(cacheIterator != null && cacheIterator.hasNext())
	            				{
	            					cacheCoocEntry = cacheIterator.next();
	            					return true;
	            				}
	            				// Starts the flush only once, iterating the entries still held in
	            				// the cache.
	            				if(!bcacheFlushed)
	            				{
	            					cacheIterator = coocPairCache.entrySet().iterator();
	            					bcacheFlushed = true;
	            					if(cacheIterator.hasNext())
	            					{
	            						cacheCoocEntry = cacheIterator.next();
	                					return true;
	            					}
	            				}
	            				if(log.isEnabledFor(Level.INFO)) log.info("Total Cooc Pair records generated by Mapper: " + nbtotalCoocPair);
	            				if(log.isEnabledFor(Level.INFO)) log.info("Total Inclusion records generated by Mapper: " + nbtotalInclusion);
	            				if(log.isEnabledFor(Level.INFO)) log.info("Total Generalize records generated by Mapper: " + nbtotalGeneralize);
	            				if(log.isEnabledFor(Level.INFO)) log.info("Total Cooc records generated by Mapper with DocHigherThanOne: " + nbTotalCoocWithDocHigherThanOne);
	    						if(log.isEnabledFor(Level.INFO)) log.info("perf : cumulCoocReadInput=" + TimeUtil.getElapsedTime(cumulCoocReadInput));
	    						if(log.isEnabledFor(Level.INFO)) log.info("perf : cumulCoocCompute=" + TimeUtil.getElapsedTime(cumulCoocCompute));
	    						if(log.isEnabledFor(Level.INFO)) log.info("perf : cumulCoocOutputRecord=" + TimeUtil.getElapsedTime(cumulCoocOutputRecord));
	                        	// Reached only after all input is read and every remaining cache
	                        	// entry has been emitted.
	                        	return false;
	                        }

	    					// Builds the record staged by the preceding hasNext: a staged cache
	    					// entry becomes a cooc pair record; otherwise the next component of
	    					// the current inclusion list is emitted; otherwise the held input
	    					// record is examined. Returns null for an input kind it does not
	    					// handle.
	    					@Override
	                        public KeyedRecord next()
	                        {
	    						if(cacheCoocEntry != null)
	    						{
	    							Date date = new Date();
	    							KeyedRecord rec = getNextCoocPair();
		    						cumulCoocOutputRecord += TimeUtil.getElapsedDuration(date);
	                        		return rec;
	    						}
	    						if (hasNextInclusion())
	    							return getNextInclusion();

	                        	// Reached only when hasNext returned true for a non-cooc input
	                        	// record, so actualRecord is that record; calling next without
	                        	// hasNext can leave it null or stale.
	                        	String kind = ((StringVal) actualRecord.getField(0)).getVal();
	                        	if(kind.equalsIgnoreCase("ConceptsAndNormalizedComponentsRecord"))
	                        	{
		                        	inclusionTerm = ((StringVal) actualRecord.getField(1)).getVal();
		                        	long nbcomps = ((IntVal) actualRecord.getField(2)).getVal();
		                        	String lcomps = ((StringVal) actualRecord.getField(3)).getVal();
		                        	inclusionType = ((StringVal) actualRecord.getField(4)).getVal();
		                        	// The array is replaced by the split result, so the component
		                        	// count is the number of tab-separated entries, not field 2;
		                        	// an empty list string still splits into one empty component.
		                        	inclusionComps = new String[(int) nbcomps];
		                        	inclusionComps = lcomps.split("\t");
		                        	// Reset to -1 so that getNextInclusion emits index 0 first and
		                        	// hasNextInclusion then walks the rest.
		                        	inclusionPos = -1;
	                        		
		                        	return getNextInclusion();
	                        	}
	                        	return null;
	                            
	                        }

	                        @Override
	                        public float getProgress()
	                        {
	                            // Progress is that of the input iterator, so it does not reflect
	                            // the final cache flush.
	                            return it.getProgress();
	                        }
	                        
	                        
	        				// Advances through pairs of the current concept list, counting each in
	        				// the cache, until the cache hands back an entry to emit or the list
	        				// is exhausted. For three concepts the pairs are (0,1), (0,2), (1,2);
	        				// after (1,2) both loop conditions fail. A list of one concept yields
	        				// no pair.
	        				private boolean hasNextCoocPairInCurrentDoc()
	        				{
	        					if(cacheCoocEntry != null)
	        						return true;
	        					if(coocPos1 == -1)
	        						return false;
	        					
	        					while (cacheCoocEntry == null && ((coocPos2 + 1 < coocTabConcepts.length) || 
	        							(coocPos1 +2 < coocTabConcepts.length)))
	        					{
	        						// Advance the inner position first; when it reaches the end,
	        						// move the outer position one step and restart the inner one
	        						// just after it.
	        						if(coocPos2 + 1 < coocTabConcepts.length)
	        							coocPos2++;
	        						else if(coocPos1 +2 < coocTabConcepts.length)
	        						{
	        								coocPos1++;
	        								coocPos2 = coocPos1 + 1;
	        						}
	        						String form1 = coocTabConcepts[coocPos1];
	        						String form2 = coocTabConcepts[coocPos2];
	        						String typeName1 = coocTabTypes[coocPos1];
	        						String typeName2 = coocTabTypes[coocPos2];
	        						int nbDocs1 = coocTabNbDocs[coocPos1];
	        						int nbDocs2 = coocTabNbDocs[coocPos2];
	        						
	        						// Example: counts 5 and 3 give 3, so with minNbDocs 4 the pair
	        						// is skipped, and with 3 it is counted.
	        						int minNbDocForPair = Math.min(nbDocs1,nbDocs2);
	        						if(minNbDocForPair >= myMinNbDocs)
	        						{
	        							// We sort the two forms to have the lowest first.
	        							String conceptForm1;
	        							String conceptForm2;
	        							String conceptType1;
	        							String conceptType2;
	        							int conceptNbDocs1;
	        							int conceptNbDocs2;
	        							// Example: zinc compared with apple is greater than 0, so
	        							// the else branch swaps them, giving the key apple_zinc
	        							// with the types and counts swapped too. The key is
	        							// therefore the same whichever order the concepts appear
	        							// in; equal forms take the else branch.
	        							if (form1.compareTo(form2) < 0)
	        							{
	        								conceptForm1 = form1;
	        								conceptForm2 = form2;
	        								conceptType1 = typeName1;
	        								conceptType2 = typeName2;
	        								conceptNbDocs1 = nbDocs1;
	        								conceptNbDocs2 = nbDocs2;
	        							}
	        							else
	        							{
	        								conceptForm1 = form2;
	        								conceptForm2 = form1;
	        								conceptType1 = typeName2;
	        								conceptType2 = typeName1;
	        								conceptNbDocs1 = nbDocs2;
	        								conceptNbDocs2 = nbDocs1;
	        							}
	        							
	        							
	        							// The key is the two ordered forms joined by an
	        							// underscore, for example apple_zinc.
	        							String pair = conceptForm1 + "_" + conceptForm2;
	        							CoocInfo coocInfo = coocPairCache.get(pair);
	        							// First sighting in the cache gets count 1. If
	        							// getRemovedEldestEntry then returns a non-null entry,
	        							// that entry is staged, which ends the loop so that next
	        							// emits it.
	        							if(coocInfo == null)
	        							{
	        								// We really put the NbDocs of the concepts for pair.
	        								coocInfo = new CoocInfo(1,conceptForm1,conceptType1,conceptForm2,conceptType2,conceptNbDocs1,conceptNbDocs2);
	            							coocPairCache.put(pair, coocInfo);
	            							cacheCoocEntry = coocPairCache.getRemovedEldestEntry();
	        							}
	        							else
	        							{
	        								// Already cached: the count is raised in place and the
	        								// entry is put back under the same key.
	        								coocInfo.nbDocCooc++;
	        								coocPairCache.put(pair,coocInfo);
	        							}
	        						}
	        					}
	        					return cacheCoocEntry != null;
	        				}
	        				
	        				// Turns the staged entry into a record keyed by the pair string, then
	        				// clears the stage so that hasNext moves on.
	        				private KeyedRecord getNextCoocPair()
	        				{
	        					nbtotalCoocPair++;
	        					String pair = cacheCoocEntry.getKey();
	        					CoocInfo entry = cacheCoocEntry.getValue();
	        					String fpair = pair;
	        					int fnbDocCooc = entry.nbDocCooc;
	        					String fconcept1 = entry.concept1;
	        					String ftypeName1 = entry.typeName1;
	        					String fconcept2 = entry.concept2;
	        					String ftypeName2 = entry.typeName2;
	            				long fnbDocTerm1 = entry.nbDocTerm1;
	            				long fnbDocTerm2 = entry.nbDocTerm2;
	        					
	        					if(fnbDocCooc > 2) nbTotalCoocWithDocHigherThanOne++;
	        					
	        					KeyedRecord krec = new KeyedRecord(fpair, new TermLinkMapperRecordCooc(fnbDocCooc,fconcept1,fconcept2,ftypeName1, ftypeName2,fnbDocTerm1,fnbDocTerm2));
	        					cacheCoocEntry = null;
	        					
	        					return krec;
	        				}
	        				
		    				// True while the current component list has components after
		    				// inclusionPos; false before any component record has been read,
		    				// because inclusionPos is -1 then.
		    				private boolean hasNextInclusion()
		    				{
		    					if (inclusionPos >= 0 && (inclusionPos+1 < inclusionComps.length))
		    						return true;

		    					return false;
		    				}
		    				// Emits the next component keyed as INCLUSION_ plus the component, so
		    				// records for one component share a key; the caller must ensure a
		    				// component remains.
		    				private KeyedRecord getNextInclusion()
		    				{
		    					nbtotalInclusion++;
		    					inclusionPos++;
								String skey = "INCLUSION_" + inclusionComps[inclusionPos];
								
						        return new KeyedRecord(skey, new TermLinkMapperRecordInclusion(inclusionComps[inclusionPos], inclusionTerm,inclusionType));	    		    				
		    				}
	        				
	        				
	                    };
	                }

	                // Schema of the channel, built with initializer blocks: nine fields holding
	                // the kind, the pair key, both forms and types, the co-occurrence count and
	                // both per-concept document counts.
	                @Override
	                public DataModel getDataModel()
	                {
	                	return new DataModel()
	                    {
	                    	{
	                    		fields = new Fields()
	                    	{
	                    	{
	                    	addField(new Field()
	                    	{
	                    	{
	                    	name = "kind";
	                    	storage = Storage.STRING;
	                    	measure = Measure.DISCRETE;
	                    	}
	                    	});
	                    	addField(new Field()
	                    	{
	                    	{
	                    	name = "concept_pair";
	                    	storage = Storage.STRING;
	                    	measure = Measure.DISCRETE;
	                    	}
	                    	});
	                    	addField(new Field()
	                    	{
	                    	{
	                    	name = "concept_1";
	                    	storage = Storage.STRING;
	                    	measure = Measure.DISCRETE;
	                    	}
	                    	});
	                    	addField(new Field()
	                    	{
	                    	{
	                    	name = "concept_2";
	                    	storage = Storage.STRING;
	                    	measure = Measure.DISCRETE;
	                    	}
	                    	});
	                    	addField(new Field()
	                    	{
	                    	{
	                    	name = "type_1";
	                    	storage = Storage.STRING;
	                    	measure = Measure.DISCRETE;
	                    	}
	                    	});
	                    	addField(new Field()
	                    	{
	                    	{
	                    	name = "type_2";
	                    	storage = Storage.STRING;
	                    	measure = Measure.DISCRETE;
	                    	}
	                    	});
	        				
	                    	addField(new Field()
	                    	{
	                    	{
	                    	name = "NbOcc";
	                    	storage = Storage.INT;
	                    	measure = Measure.DISCRETE;
	                    	}
	                    	});
	                    	addField(new Field()
	                    	{
	                    	{
	                    	name = "NbDocs_1";
	                    	storage = Storage.INT;
	                    	measure = Measure.DISCRETE;
	                    	}
	                    	});
	            			addField(new Field()
	            			{
	            				{
	            				name = "NbDocs_2";
	            				storage = Storage.INT;
	            				measure = Measure.DISCRETE;
	            				}
	            			});
	        				
	        				
	                    	}
	                    	};
	                    	}
	                    };
	                };

	            	
	        	};
	        }
	        
	        
	    };
	}

	/**
	 * Static metadata identifying the component; its supported parameter set is reported as null.
	 */
	public ComponentDescriptor getDescriptor()
    {
	    return new ComponentDescriptor(){

	        public String getDescription()
	        {	    		
	    		return "Compute Link pairs (for TA Link MR job)";
	        }

	        public String getVendor()
	        {
		        return "Example Vendor";
	        }

	        public String getCopyright()
	        {
		        return "Copyright Example Vendor 2014";
	        }

	        public String getVersion()
	        {
		        return "0.1";
	        }

	        public Parameters getSupportedParameters()
	        {
	        	return null;
	        }

	        public String getComponentId()
	        {
		        return "computeTermLinkMapperRecords";
	        }

	        public String getModuleId()
	        {
		        return "tadirector";
	        }
    		
    	};
    }

	/**
	 * Must run before records are pulled, because it sets the start time and the threshold used by
	 * the pair loop; parameters is dereferenced, so it cannot be null.
	 */
	public void init(ComponentContext context, Parameters parameters)
    {
		date = new Date();
	    if(log.isEnabledFor(Level.INFO)) log.info("ComputeTermLinks intialisation");
	    if(log.isEnabledFor(Level.INFO)) log.info(parameters.toString());
	    myMinNbDocs = getMinNbDocs(parameters);
	    if(log.isEnabledFor(Level.INFO)) log.info("Compute TermLink Mapper: MinNbDocs for Cooc = " + myMinNbDocs);
	    
    }

	/**
	 * Logs the time elapsed since init.
	 */
	public void release()
    {
	    if(log.isEnabledFor(Level.INFO)) log.info("perf : Term Link mapper completed in " + TimeUtil.getElapsedTime(date));
	    
    }

	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
    {
    }

	/**
	 * Only the first channel left after custom channels are filtered out is read; with none, input
	 * stays null.
	 */
	public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext())
        	input = it.next();
    }
    
    /**
     * Returns the minNbDocs parameter as an integer value, or 0 when the parameter is absent,
     * which lets every pair whose smaller count is non-negative through.
     */
    private long getMinNbDocs(Parameters parameters)
    {
	    Parameter pminbdocs = parameters.getParameter("minNbDocs");
	    if (pminbdocs != null)
	    {
	    	return ((IntParamValue) pminbdocs.getValueAs(IntParamValue.class)).getValue();
	    }
	    else
	    {
	    	return 0;
	    }
    }
 

}
