/*
 * Turns input records into keyed records for the map step of a term-link job. Per-document concept
 * lists become counted concept cooccurrence pairs, and concept-to-component records become
 * inclusion records keyed by component. init reads the minimum document count, setInputData picks
 * the input channel, and getRecordChannels exposes one output channel whose iterator does the work
 * lazily: each hasNext call resumes pending pairs or inclusions or reads more input, and next
 * emits what hasNext left ready. Pair counts accumulate in a bounded cache, and entries leave it
 * either when the cache drops them during processing or in a final flush once input ends.
 */
package com.qualara.ta.components.termlink;

import com.ibm.spss.textanalytics.utils.LRUCache;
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/*
 * Compute the Cooccurence record for Hadoop job (Map step)
 */
public class ComputeTermLinkMapperRecords 
			implements AnalyticComponent, RecordProducer{

	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(ComputeTermLinkMapperRecords.class);
	
	/**
	 * Input flow
	 */
	private RecordChannel input;
	
	
	/**
	 * Each term of a pair should occur in at least myMinNbDocs documents for the pair to be considered as cooccurrence
	 */
	private long myMinNbDocs = 0;
	
	
	@Override
	public void cancel() {	}

	
	/**
	 * Running total for one ordered concept pair: nbDocCooc counts the documents in which the pair
	 * was seen, and the other fields keep the concepts, types and document counts from the
	 * document that created the entry.
	 */
	private static class CoocInfo {
		int nbDocCooc;
		String concept1;
		String typeName1;
		String concept2;
		String typeName2;
		int nbDocTerm1;
		int nbDocTerm2;

		CoocInfo(int nbDocCooc,String concept1,String typeName1,
	    		String concept2,String typeName2,int nbDocTerm1,int nbDocTerm2){
			this.nbDocCooc = nbDocCooc;
			this.concept1 = concept1;
			this.typeName1 = typeName1;
			this.concept2 = concept2;
			this.typeName2 = typeName2;
			this.nbDocTerm1 = nbDocTerm1;
			this.nbDocTerm2 = nbDocTerm2;
		}
	}

	
	/**
	 * Type pairs ("type1_type2", types in sorted order) whose cooccurrences are skipped
	 */
	private Set<String> excludedTypePairs = new HashSet<String>();
	
	
	/**
	 * Maximum distance, in positions of the document's concept list, between the two concepts of a pair
	 */
	private int MAX_POSES_BETWEEN_COOCS = 100;


	/**
	 * Capacity of each iterator's pair cache; an entry the cache drops once full is emitted at
	 * once with the count gathered up to then.
	 */
	private static int MAX_CACHE_SIZE = 300000;
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Yields exactly one channel, because the first next() clears the flag and hasNext then
		// reports false.
		return new Traversable<RecordChannel>() {
			boolean next = true;
			@Override
			public boolean hasNext(){
				return next;
			}
			@Override
			public RecordChannel next() {
				next = false;
				return new RecordChannel() {
					
					// Counters and the per-document cursor live on the channel, not on the
					// iterator, so every iterator this channel hands out shares them.
					long nbtotalCoocPair = 0;
					long nbtotalInclusion = 0;
					long nbtotalGeneralize = 0;
					// Parallel arrays from the current per-document record, where index i gives
					// the concept, its type and its document count as text; the type and count
					// arrays must be at least as long as the concept array.
					String[] coocTabConcepts = null;
					String[] coocTabTypes = null;
					String[] coocTabNbDocs = null;
					// Positions of the last pair examined; both start at 0 for a new document so
					// the first advance yields (0,1), and -1 means no document has been read yet.
					int coocPos1 = -1;
					int coocPos2 = -1;
					
					// Components of the current normalized-components record and the index of the
					// last one emitted, which is -1 before the first emission.
					String[] inclusionComps = null;
					String inclusionTerm = null;
					String inclusionType = null;
					int inclusionPos = -1;
					
					@Override
					public String getName() {
						return "CoocPairRecord";
					}
					
					@Override
					public RecordIterator getRecordIterator() {
						return new RecordIterator() {
							// Each iterator opens its own input iterator and its own pair cache,
							// so the final flush covers only what this iterator counted.
							RecordIterator it = input.getRecordIterator();	
							Record actualRecord = null;
							
							private LRUCache<String,CoocInfo> coocPairCache = new LRUCache<String,CoocInfo>(MAX_CACHE_SIZE);
							
							// The pair record ready for next(), set by a cache drop during
							// processing or by the final flush, and cleared in getNextCoocPair.
							Map.Entry<String,CoocInfo> cacheCoocEntry = null;
							Iterator<Map.Entry<String,CoocInfo>> cacheIterator = null;
							
							// Pair keys already counted in the current document; cleared on each
							// per-document record so a document raises a pair's count by at most
							// one.
							Set<String> coocPairInCurrentDoc = new HashSet<String>();
							
							// Makes the cache iterator get created only once, so after the flush
							// is drained hasNext falls through to returning false.
							boolean bcacheFlushed = false;
							
							boolean firstTime = true;
							
							@Override
							public boolean hasNext() {
								// An empty input ends at once, before any cache flush or logging
								// of totals.
								if ( firstTime ){
									if ( !it.hasNext() ){
										return false;
									}
								}
								firstTime = false;
								
								// Pending work comes before new input: first a pair ready from the
								// current document, then remaining components of the last
								// inclusion record.
								if ( hasNextCoocPairInCurrentDoc() ) return true;
								if ( hasNextInclusion() ) return true;
								while ( it.hasNext() ) {
									actualRecord = (Record) it.next();
									
									String kind = ((StringVal) actualRecord.getField(0)).getVal();
									// A per-document record resets the cursor and tries to produce
									// a pair; if every pair is filtered out or only counted, the
									// loop reads the next input record instead of returning.
									if ( kind.equalsIgnoreCase("ConceptsAndNbDocsListPerDocRecord") ){
										
										coocPairInCurrentDoc.clear();
										
										((StringVal) actualRecord.getField(1)).getVal();
										((IntVal) actualRecord.getField(2)).getVal();
										
										String s = ((StringVal) actualRecord.getField(3)).getVal();
										coocTabConcepts = s.split("\t");
										s = ((StringVal) actualRecord.getField(4)).getVal();
										coocTabTypes = s.split("\t");
										s = ((StringVal) actualRecord.getField(5)).getVal();
										coocTabNbDocs = s.split("\t");
										
										coocPos1 = 0;
										coocPos2 = coocPos1;
										
										if ( hasNextCoocPairInCurrentDoc() ) return true;										
									}
									else {
										// Any other kind stays in actualRecord for next(), which
										// turns a normalized-components record into inclusion
										// records and returns null for other kinds.
										return true;
									}
								}
								
								// Input is exhausted, so the cache is drained one entry per
								// hasNext call.
								if ( cacheIterator != null ){
									if ( cacheIterator.hasNext() ){
										cacheCoocEntry = cacheIterator.next();
										return true;
									}
								}
								
								if ( bcacheFlushed == false ){
									cacheIterator = coocPairCache.entrySet().iterator();
									
									bcacheFlushed = true;
									
									if (cacheIterator.hasNext()) {
										cacheCoocEntry = cacheIterator.next();
										return true;
									}
								}
								
								if (log.isEnabledFor(Level.INFO)){
									log.info("Total Cooc Pair records generated by Mapper: " + nbtotalCoocPair);
								}
								if (log.isEnabledFor(Level.INFO)){
									log.info("Total Inclusion records generated by Mapper: " + nbtotalInclusion);
								}
								if (log.isEnabledFor(Level.INFO)){
									log.info("Total Generalize records generated by Mapper: " + nbtotalGeneralize);
								}
								
								return false;								

							}
							
							@Override
							public KeyedRecord next() {

								// complete last doc, final flush of cache
								if ( cacheCoocEntry != null ){
									return getNextCoocPair();
								}
								
								if ( hasNextInclusion() ){
									return getNextInclusion();
								}

								// Reached only after hasNext returned true for a record that is
								// not a per-document record, so actualRecord holds that record.
								String kind = ((StringVal) actualRecord.getField(0)).getVal();
								
								if ( kind.equalsIgnoreCase("ConceptsAndNormalizedComponentsRecord") ){
									inclusionTerm = ((StringVal) actualRecord.getField(1)).getVal();
									long nbcomps = ((IntVal) actualRecord.getField(2)).getVal();
									String lcomps = ((StringVal) actualRecord.getField(3)).getVal();
									inclusionType = ((StringVal) actualRecord.getField(4)).getVal();
									// Fields 1 to 4 hold the term, a component count, the
									// tab-separated components and the type; the kept array comes
									// from split, so its length follows the text, not field 2.
									inclusionComps = new String[ (int) nbcomps];
									inclusionComps = lcomps.split("\t");
									// Reset to -1 so getNextInclusion moves to index 0 and emits
									// the first component now; the rest come through
									// hasNextInclusion on later calls.
									inclusionPos = -1;
									return getNextInclusion();
								} 

								return null;																

							}
							
							
							@Override
							public float getProgress() {
								return it.getProgress();
							}

							// process CoocPairs for current document
							private boolean hasNextCoocPairInCurrentDoc() {
								// Returns true without advancing while the pending pair has not
								// been taken by next(), so repeated hasNext calls neither skip nor
								// recount pairs.
								if ( cacheCoocEntry != null ) return true;
								if ( coocPos1 == -1 ) return false;

								// Walks every pair i<j in the order
								// (0,1),(0,2)...(0,n-1),(1,2)...(n-2,n-1), stopping as soon as a
								// cache drop leaves a record to emit; the cursor stays put so the
								// next call resumes after it, and a one-concept document yields no
								// pair.
								while ( cacheCoocEntry == null && (coocPos2+1 < coocTabConcepts.length
										|| coocPos1+2 < coocTabConcepts.length) ) { // create elements in cache
									
									if ( coocPos2+1 < coocTabConcepts.length ){
										coocPos2 ++;
									} else {
										if ( coocPos1+2 < coocTabConcepts.length ){
											coocPos1 ++;
											coocPos2 = coocPos1 + 1;
										}
									}
									String form1 = coocTabConcepts[coocPos1];
									String form2 = coocTabConcepts[coocPos2];
									String typeName1 = coocTabTypes[coocPos1];
									String typeName2 = coocTabTypes[coocPos2];
									// Counts are parsed before any filter, so every position
									// reached needs a numeric count even when its pair is then
									// skipped; a non-numeric value throws NumberFormatException.
									int nbDocs1 = Integer.parseInt(coocTabNbDocs[coocPos1]);
									int nbDocs2 = Integer.parseInt(coocTabNbDocs[coocPos2]);
									
									if (form1.equals(form2) ){
										continue;
									}

									// Types are joined in sorted order to match the keys of
									// excludedTypePairs, e.g. types PER and LOC give LOC_PER
									// whichever concept came first.
									String typeNamePair = ( typeName1.compareTo(typeName2) < 1 ) ? typeName1 + "_" + typeName2 : typeName2 + "_" + typeName1;
									if ( excludedTypePairs.contains(typeNamePair) ) {
										continue;
									}

									int minNbDocForPair = Math.min(nbDocs1, nbDocs2);

									// Both concepts must reach the minimum, e.g. counts 7 and 2
									// with a minimum of 3 give 2 and the pair is skipped; with the
									// default minimum 0 no pair fails here.
									if ( minNbDocForPair < myMinNbDocs ) {
										continue;
									}

									// Positions 3 and 104 are 101 apart and are skipped under the
									// limit of 100; the walk still goes on through the remaining
									// positions.
									int posesBetweenCoocs = coocPos2 - coocPos1;
									if ( posesBetweenCoocs > MAX_POSES_BETWEEN_COOCS ) {
										continue;
									}

									String conceptForm1,conceptForm2,conceptType1,conceptType2;
									int conceptNbDocs1,conceptNbDocs2;
									// Putting the concepts in string order makes the key
									// independent of which came first in the document; type and
									// count swap along with them.
									if ( form1.compareTo(form2) < 0 ){
										conceptForm1 = form1;
										conceptForm2 = form2;
										conceptType1 = typeName1;
										conceptType2 = typeName2;
										conceptNbDocs1 = nbDocs1;
										conceptNbDocs2 = nbDocs2;
									} else {
										conceptForm1 = form2;
										conceptForm2 = form1;
										conceptType1 = typeName2;
										conceptType2 = typeName1;
										conceptNbDocs1 = nbDocs2;
										conceptNbDocs2 = nbDocs1;
									}
									// Example: concepts a, b, a give (0,1) counted as a_b, (0,2)
									// skipped as equal forms, and (1,2) ordered to a_b and skipped
									// below, so the document adds one to a_b.
									String pair = conceptForm1 + "_" + conceptForm2;
									// ignore Cooccurrences already encountered in the current document
									// ... we want Cooccurrences to have distinct values on the nb of documents containing both
									if ( coocPairInCurrentDoc.contains(pair) ){
										continue;
									}
									coocPairInCurrentDoc.add(pair);
									
									CoocInfo coocInfo = coocPairCache.get(pair);
									if ( coocInfo == null ) {
										coocInfo = new CoocInfo(1, conceptForm1, conceptType1, conceptForm2, conceptType2,conceptNbDocs1,conceptNbDocs2);
										
										coocPairCache.put(pair,coocInfo);
										
										// Only a new key can make the full cache drop an entry;
										// that entry, if any, becomes the pending record and ends
										// the loop so it is emitted before it is lost.
										cacheCoocEntry = coocPairCache.getRemovedEldestEntry();									
									
									}
									else {
										coocInfo.nbDocCooc ++;
										coocPairCache.put(pair,coocInfo);
									}

									
								} // endwhile

								return cacheCoocEntry != null;
								
							}
							
							// Wraps the pending entry in a record keyed by the pair string and
							// clears it, which lets the pair walk or the flush go on at the next
							// hasNext.
							private KeyedRecord getNextCoocPair(){															
								nbtotalCoocPair++ ;
								
								String fpair;
								int fnbDocCooc;

								String finalStringForm1;
								String finalStringForm2;
								
								String ftypeName1;
								String ftypeName2;
								long fnbDocTerm1;
								long fnbDocTerm2;
								
								String pair = cacheCoocEntry.getKey();

								CoocInfo entry = cacheCoocEntry.getValue();
								
								fpair = pair;
								fnbDocCooc = entry.nbDocCooc;
								finalStringForm1 = entry.concept1;
								ftypeName1 = entry.typeName1;
								finalStringForm2 = entry.concept2;
								ftypeName2 = entry.typeName2;
								fnbDocTerm1 = entry.nbDocTerm1;
								fnbDocTerm2 = entry.nbDocTerm2;

								KeyedRecord krec = new KeyedRecord(fpair,new TermLinkMapperRecordCooc(fnbDocCooc,finalStringForm1,finalStringForm2,ftypeName1,ftypeName2,fnbDocTerm1,fnbDocTerm2));
								
								if ( log.isEnabledFor(Level.DEBUG) ){
									log.debug("CoocPair: " + krec.getKey() + ":" + krec.getRecord().toString() );
								}
								cacheCoocEntry = null;
								
								return krec;
								
							}
							
							// True only while a normalized-components record has been started and
							// components remain; inclusionPos is not reset afterwards, so this
							// stays false until the next such record.
							private boolean hasNextInclusion(){
								if ( inclusionPos >= 0 ){
									if ( inclusionPos + 1 < inclusionComps.length ) return true;
								}
								return false;
							}
							
							// The key depends only on the component, so inclusion records for the
							// same component from different concepts share a key.
							private KeyedRecord getNextInclusion(){								
								nbtotalInclusion ++;

								inclusionPos ++;
								String skey = "INCLUSION_" + inclusionComps[inclusionPos];
								
								return new KeyedRecord(skey, new TermLinkMapperRecordInclusion(inclusionComps[inclusionPos],inclusionTerm,inclusionType));
								
							}
							
						};
					}

					@Override
					public DataModel getDataModel() {
						// Output schema of nine fields: kind, the pair key, both concepts and
						// types, the cooccurrence count and both document counts.
						return new DataModel() {
							{
								fields = new Fields() {
									{
										addField(new Field() {
											{
												name = "kind";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "concept_pair";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "concept_1";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "concept_2";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "type_1";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "type_2";
												storage = Storage.STRING;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "NbOcc";
												storage = Storage.INT;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
											{
												name = "NbDocs_1";
												storage = Storage.INT;
												measure = Measure.DISCRETE;
											}
										});

										addField(new Field() {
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
					}
				};
			}
		};
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {
			public String getDescription() {
				return "Compute Link pairs (for TA Link MR job)";
			}

			public String getVendor() {
				return "Example Vendor";
			}

			public String getCopyright() {
				return "Copyright Example Vendor 2014";
			}

			public String getVersion() {
				return "0.1";
			}

			public Parameters getSupportedParameters() {
				return null;
			}

			public String getComponentId() {
				return "computeTermLinkMapperRecords";
			}

			public String getModuleId() {
				return "ta";
			}
		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		if (log.isEnabledFor(Level.INFO)){
			log.info("ComputeTermLinks intialisation");
		}
		if (log.isEnabledFor(Level.INFO)){
			log.info(parameters.toString());
		}
		
		// minNbDocs is optional; without it the minimum is 0 and no pair is dropped for its
		// document counts.
		myMinNbDocs = getMinNbDocs(parameters);
		if (log.isEnabledFor(Level.INFO)){
			log.info("Compute TermLink Mapper: MinNbDocs for Cooc = " + myMinNbDocs);
		}

	}
	
	
	@Override
	public void release() { }

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers){ }

	@SuppressWarnings("unchecked")
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Only the first channel left after custom channels are filtered out is used; one must
		// exist before getRecordIterator is called, since that opens input.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if (it.hasNext()) {
			input = it.next();
		}

	}

	/**
	 * Returns the integer minNbDocs parameter widened to long, or 0 when it is absent.
	 */
	private long getMinNbDocs(Parameters parameters) {
		Parameter<?> pminbdocs = parameters.getParameter("minNbDocs");
		if (pminbdocs != null) {
			return ((IntParamValue) pminbdocs.getValueAs(IntParamValue.class)).getValue();
		}
		return 0;
	}

}
