/*
 * Turns a stream of term records into serialized lead/follow mapping indexes. The iterator pulls
 * input records and collects consecutive ones that share the field-8 key into XtrRecord objects,
 * deduplicated by concept. It can re-split each group through TermGroupingHelper against the
 * dictionary. It then splits by fully-substituted lead, and by type name and secondary key, before
 * computeLead picks a lead and convertXtrRecordsToTermInfo builds the document indexed into an
 * in-memory LeadTermMappingWriterLucene. Each call to next fills one writer until it reports
 * 100000 indexed elements or input runs out, then serializes and discards it, returning the bytes
 * as one KeyedRecord.
 */
package com.qualara.ta.components.grouping;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingWriterLucene;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.Term;
import com.ibm.spss.textanalytics.grouping.mr.TermGroupingHelper;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.components.IndexToRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 * 
 * One state-full RecordChannel that transforms DataRecord in XtrRecord. It collects the term records of the input
 * channel. The list of DataRecord collected is grouped using its grouping key.
 * 
 * For each term having same grouping key, the lead choice is performed.
 * 
 * And the resulting lead term infos are indexed in a lead term mapping writer which is serialized into a KeyedRecord
 * in order to be handled by the output.
 * 
 *
 */
public class LeadRecordChannel implements RecordChannel {

    private static final Logger log = Logger.getLogger(LeadRecordChannel.class);

    /**
     * Upstream channel; its iterator supplies the term records read by index in addXtrRecord
     * (fields 0, 3 to 10).
     */
    private RecordChannel input;

    /**
     * Only consulted when full partial grouping is on, as the second argument to
     * TermGroupingHelper.reProcessKeys.
     */
    private Dictionary myDictionary = null;
    private boolean bDoFullPartialGroupingOnPerson = false;

    /**
     * constructs a new LeadRecordChannel to compute LeadTerm and generate the serialized index KeyedRecord for JobOutput
     * 
     * @param input
     *            root framework iterator on Mapper output
     * @param dictionary
     *            Thesaurus grouping
     * @param bDoFullPartialGrouping
     *            whether the keys are reprocessed before the lead computing
     */
    public LeadRecordChannel(RecordChannel input, Dictionary dictionary, boolean bDoFullPartialGrouping) {
        this.input = input;
        myDictionary = dictionary;
        bDoFullPartialGroupingOnPerson = bDoFullPartialGrouping;
    }

    /**
     * Describes the two output fields: a string "kind" and an "index" of unknown storage that
     * carries the serialized index bytes.
     */
    public DataModel getDataModel() {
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
                                name = "index";
                                storage = Storage.UNKNOWN;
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
     * Held on the channel rather than the iterator. next creates and opens it lazily and sets it
     * back to null after serializing, so each call to next starts a fresh index.
     */
    private LeadTermMappingWriterLucene leadTermMappingWriter = null;

    public RecordIterator getRecordIterator() {
        return new RecordIterator() {

            // The queue holds at most the one record that was read past the end of a group, and it
            // is consumed before the input iterator.
            RecordIterator it = input.getRecordIterator();
            Queue<Record> queue = new LinkedList<Record>();

            // True while a carried-over record or unread input remains. Once both are exhausted,
            // next must not be called, or it would serialize an empty index.
            public boolean hasNext() {
                return !queue.isEmpty() || it.hasNext();
            }

            public Record next() {
                if (leadTermMappingWriter == null) {
                    if (log.isEnabledFor(org.apache.log4j.Level.INFO)) {
                        log.info("open leadTermMappingWriter");
                    }
                    leadTermMappingWriter = new LeadTermMappingWriterLucene();
                    // In-memory storage lets serialize return the whole index as a byte array
                    // without touching disk.
                    leadTermMappingWriter.setStorageInMemoryMode(true);
                    try {
                        leadTermMappingWriter.open();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                // The 100000 limit is checked only between groups, so a returned chunk can exceed
                // it by the size of the last group indexed.
                while ((!queue.isEmpty() || it.hasNext()) && leadTermMappingWriter.getTotalElemIndexed() < 100000) {// threshold to 'flush' from computation
                    Record r = null;
                    if (!queue.isEmpty()) {
                        r = queue.poll();
                    } else {
                        r = it.next();
                    }
                    // Field 8 is the grouping key. Only consecutive records with equal values form
                    // one group, so the input must arrive ordered by this key; a key that
                    // reappears later starts a separate group.
                    String oldKeyIE = ((StringVal) r.getField(8)).getVal();
                    // hasNext is read before each next so the loop knows whether a further record
                    // exists without consuming it twice. When input ends, key becomes null and the
                    // loop stops after adding the last record.
                    boolean hasNext = it.hasNext();
                    // Keyed by concept, so repeated concepts within a group collapse into one
                    // XtrRecord (see addXtrRecord).
                    Map<String, XtrRecord> mapRecords = new HashMap<String, XtrRecord>();
                    String key = null;
                    do {
                        addXtrRecord(mapRecords, oldKeyIE, r);
                        if (hasNext) {
                            r = it.next();
                            key = ((StringVal) r.getField(8)).getVal();
                            hasNext = it.hasNext();
                        } else {
                            key = null;
                        }
                    } while (oldKeyIE.equals(key));
                    // the record read with another key is kept for the next group
                    if (key != null && !oldKeyIE.equals(key)) {
                        // Example: keys a, a, b. The first b record ends the a group and is
                        // queued, so the next pass of the while loop starts a new group from it
                        // instead of losing it.
                        queue.add(r);
                    }

                    List<XtrRecord> lrecords = new ArrayList<XtrRecord>(mapRecords.values());
                    
                    // When reProcessKeys returns null or an empty list, nothing from this group is
                    // indexed.
                    if(bDoFullPartialGroupingOnPerson){
                        List<List<XtrRecord> > refinedListOfLists = TermGroupingHelper.reProcessKeys(lrecords, myDictionary);
                        if (refinedListOfLists!=null && refinedListOfLists.size()>0){
                             for(List<XtrRecord> lRefinedRecords: refinedListOfLists){
                                 computeLeadAndIndex(lRefinedRecords);//Lead computing
                             }
                        }
                    }else{
                        computeLeadAndIndex(lrecords);//Lead computing
                    }
                }                

                byte[] bytesIndex = null;
                try {
                    if (log.isEnabledFor(org.apache.log4j.Level.INFO)) {
                        log.info("close leadTermMappingWriter");
                    }
                    // The writer is closed before serialize so the bytes reflect every document
                    // indexed by this call.
                    leadTermMappingWriter.close();
                    bytesIndex = leadTermMappingWriter.serialize();
                    // Clearing the field makes the next call to next open a new writer instead of
                    // appending to a closed one.
                    leadTermMappingWriter = null;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (StorageException e) {
                    throw new RuntimeException(e);
                }
                if (log.isEnabledFor(org.apache.log4j.Level.INFO)) {
                    log.info("serialize INDEX_LEADFOLLOWMAPPING: " + bytesIndex.length);
                }
                return new KeyedRecord("INDEX_LEADFOLLOWMAPPING", new IndexToRecord("INDEX_LEADFOLLOWMAPPING", bytesIndex));
            }// end next

         
            // Debug-logs the group, then applies two splits in sequence: first by
            // fully-substituted lead, then by type name and secondary key. Each final subgroup
            // becomes exactly one indexed LeadTermInfo document.
            private void computeLeadAndIndex(List<XtrRecord> lrecords) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("received XtrRecords having same keys:");
                }
                for (XtrRecord myXtrRecord : lrecords) {
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("received XtrRecord" + " form=" + myXtrRecord.getConcept() + " type=" + myXtrRecord.getTypeName() + " lead=" + myXtrRecord.getLead() + " fullySubstitued="+myXtrRecord.isFullySubstitued());
                    }
                }
                
                //split record by record->getLead from record where isFullySubstitued is true
                //otherwise split record by record->secondarykey (which corresponds to the key by mapping IE) 
                List<List<XtrRecord>> llrecordsByFullySubstitued = splitRecordsByFullySubstitued(lrecords);
                for(List<XtrRecord> lrec : llrecordsByFullySubstitued){
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("splitted XtrRecords having same keys:");
                    }
                    for (XtrRecord myXtrRecord : lrec) {
                        if (log.isEnabledFor(Level.DEBUG)) {
                            log.debug("splitted XtrRecord" + " form=" + myXtrRecord.getConcept() + " type=" + myXtrRecord.getTypeName() + " lead=" + myXtrRecord.getLead() + " fullySubstitued="+myXtrRecord.isFullySubstitued());
                        }
                    }                    
                } 
                for(List<XtrRecord> lsplitRecordsByFullySubsitued : llrecordsByFullySubstitued){
                    // Each list passed in is non-empty, because every bucket from
                    // splitRecordsByFullySubstitued gets at least one record, and
                    // splitRecordsByTypenameAndKey needs that.
                    List<List<XtrRecord>> llrecordsByTypenameAndKey = splitRecordsByTypenameAndKey(lsplitRecordsByFullySubsitued);
                    for(List<XtrRecord> lrecordsByTypenameAndKey : llrecordsByTypenameAndKey){
                        // computeLead rewrites every record's lead to the chosen form before
                        // conversion. Its non-null result is the type to give the lead when no
                        // record in the subgroup is the lead itself.
                        String leadtype = computeLead(lrecordsByTypenameAndKey);
                        LeadTermInfo leadtermInfo = convertXtrRecordsToTermInfo(lrecordsByTypenameAndKey, leadtype);
                        leadTermMappingWriter.indexOneDoc(leadtermInfo);
                    }
                }
            }

            
            
      // A type counts as known when it is non-null and not "Unknown". Known types sort first,
      // alphabetically; a known type always precedes an unknown one; two unknown types are ordered
      // by secondary key.
      private final Comparator<XtrRecord> BY_TYPENAME_GROUPINGKEY = new Comparator<XtrRecord>() {
            public int compare(XtrRecord t1, XtrRecord t2) {
                if (((t1.getTypeName()!=null) && (!t1.getTypeName().equals("Unknown"))
                        && (t2.getTypeName()!=null) && (!t2.getTypeName().equals("Unknown")))){
                    return t1.getTypeName().compareTo(t2.getTypeName());
                }
                if (((t1.getTypeName()!=null) && (!t1.getTypeName().equals("Unknown")))){
                    return -1;
                }
                if ((t2.getTypeName()!=null) && (!t2.getTypeName().equals("Unknown"))){
                    return 1;
                }
                return t1.getSecondaryKey().compareTo(t2.getSecondaryKey());
                    }
        };
            
            
            
            // Sorts the given list in place, then cuts it into runs. A new run starts only when
            // the current record differs from the run's first record in secondary key and in type,
            // and both types are known. Example: sorted A(Person,k1), B(Person,k2), C(Place,k3),
            // D(Unknown,k4) gives [A,B] and [C,D], because B shares A's type and D's type is
            // unknown. The list must be non-empty or get(0) throws.
            private List<List<XtrRecord>> splitRecordsByTypenameAndKey(List<XtrRecord> linputRecords){
                List<List<XtrRecord>> result = new ArrayList<List<XtrRecord>>();
                
                Collections.sort(linputRecords, BY_TYPENAME_GROUPINGKEY);
                
                XtrRecord refRecord = linputRecords.get(0);
                List<XtrRecord> lrecords = new ArrayList<XtrRecord>();
                lrecords.add(refRecord);
                result.add(lrecords);
                for (int i = 1; i < linputRecords.size(); i++){
                    XtrRecord currentRecord = linputRecords.get(i);
                    if ((!refRecord.getSecondaryKey().equals(currentRecord.getSecondaryKey()) ) 
                            && (!refRecord.getTypeName().equals("Unknown")) 
                            && (!currentRecord.getTypeName().equals("Unknown"))
                            && (!refRecord.getTypeName().equals(currentRecord.getTypeName()))){
                        // The reference moves only when a run starts, so later records are
                        // compared to the first record of their run, not to their predecessor.
                        refRecord = currentRecord;
                        lrecords = new ArrayList<XtrRecord>();
                        lrecords.add(refRecord);
                        result.add(lrecords);          
                    }else{
                        lrecords.add(currentRecord);
                    }
                }
                
                return result;
            }
            
            // Buckets fully substituted records by their lead. With zero or one such bucket, the
            // original list is returned unsplit as one group. Otherwise each other record joins
            // the bucket keyed by its secondary key or opens a new one. Example: a(FS, lead X),
            // b(FS, lead Y), c(sk X), d(sk Z) gives X:[a,c], Y:[b], Z:[d]. The order of the
            // returned buckets follows HashMap iteration.
            private List<List<XtrRecord> > splitRecordsByFullySubstitued(List<XtrRecord> lrecords) {                
                Map< String, List<XtrRecord> > llsplitrecords = new HashMap<String, List<XtrRecord> >(); 
                
                for (XtrRecord record : lrecords){
                   if (record.isFullySubstitued()){
                       String key = record.getLead();
                       // In this pass every map key is a lead, so the lookup finds the bucket for
                       // this same lead and resolves back to it, or returns null and falls back to
                       // the lead.
                       if (llsplitrecords.containsKey(key)){
                           key = getKeyFromSplitRecordHavingLead(llsplitrecords, record.getLead());
                           if (key==null){
                               key = record.getLead();
                           }
                       }                                               
                       if (!llsplitrecords.containsKey(key)){
                           List<XtrRecord> lsubrecords = new ArrayList<XtrRecord>();
                           llsplitrecords.put(key, lsubrecords);
                       }
                       List<XtrRecord> lsubrecords = llsplitrecords.get(key);
                       lsubrecords.add(record);                       
                   }
                }
                if ((llsplitrecords.isEmpty())||(llsplitrecords.size()==1)){
                    List<List<XtrRecord>> result = new ArrayList<List<XtrRecord>>();
                    result.add(lrecords);
                    return result;
                }
                for (XtrRecord record : lrecords){
                    if (!record.isFullySubstitued()){
                       // A record whose secondary key equals a lead string is merged into that
                       // lead's bucket. This is how records keyed by mapping join their
                       // substituted counterparts.
                       if (llsplitrecords.containsKey(record.getSecondaryKey())){
                           List<XtrRecord> l = llsplitrecords.get(record.getSecondaryKey());
                           l.add(record);
                       }
                       else
                       {
                           List<XtrRecord> lsubrecords = new ArrayList<XtrRecord>();
                           lsubrecords.add(record);
                           llsplitrecords.put(record.getSecondaryKey(), lsubrecords);
                       }                       
                     }
                }             
                List<List<XtrRecord>> result = new ArrayList<List<XtrRecord>>(llsplitrecords.values());
                return result;                    
            }
            
           // Finds the first bucket whose first record has the given lead. It returns that lead
           // when it is a map key, otherwise that record's secondary key, and null when no bucket
           // matches.
           private String getKeyFromSplitRecordHavingLead(Map< String, List<XtrRecord>> llsplitrecords, String lead){                
                for (List<XtrRecord> records : llsplitrecords.values()){  
                    String lead_split = records.get(0).getLead();
                    if (lead_split.equals(lead)){
                        if(llsplitrecords.containsKey(records.get(0).getLead())){
                            return records.get(0).getLead();
                        }
                        return records.get(0).getSecondaryKey();
                    }
                }
                return null;
            }

            // Sums occurrence counts over all records into the lead count. A record whose concept
            // equals its lead sets the lead form and type, overwriting any earlier value. Every
            // other record is added as a follow and, if no lead form is set yet, fixes it to its
            // lead and its type to leadtype or its own type. Example: "car" (lead, 5 occs) and
            // "cars" (follow, 2 occs) give lead "car", follow "cars", count 7.
            private LeadTermInfo convertXtrRecordsToTermInfo(List<XtrRecord> lrecords, String leadtype) {
                LeadTermInfo leadTermInfo = new LeadTermInfo();
                for (XtrRecord xtrRec : lrecords) {
                    if (xtrRec.getConcept().equals(xtrRec.getLead())) {
                        leadTermInfo.setLeadform(xtrRec.getConcept());
                        leadTermInfo.setLeadtype(xtrRec.getTypeName());
                        leadTermInfo.setLeadnboccs(leadTermInfo.getLeadnboccs() + xtrRec.getNbOccs());
                    } else {
                        leadTermInfo.addFollow(xtrRec.getConcept(), xtrRec.getTypeName());
                        leadTermInfo.setLeadnboccs(leadTermInfo.getLeadnboccs() + xtrRec.getNbOccs());
                        if (leadTermInfo.getLeadform() == null) {
                            leadTermInfo.setLeadform(xtrRec.getLead());
                            leadTermInfo.setLeadtype((leadtype != null) ? leadtype : xtrRec.getTypeName());
                        }
                    }
                }
                return leadTermInfo;
            }

            // Builds Term objects for every concept and every non-empty lead form, links each term
            // to its lead, and takes the best candidate under Term.BY_BEST_LEADTERM_CANDIDATE.
            // That form becomes the lead of every record. The list must be non-empty, since the
            // sorted list is read at index 0.
            private String computeLead(List<XtrRecord> lrecords) {
                Map<String, Term> terms = new HashMap<String, Term>();
                class TermAndLeadForm {
                    public Term term;
                    public String leadForm;
                };
                List<TermAndLeadForm> lTermAndLeadform = new ArrayList<TermAndLeadForm>();
                for (XtrRecord myXtrRecord : lrecords) {
                    Term term = new Term(myXtrRecord.getConcept(), myXtrRecord.getTypeName());
                    term.setNbOccs(myXtrRecord.getNbOccs());
                    term.setKey(myXtrRecord.getKey());
                    term.setLang(myXtrRecord.getLang());
                    term.setInflected(myXtrRecord.isInflected());
                    // Keyed by form, so a later record with the same concept or lead form replaces
                    // the earlier Term.
                    terms.put(myXtrRecord.getConcept(), term);
                    if ((myXtrRecord.getLead() != null) && (!myXtrRecord.getLead().equalsIgnoreCase(""))) {
                        Term lead = new Term(myXtrRecord.getLead(), myXtrRecord.getTypeName());
                        lead.setNbOccs(myXtrRecord.getNbOccs());
                        lead.setKey(myXtrRecord.getKey());
                        lead.setLang(myXtrRecord.getLang());
                        lead.setInflected(myXtrRecord.isInflected());
                        terms.put(myXtrRecord.getLead(), lead);
                        TermAndLeadForm newTermAndLeadForm = new TermAndLeadForm();
                        newTermAndLeadForm.term = term;
                        newTermAndLeadForm.leadForm = myXtrRecord.getLead();
                        lTermAndLeadform.add(newTermAndLeadForm);
                        term.setFullySubstitued(myXtrRecord.isFullySubstitued());
                        
                    }
                }
                // Linking happens only after all records are mapped, so each term points at the
                // final Term object stored for its lead form.
                for (TermAndLeadForm termAndLeadForm : lTermAndLeadform) {
                    Term lead = terms.get(termAndLeadForm.leadForm);
                    termAndLeadForm.term.setLead(lead);
                }

                List<Term> lSortedTerms = new ArrayList<Term>(terms.values());
                Collections.sort(lSortedTerms, Term.BY_BEST_LEADTERM_CANDIDATE);

                Term leadterm = lSortedTerms.get(0);
                // If the top candidate is a follow (not isLead) with a linked lead, that lead is
                // used instead.
                if ((!leadterm.isLead()) && (leadterm.getLead() != null)) {// if the candidate is a follow term get the lead term
                    leadterm = leadterm.getLead();
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("list of terms having same leadterm (leadterm is the first of the list)");
                }
                for (Term term : lSortedTerms) {
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("SortedbyBestLeadTerm form=" + term.getForm() + " type=" + term.getTypeName());
                    }
                }
                String type = null;
                XtrRecord leadrecord = null;
                // Besides rewriting leads and filling empty types from the lead term, this loop
                // keeps the type of the last record whose type is not "Unknown" and whose count is
                // positive. It also keeps the last record whose concept is the lead form.
                for (XtrRecord record : lrecords) {
                    record.setLead(leadterm.getForm());
                    if ((record.getTypeName() == null) || (record.getTypeName().isEmpty())) {
                        record.setTypeName(leadterm.getTypeName());
                    }
                    if ((!"Unknown".equals(record.getTypeName()) && (record.getNbOccs() > 0))) {
                        type = record.getTypeName();
                    }

                    if (record.getConcept().equals(leadterm.getForm())) {
                        leadrecord = record;
                    }
                }
                // The type is returned only when no record carries the lead form, for
                // convertXtrRecordsToTermInfo to use. Otherwise it fills in a null or "Unknown"
                // type on the lead record directly, and the method returns null.
                if (type != null) {
                    if (leadrecord == null) {
                        return type;
                    }
                    if ((leadrecord.getTypeName() == null) || (leadrecord.getTypeName().equalsIgnoreCase("Unknown"))) {
                        leadrecord.setTypeName(type);
                    }
                }
                return null;
            }

            // Maps one input record to an XtrRecord using fixed field positions: 0 concept, 3
            // language, 4 occurrences, 5 type, 6 lead, 7 fully-substituted flag, 9 secondary key,
            // 10 inflected flag. The group key is stored as the primary key.
            private void addXtrRecord(Map<String, XtrRecord> mapRecords, String key, Record r) {
                XtrRecord xtrrecord;
                String concept = ((StringVal) r.getField(0)).getVal();
                String lang = ((StringVal) r.getField(3)).getVal();
                long nbOccs = ((IntVal) r.getField(4)).getVal();
                String type = ((StringVal) r.getField(5)).getVal();
                String lead = ((StringVal) r.getField(6)).getVal();//lead
                String isFullySubstitued = ((StringVal) r.getField(7)).getVal();
                String secondaryKey =  ((StringVal) r.getField(9)).getVal();//grouping key
                String isInflected =  ((StringVal) r.getField(10)).getVal();
                // The first record for a concept creates the entry. A later duplicate replaces its
                // data only when it carries a non-empty type, so typed data wins over untyped, and
                // an untyped duplicate is dropped.
                if (mapRecords.containsKey(concept)) {
                    if ((type != null) && (!type.isEmpty())) {// we have also the type info
                        xtrrecord = mapRecords.get(concept);
                        xtrrecord.init(concept, "-1", "-1", lang, (new Long(nbOccs)).toString(), type, lead, isFullySubstitued);
                        // Only the exact string "1" marks the term as inflected.
                        xtrrecord.setInflected(isInflected.equals("1"));
                        xtrrecord.setPrimaryKey(key);
                        xtrrecord.setSecondaryKey(secondaryKey);
                    }
                } else {
                    xtrrecord = new XtrRecord();
                    xtrrecord.init(concept, "-1", "-1", lang, (new Long(nbOccs)).toString(), type, lead, isFullySubstitued); // init it
                    xtrrecord.setInflected(isInflected.equals("1"));
                    xtrrecord.setPrimaryKey(key);
                    xtrrecord.setSecondaryKey(secondaryKey);
                    mapRecords.put(concept, xtrrecord);
                }
            }

            // Progress reflects only the upstream iterator, not the records still waiting to be
            // indexed.
            public float getProgress() {
                return it.getProgress();
            }
        };
    }
}
