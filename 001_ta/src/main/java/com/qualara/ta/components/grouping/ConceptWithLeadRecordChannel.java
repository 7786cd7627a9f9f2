/*
 * Turns each incoming concept record into one keyed output record for the grouping shuffle. For
 * each input row, the iterator reads the concept, language, occurrence count, type and inflection
 * flag, then applies synonym rules to derive a lead. It then asks the term normalizer for primary
 * and secondary keys, unless the type is listed as non-linguistic. The result is stored in an
 * extracted-term record and exposed through an eleven-field adapter whose order matches
 * getDataModel. Records flow through a one-slot queue that hasNext fills and next drains, so each
 * next call must follow a hasNext that returned true.
 */
package com.qualara.ta.components.grouping;

import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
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

import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is an equivalent of map job of grouping
 * - provides attributs: (concept;OffsetBegin;OffsetEnd;Lang;NbOccs;TypeName;Lead;FullySubstituted;PrimaryKey;SeconaryKey;Inflected)
 * - compute Key
 *
 */
public class ConceptWithLeadRecordChannel implements RecordChannel {
	
	private static final Logger log = Logger.getLogger(ConceptWithLeadRecordChannel.class);
	

	/**
	 * Used for every record whose type is not in the non-linguistic set, so it must be non-null
	 * for those records.
	 */
	private TermNormalizer myTermNormalizer = null;
	/**
	 * May be null, in which case synonym rules are skipped and each lead equals its concept.
	 */
	private SynoRulesManager mySynoRulesManager = null;
	private Boolean generateLinksInclusion = false;

	/**
	 * Only read when getRecordIterator is called, not in the constructor.
	 */
	private RecordChannel input = null;
	
	
	//=========================================================================
	/**
	 * record representation of a XtrRecord
	 */
	public class XtrRecordToRecord implements Record {
		/**
		 * The wrapped record is read on every getField call, so the adapter reflects its current
		 * state.
		 */
		private XtrRecord record = null;
		public XtrRecordToRecord(XtrRecord record) { this.record = record; }
		
		@Override
		public DataVal getField(int pos) {
			// Positions 0 to 10 follow the same order as the fields declared in getDataModel, so
			// both must change together.
			if (pos == 0) return new StringVal(record.getConcept());
			if (pos == 1) return new IntVal(record.getOffsetBegin());
			if (pos == 2) return new IntVal(record.getOffsetEnd());
			if (pos == 3) return new StringVal(record.getLang());
			if (pos == 4) return new IntVal(record.getNbOccs());
			if (pos == 5) return new StringVal(record.getTypeName());
			// A null lead becomes an empty string here, so every field value is non-null.
			if (pos == 6) return new StringVal(record.getLead()==null?"":record.getLead());
			if (pos == 7) return new StringVal(record.isFullySubstitued()?"1":"0");
			// The primary and secondary keys set by the iterator are emitted as fields 8 and 9,
			// separate from the KeyedRecord key.
			if (pos == 8) return new StringVal(record.getPrimaryKey());
			if (pos == 9) return new StringVal(record.getSecondaryKey());
			if (pos == 10) return new StringVal(record.isInflected()?"1":"0");
			// Positions outside 0 to 10 return null.
			return null;
		}
		
		@Override
		public int getNumFields() { return 11; }
	}
	//=========================================================================
	
	/**
	 * computation key
	 * @param termNormalizer
	 * @param synoRulesManager
	 * @param bGenerateLinksInclusion
	 * @param input
	 */
	public ConceptWithLeadRecordChannel(final TermNormalizer termNormalizer, SynoRulesManager synoRulesManager, Boolean bGenerateLinksInclusion, RecordChannel input) {
		// The constructor only stores references and does no work; the input is read lazily by
		// each iterator.
		myTermNormalizer = termNormalizer;
		this.mySynoRulesManager = synoRulesManager;
		this.input = input;
		
		setGenerateLinksInclusion(bGenerateLinksInclusion);
	}


	/**
	 * indicate if inclusion links should be computed
	 */
	public Boolean isGenerateLinksInclusion() {
		return generateLinksInclusion;
	}

	public void setGenerateLinksInclusion(Boolean generateLinksInclusion) {
		this.generateLinksInclusion = generateLinksInclusion;
	}

	@Override	
	public DataModel getDataModel() {
		// Each nested brace pair is an anonymous subclass whose instance initializer sets fields,
		// so a new model object is built on every call.
		return new DataModel() {{
			fields = new Fields() {{
				addField(new Field() {{
					name = "concept";
					storage = Storage.STRING;
					measure = Measure.DISCRETE;
				}});
				addField(new Field() {{
					name = "OffsetBegin";
					storage = Storage.INT;
					measure = Measure.DISCRETE;
				}});
				addField(new Field() {{
					name = "OffsetEnd";
					storage = Storage.INT;
					measure = Measure.DISCRETE;
				}});
				addField(new Field() {{
					name = "Lang";
					storage = Storage.STRING;
					measure = Measure.DISCRETE;
				}});
				addField(new Field() {{
					name = "NbOccs";
					storage = Storage.INT;
					measure = Measure.DISCRETE;
				}});
				addField(new Field() {{
					name = "TypeName";
					storage = Storage.STRING;
					measure = Measure.DISCRETE;
				}});
				addField(new Field() {{
					name = "Lead";
					storage = Storage.STRING;
					measure = Measure.DISCRETE;
				}});
				addField(new Field() {{
					name = "FullySubstituted";
					storage = Storage.STRING;
					measure = Measure.DISCRETE;
				}});
				addField(new Field() {{
					name = "PrimaryKey";
					storage = Storage.STRING;
					measure = Measure.DISCRETE;
				}});
				addField(new Field() {{
					name = "SeconaryKey";
					storage = Storage.STRING;
					measure = Measure.DISCRETE;
				}});
				addField(new Field() {{
					name = "Inflected";
					storage = Storage.STRING;
					measure = Measure.DISCRETE;
				}});
			}};
		}};
	}

	@Override
	public String getName() {
		return "XtrRecord";//TODO more specific name like "my processed records"
	}

	@Override
	public RecordIterator getRecordIterator() {
		return  new RecordIterator() {
			
			// Each getRecordIterator call opens a fresh upstream iterator, so separate iterators
			// do not share position.
			RecordIterator it = input.getRecordIterator();
			// At most one record is buffered, because nextConceptIt adds exactly one record and
			// runs only when the queue is empty.
			Queue<XtrRecord> queue = new LinkedList<XtrRecord>();
			private int nbtotalInclusion = 0;

			/**
			 * this methode fills the queue if it is empty;
			 */
			@Override
			public boolean hasNext() {
				// A non-empty queue returns true without reading input, so repeated hasNext calls
				// do not skip records.
				if (!queue.isEmpty()) 
					return true;
				
				return nextConceptIt(); //fill the queue
				
			}

			@Override
			public KeyedRecord next() {
				// Only hasNext fills the queue, so next depends on a prior hasNext that returned
				// true.
				XtrRecord record = queue.poll();
				// The record's own getKey supplies the shuffle key for the KeyedRecord.
				return new KeyedRecord(record.getKey(), new XtrRecordToRecord(record));
			}

			@Override
			public float getProgress() {
				// Progress is delegated to the upstream iterator, since exactly one output record
				// is produced per input record.
				return it.getProgress();
			}
			
			
			/**
			 * apply synoRules and transform recordIterator in XtrRecord
			 */
			private boolean nextConceptIt() {
				if (it.hasNext()) {
					Record r =  it.next();
					
					// Input positions 0, 3, 4, 5 and 8 must hold StringVal, IntVal or StringVal
					// values as cast here; a different type throws a ClassCastException.
					String concept =  ((StringVal) r.getField(0)).getVal();
					String lang =  ((StringVal) r.getField(3)).getVal();
					long 	 nbOccs = ((IntVal) r.getField(4)).getVal();
					String type = ((StringVal) r.getField(5)).getVal();
					String substitued = "0";
					String inflected = ((StringVal) r.getField(8)).getVal();
					
					// A missing language defaults to "en" before the record is built.
					if (lang==null) {lang="en";}
					
					//compute lead
					String normalized = concept;
					
					String lead = concept;
					
					SynoRulesManager.SynoRuleResult result = null;
					String leadbysyno="";
					// Rules run only with a manager and a positive occurrence count. A count of 0
					// keeps lead equal to the concept and leaves leadbysyno empty.
					if (mySynoRulesManager != null && nbOccs > 0) {
						result = mySynoRulesManager.applySynoRules(normalized);
						if (result != null) {
							// The lead is replaced only when at least one rule applied. For
							// example, if a rule maps "colour" to "color", both lead and
							// leadbysyno become "color". The full-substitution flag is read
							// regardless of the count.
							if (result.nbRulesApplied > 0) {
								if (log.isEnabledFor(Level.DEBUG))
									log.debug("applySynoRules (nbRulesApplied="  + result.nbRulesApplied + ") "
											+ " (isFullySubstitued=" + result.isFullySubstitued + ") "	+ normalized + "->" + result.form);
								lead = result.form;
								leadbysyno = result.form;
							}
							if (result.isFullySubstitued)
								substitued = "1";
						}	
					}
					
					// The keys default to the lead, so types in the non-linguistic set keep the
					// lead unnormalized as both keys.
					String primaryKey = lead;
					String secondaryKey = lead;
					
					if (!TAProperties.setTypeNamesNonLing.contains(type)) {
						// With spell correction on, the primary key passes true and the secondary
						// key passes false, so the two can differ. With it off, both keys share
						// one normalization that passes false.
						if (myTermNormalizer.isSpellCorrectionEnabled()) {
							primaryKey = myTermNormalizer.makeNormalizedKey(lead, type, true);
							secondaryKey = myTermNormalizer.makeNormalizedKey(lead, type, false);
						} else {
							primaryKey = myTermNormalizer.makeNormalizedKey(lead, type, false);
							secondaryKey = primaryKey;
						}
					}
					
					XtrRecord rec = new XtrRecord();
					// Offsets are fixed at "-1" and the count is passed as a string. The lead slot
					// receives leadbysyno, not lead, so it stays empty when no rule applied.
					rec.init(concept, "-1", "-1", lang, new Long(nbOccs).toString(), type, leadbysyno, substitued);
					// Only the exact string "1" marks the record as inflected.
					rec.setInflected(inflected.equals("1"));
					rec.setPrimaryKey(primaryKey);
					rec.setSecondaryKey(secondaryKey);
					
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("ConceptWithLeadRecordChannel: concept=" + concept + " lang=" + lang + " type=" + type + " lead=" + leadbysyno + " substitued=" + substitued + " inflected=" + inflected + " primaryKey = " + primaryKey + " secondaryKey = " + secondaryKey);

					// Each input record yields exactly one queued record, so hasNext reports true
					// right after filling the queue.
					queue.add(rec);
					return true;
				}
				// This runs whenever hasNext finds the input exhausted, so each further hasNext
				// call at the end logs again.
				if (log.isEnabledFor(Level.INFO)){
					log.info("Total Inclusion records generated by Reducer (single word): " + nbtotalInclusion);
				}
				return false;
			}
				
		};
	}

}
