/*
 * Turns each input concept record into keyed 13-field output records for grouping. For every
 * concept, syno rules may give a lead form. Primary and secondary keys are then taken from that
 * lead, from the term normalizer, or from the raw concept, depending on the concept's type and the
 * rule result. The iterator fills a queue one input record at a time. When the concept has a new
 * lead, the queue gets a record for the lead first and then the concept's own record. A static
 * cache, shared by every instance and guarded by myCacheLock, ensures each lead is emitted once
 * across channels. It is reference-counted: instances attach on construction and on each
 * additional iterator, detach when an iterator is exhausted, and the cache is dropped when the
 * count reaches zero.
 */
package com.qualara.ta.components.grouping;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.utils.TimeUtil;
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
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TAProperties;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ConceptWithLeadRecordChannel  implements
RecordChannel {

	private static final Logger log = Logger.getLogger(ConceptWithLeadRecordChannel.class);

	// required normalizer
	private TermNormalizer						myTermNormalizer			= null;
	/**
	 * When null, leadbysyno stays empty for every concept, so no lead records are generated and
	 * the keys come from the concept alone.
	 */
	private SynoRulesManager					mySynoRulesManager			= null;
	/**
	 * Called only when a lead by syno is emitted for the first time, to give the lead record a
	 * type.
	 */
	private ConceptTypingApplier 				myConceptTypingApplier		= null;
	//if true, will generate inclusion links
	private  Boolean							generateLinksInclusion		= false;

	// the input
	private RecordChannel						input						= null;

	// Static cache shared by all channels: remembers the leads by syno already
	// generated, so that each of them is emitted only once. It is created when
	// the first channel attaches and dropped when the last iterator detaches.
	private static final Object					myCacheLock					= new Object();

	/**
	 * Count of live attachments to the shared cache, read and written under myCacheLock. The cache
	 * is built when the count goes from 0 to 1 and is nulled when it goes from 1 to 0.
	 */
	private static int							nbActiveThreadsUsingCache	= 0;

	/**
	 * Bounded to 5000 entries. Once an entry is evicted, the same lead can pass the duplicate
	 * check again and be emitted a second time.
	 */
	private static Cache<String, String>		mapCacheLeadsBySyno			= null;

	// true once an iterator has used the attachment taken by the constructor
	private boolean								iteratorCreated				= false;



	/**
	 * Exposes an XtrRecord as a Record, with positions 0 to 12 in the same order as the fields in
	 * getDataModel.
	 */
	public class XtrRecordToRecord implements Record {

		private XtrRecord record = null;

		public XtrRecordToRecord(XtrRecord record) {
			this.record = record;
		}

		@Override
		public DataVal getField(int pos) {
			// A null lead becomes an empty string, and the two boolean flags become "1" or "0".
			// Any position outside 0 to 12 returns null.
			if (pos == 0) // concept
				return new StringVal(record.getConcept());
			else
				if (pos == 1) // offsetBegin
					return new IntVal(record.getOffsetBegin());
				else
					if (pos == 2) // offsetEnd
						return new IntVal(record.getOffsetEnd());
					else
						if (pos == 3) // lang
							return new StringVal(record.getLang());
						else
							if (pos == 4) // nbOccs
								return new IntVal(record.getNbOccs());
							else
								if (pos == 5) // type
									return new StringVal(record.getTypeName());
								else
									if (pos == 6) // lead
										return new StringVal(
												(record.getLead() == null) ? "" : record.getLead());
									else
										if (pos == 7) // fullySubstituted
											return new StringVal(
													record.isFullySubstitued() ? "1" : "0");
										else
											if (pos == 8) // primaryKey
												return new StringVal(
														record.getPrimaryKey());
											else
												if (pos == 9) // secondaryKey
													return new StringVal(
															record.getSecondaryKey());
												else
													if (pos == 10) // leadtermKey
														return new StringVal(
																record.getLeadtermKey());
													else
														if (pos == 11) // inflected
															return new StringVal(
																	record.isInflected() ? "1"
																			: "0");
														else
															if (pos == 12) // docids
																return new StringVal(
																		record.getDocids());
															else
																return null;
		}




		@Override
		public int getNumFields() {
			// Must stay equal to the number of fields in getDataModel and the highest getField
			// position plus one.
			return 13;
		}

	}




	/**
	 * The constructor takes one attachment to the shared cache, which the first iterator then
	 * uses.
	 */
	public ConceptWithLeadRecordChannel(TermNormalizer myTermNormalizer, SynoRulesManager mySynoRulesManager, ConceptTypingApplier myConceptTypingApplier,  
												Boolean bGenerateLinksInclusion, RecordChannel input) {

		super();

		this.myTermNormalizer = myTermNormalizer;
		this.mySynoRulesManager = mySynoRulesManager;
		this.myConceptTypingApplier = myConceptTypingApplier;
		this.input = input;
		setGenerateLinksInclusion(bGenerateLinksInclusion);


		// as mapCacheLeadsBySyno is static, mapCachesLeads
		//get destroyed when all threads are detached
		attachToCache();
	}

	private static void attachToCache() {
		synchronized (myCacheLock) {
			// Only an attach from a count of zero creates a new cache. While other users remain,
			// the existing entries are kept.
			if (nbActiveThreadsUsingCache == 0) {
				mapCacheLeadsBySyno = CacheBuilder.newBuilder().maximumSize(5000)
						.build();
			}
			nbActiveThreadsUsingCache++;
			if (log.isEnabledFor(Level.INFO))
				log.info("attach nbActiveThreadsUsingCache="
						+ nbActiveThreadsUsingCache);
		}
	}




	/**
	 * @return the generateLinksInclusion
	 */
	public Boolean isGenerateLinksInclusion() {
		return generateLinksInclusion;
	}




	/**
	 * @param generateLinksInclusion
	 *            the generateLinksInclusion to set
	 */
	public void setGenerateLinksInclusion(Boolean generateLinksInclusion) {
		this.generateLinksInclusion = generateLinksInclusion;
	}




	/**
	 * The field order here must match the positions in XtrRecordToRecord.getField. A new DataModel
	 * is built on every call.
	 */
	@Override
	public DataModel getDataModel() {
		return new DataModel() {
			{
				fields = new Fields() {
					{
						addField(new Field() { // concept
									{
										name = "concept";
										storage = Storage.STRING;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // offsetBegin
									{
										name = "OffsetBegin";
										storage = Storage.INT;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // offsetEnd
									{
										name = "OffsetEnd";
										storage = Storage.INT;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // lang
									{
										name = "Lang";
										storage = Storage.STRING;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // nbOccs
									{
										name = "NbOccs";
										storage = Storage.INT;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // type
									{
										name = "TypeName";
										storage = Storage.STRING;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // lead
									{
										name = "Lead";
										storage = Storage.STRING;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // fullySubstituted
									{
										name = "FullySubstituted";
										storage = Storage.STRING;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // primaryKey
									{
										name = "PrimaryKey";
										storage = Storage.STRING;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // secondaryKey
									{
										name = "SecondaryKey";
										storage = Storage.STRING;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // leadtermKey
									{
										name = "LeadtermKey";
										storage = Storage.STRING;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // inflected
									{
										name = "Inflected";
										storage = Storage.STRING;
										measure = Measure.DISCRETE;
									}
								});
						addField(new Field() { // docs
									{
										name = "Docids";
										storage = Storage.STRING;
										measure = Measure.DISCRETE;
									}
								});
					}

				};
			}
		};
	}




	@Override
	public String getName() {
		return "XtrRecord";
	}




	/**
	 * The first iterator reuses the constructor's attachment; each later iterator attaches again,
	 * so every iterator has one attachment to release. Example: construction sets the count to 1,
	 * the first iterator leaves it at 1, and a second iterator raises it to 2. Exhausting both
	 * brings it back to 0 and drops the cache.
	 */
	@Override
	public RecordIterator getRecordIterator() {
		synchronized (myCacheLock) {
			if (iteratorCreated)
				attachToCache();
			iteratorCreated = true;
		}
		return new RecordIterator() {

			// Per-iterator guard, so that calling hasNext again after the end does not decrement
			// the shared count twice.
			private boolean				detached			= false;

			RecordIterator it = input.getRecordIterator();

			// Holds one or two records per input record: the lead record when one is new, then the
			// concept record.
			Queue<XtrRecord>			queue				= new LinkedList<XtrRecord>();

			private int	 				nbtotalInclusion	= 0;

			long						cumulTimeSynoRule	= 0;


			// Refills the queue from the next input record only when the queue is empty.
			// nextConceptIt queues at least one record whenever it returns true.
			@Override
			public boolean hasNext() {
				if (!queue.isEmpty()) {
					return true;
				} else
					// we need to fill the queue
					return nextConceptIt();
			}




			@Override
			public KeyedRecord next() {
				// Relies on a preceding hasNext to have filled the queue.
				XtrRecord record = queue.poll();
				return new KeyedRecord(record.getKey(), new XtrRecordToRecord(
						record));
			}




			@Override
			public float getProgress() {
				// Progress comes from the input iterator and does not count records still waiting
				// in the queue.
				return it.getProgress();
			}




			private boolean nextConceptIt() {

				if (it.hasNext()) {
					Record r = (Record) it.next();
					// Input positions used: 0 concept, 3 lang, 4 nbOccs, 5 type, 8 inflected, 9
					// docids. Every one is cast to StringVal, and nbOccs is parsed with
					// Integer.parseInt, so a non-numeric count throws NumberFormatException.
					String concept = ((StringVal) r.getField(0)).getVal();
					String lang = ((StringVal) r.getField(3)).getVal();
					long nbOccs = Integer.parseInt(((StringVal) r.getField(4))
							.getVal());
					String type = ((StringVal) r.getField(5)).getVal();
					String substitued = "0";
					String inflected = ((StringVal) r.getField(8)).getVal();
					String docids = ((StringVal) r.getField(9)).getVal();


					if (lang == null)
						lang = "en";

					// compute lead by syno
					SynoRulesManager.SynoRuleResult result = null;
					String leadbysyno = "";
					if (mySynoRulesManager != null) {

						// compute the time to perform this task
						Date date = new Date();

						result = mySynoRulesManager.applySynoRules(concept);

						cumulTimeSynoRule += TimeUtil.getElapsedDuration(date);
						
						if (result != null) {
							// The lead is set only when at least one rule fired. The substitution
							// flag is read separately and can be set either way.
							if (result.nbRulesApplied > 0)
								leadbysyno = result.form;
							if (result.isFullySubstitued)
								substitued = "1";
						}
					}

					// compute primary and secondary keys for this concept
					String primaryKey = concept;
					String secondaryKey = concept;
					// Types in setTypeNamesNonLing keep the raw concept as both keys. Otherwise a
					// fully substituted concept uses its lead for both keys. With spell correction
					// enabled, the primary key is normalized with true and the secondary with
					// false. Without it, both keys get the same normalized value.
					if (!TAProperties.setTypeNamesNonLing.contains(type)) {
						if (substitued.equals("1")) {
							primaryKey = leadbysyno;
							secondaryKey = leadbysyno;
						} else if (myTermNormalizer.isSpellCorrectionEnabled()) {
							primaryKey = myTermNormalizer.makeNormalizedKey(
										concept, type, true);
							secondaryKey = myTermNormalizer.makeNormalizedKey(
										concept, type, false);
						} else {
							primaryKey = myTermNormalizer.makeNormalizedKey(
										concept, type, false);
							secondaryKey = primaryKey;
						}
					}

					// compute primary and secondary keys of the lead by syno
					String leadPrimaryKey = primaryKey;
					String leadSecondaryKey = secondaryKey;
					// Lead keys differ from the concept keys only when a lead exists and is not
					// the concept itself. For non-linguistic types the lead keys become the lead
					// form, whereas the concept's own keys stay the raw concept.
					if (!leadbysyno.isEmpty() && !concept.equals(leadbysyno)) {


						if (!TAProperties.setTypeNamesNonLing.contains(type)) {
							if (substitued.equals("1")) {
								leadPrimaryKey = leadbysyno;
								leadSecondaryKey = leadbysyno;
							} else if (myTermNormalizer.isSpellCorrectionEnabled()) {
								leadPrimaryKey = myTermNormalizer.makeNormalizedKey(
												leadbysyno, type, true);
								leadSecondaryKey = myTermNormalizer
											.makeNormalizedKey(leadbysyno, type,
													false);
							} else {
								leadPrimaryKey = myTermNormalizer.makeNormalizedKey(
												leadbysyno, type, false);
								leadSecondaryKey = leadPrimaryKey;
							}
						}
						else {
							leadPrimaryKey = leadbysyno;
							leadSecondaryKey = leadbysyno;
						}

						// there is a lead by syno to generate, check before if it was already generated
						if (mapCacheLeadsBySyno.getIfPresent(leadbysyno) == null) {

							// use typeconcept to find the corresponding tag
							XtrRecord recSyno = new XtrRecord();
							String typebysyno = myConceptTypingApplier.typeConcept(leadbysyno);
							// The lead record has offsets "-1", an occurrence count of "0" and
							// empty docids. It is its own lead, and its leadterm key is its
							// primary key.
							recSyno.init(leadbysyno, "-1", "-1", lang, "0", typebysyno, leadbysyno, substitued,  "");
							recSyno.setInflected(false);
							recSyno.setPrimaryKey(leadPrimaryKey);
							recSyno.setSecondaryKey(leadSecondaryKey);
							recSyno.setLeadtermKey(leadPrimaryKey);
							queue.add(recSyno);
														
							mapCacheLeadsBySyno.put(leadbysyno, leadbysyno);
						}
					}

					// generate the record
					XtrRecord rec = new XtrRecord();
					// The concept record's leadterm key is the lead's primary key, so a concept
					// and its syno lead share one key. Example: if concept "cars" gets lead "car",
					// the "cars" record carries "car"'s primary key. With no lead, leadPrimaryKey
					// equals the concept's primaryKey.
					rec.init(concept, "-1", "-1", lang, new Long(nbOccs)
								.toString(), type, leadbysyno, substitued, docids );
					rec.setInflected(inflected.equals("1"));
					rec.setPrimaryKey(primaryKey);
					rec.setSecondaryKey(secondaryKey);
					rec.setLeadtermKey(leadPrimaryKey);
					queue.add(rec);		
					return true;

				} else {

					if (log.isEnabledFor(Level.INFO)) 
						log.info("Total Inclusion records generated by Reducer (single word): "
								+ nbtotalInclusion);

					if (log.isEnabledFor(Level.INFO))
						log.info("Total time to perform SynoRules "
								+ TimeUtil.getElapsedTime(cumulTimeSynoRule));

					// detach from the shared cache
					synchronized (myCacheLock) {
						// On later calls after exhaustion this returns false immediately, so the
						// count is decremented once per iterator.
						if (detached)
							return false;
						detached = true;
						// signal to cache that this reader is detached from
						// cache
						nbActiveThreadsUsingCache--;
						if (log.isEnabledFor(Level.INFO))
							log.info("detach nbActiveThreadsUsingCache="
									+ nbActiveThreadsUsingCache);

						// if no reader still attach to the cache; remove it
						if (nbActiveThreadsUsingCache == 0) {
							// Dropping the reference means the next attach starts from an empty
							// cache, so leads can be emitted again in a later run.
							mapCacheLeadsBySyno = null;
						}
					}


					return false;
				}
			}
		};
	}

}
