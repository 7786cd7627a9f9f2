/*
 * Reduces grouped term-pair records into link records. Consecutive CoocPair records sharing a key
 * are merged into one scored Coocurrence record. Consecutive Inclusion records sharing a key
 * become generic/specific Inclusion pairs, plus Generalize records built from the inclusion trees.
 * init must run first to load the dictionary, term normalizer and minimum document count, and
 * setInputData must supply the input channel before an iterator is requested. getRecordChannels
 * exposes one channel whose iterator pulls input lazily: hasNext drains pending results, reads the
 * next group and pushes back the record that ended it, then next hands out what hasNext prepared,
 * so the two calls must alternate.
 */
package com.qualara.ta.components.termlink;

import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.FormAndType;
import com.qualara.ta.common.TATermLinkDataModel;
import com.qualara.ta.components.TermWithComps;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reducer side of the term link job: turns grouped CoocPair and Inclusion records
 * into Coocurrence, Inclusion and Generalize records.
 */
public class ComputeTermLinkReducerRecords implements AnalyticComponent, RecordProducer {

    /**
     * Supplies the WStar verdict between a specific form and its top generic form in
     * generalizeAggressively; set by init.
     */
    private Dictionary myDictionary = null;
    /**
     * Used to split each Inclusion term into components when building TermWithComps; set by init.
     */
    private TermNormalizer myTermNormalizer = null;
    /**
     * Lower bound on a CoocPair group's summed document count; groups below it are dropped before
     * any similarity is computed.
     */
    private long myMinNbDocs = 0;

    /**
     * Trees links generic TermWithComps to their specifics and remembers which terms are specifics
     */
    private class Trees {

        /**
         * Maps a generic term to its direct specifics, kept in insertion order per generic.
         */
        Map<TermWithComps, List<TermWithComps>> term2specifics = new HashMap<TermWithComps, List<TermWithComps>>();
        /**
         * Every term that has appeared as some generic's specific; getTops uses it to find the
         * roots.
         */
        Set<TermWithComps> specifics = new HashSet<TermWithComps>();

        /**
         * Creates a generic's list on its first link; recording the specific in the set means it
         * can never be a top afterwards.
         */
        void addLink(TermWithComps generic, TermWithComps specific) {
            List<TermWithComps> specifics = term2specifics.get(generic);
            if (specifics == null) {
                specifics = new ArrayList<TermWithComps>();
                term2specifics.put(generic, specifics);
            }
            specifics.add(specific);
            this.specifics.add(specific);
        }

        List<TermWithComps> getSpecifics(TermWithComps currTerm) {
            List<TermWithComps> specifics = term2specifics.get(currTerm);
            // Returns the live list stored in the map, or an immutable empty list for a leaf, so
            // callers must not modify the result.
            return specifics == null ? Collections.<TermWithComps>emptyList() : specifics;
        }

        /**
         * Tops are generics that are never a specific, i.e. the tree roots; a term with no links
         * is in neither collection and is not a top. Example: links a→ab and ab→abc give tops {a}.
         */
        Set<TermWithComps> getTops() {
            Set<TermWithComps> tops = new HashSet<TermWithComps>();
            for (TermWithComps generic : term2specifics.keySet()) {
                if (!specifics.contains(generic)) {
                    tops.add(generic);
                }
            }
            return tops;
        }

        /**
         * return all Specifics of generic at all levels
         *
         * @param generic the generic term
         * @return the set of TermWithComps
         */
        public Set<TermWithComps> getSpecificsR(TermWithComps generic) {

            // There is no visited set: recursion ends because prepareOutputInclusionRecord only
            // links a term to one with more components, so no cycle can form; a term reached by
            // two paths is merged by the set.
            Set<TermWithComps> specificsR = new HashSet<TermWithComps>();
            for (TermWithComps specific : getSpecifics(generic)) {
                specificsR.add(specific);
                specificsR.addAll(getSpecificsR(specific));
            }
            return specificsR;
        }
    }

    /**
     * LinkReducerRecord represents the output Record of the Reducer
     * It has 3 kind of records: Coocurrence/Inclusion/Generalize
     *
     */
    public class LinkReducerRecord implements Record {

        /**
         * Defaults keep every field non-null; the Generalize constructor leaves similarity and
         * nbdocs_term1_2 at 0.
         */
        String kind = "";
        String form_term1 = "";
        String type_term1 = "";
        long similarity = 0;
        long nbdocs_term1_2 = 0;
        String form_term2 = "";
        String type_term2 = "";

        public LinkReducerRecord(String kind, String form_term1, String type_term1, long similarity, long nbdocs_term1_2, String form_term2, String type_term2) {
            this.kind = kind;
            this.form_term1 = form_term1;
            this.type_term1 = type_term1;
            this.similarity = similarity;
            this.nbdocs_term1_2 = nbdocs_term1_2;
            this.form_term2 = form_term2;
            this.type_term2 = type_term2;
        }

        /**
         * For Generalize records the text slots are reused: type_term1 carries the WStar as text,
         * form_term2 the matching forms as Set.toString in the set's iteration order, and
         * type_term2 the top term's type.
         */
        public LinkReducerRecord(String generalTermForm, WStar generalTermStar, Set<String> generalTermMatches, String type) {
            this.kind = "Generalize";
            this.form_term1 = generalTermForm;
            this.type_term1 = generalTermStar.toString();
            this.form_term2 = generalTermMatches.toString();
            this.type_term2 = type;
        }

        /**
         * Index order is kind, form_term1, type_term1, similarity, nbdocs_term1_2, form_term2,
         * type_term2; any index outside 0–6 yields null.
         */
        public DataVal getField(int ifield) {
            if (ifield == 0) {
                return new StringVal(kind);
            } else if (ifield == 1) {
                return new StringVal(form_term1);
            } else if (ifield == 2) {
                return new StringVal(type_term1);
            } else if (ifield == 3) {
                return new IntVal(similarity);
            } else if (ifield == 4) {
                return new IntVal(nbdocs_term1_2);
            } else if (ifield == 5) {
                return new StringVal(form_term2);
            } else if (ifield == 6) {
                return new StringVal(type_term2);
            } else {
                return null;
            }
        }

        public int getNumFields() {
            // Must stay in step with the highest index getField serves.
            return 7;
        }

        @Override
        public String toString() {
            if (kind.equals("Generalize")) {
                return "LinkReducerRecord [generalTermForm=" + form_term1 + ", WordStar=" + type_term1 + ", generalTermMatches=" + form_term2 + ", type=" + type_term2 + "]";
            } else {
                return "LinkReducerRecord [form_term1=" + form_term1 + ", type_term1=" + type_term1 + ", similarity=" + similarity + ", nbdocs_term1_2=" + nbdocs_term1_2 + ", form_term2=" + form_term2 + ", type_term2=" + type_term2 + "]";
            }
        }
    }

    private static final Logger log = Logger.getLogger(ComputeTermLinkReducerRecords.class);

    /**
     * Source of grouped reducer input; set by setInputData and read only when a record iterator is
     * created.
     */
    private RecordChannel input;

    public void cancel() {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {

        // Single-shot traversal: the first next() returns the only channel and clears the flag, so
        // hasNext is false afterwards.
        return new Traversable<RecordChannel>() {

            boolean next = true;

            public boolean hasNext() {
                return next;
            }

            public RecordChannel next() {

                next = false;
                return new RecordChannel() {

                    public String getName() {
                        return "CoocSimilarityRecord";
                    }

                    // Each call builds a fresh iterator with its own counters and queues, over a
                    // new iterator obtained from input.
                    public RecordIterator getRecordIterator() {

                        return new RecordIterator() {

                            RecordIterator it = input.getRecordIterator();
                            // Record under examination; after a group scan it holds the first
                            // record of the following group, or the last input record when input
                            // ran out.
                            Record actualRecord = null;
                            // Pushback holding at most one record: the record that ended a group
                            // is stored here when a result is returned, so the next hasNext
                            // resumes from it.
                            Queue<Record> queue = new LinkedList<Record>();
                            // Coocurrence record built by the last successful createCoocResult,
                            // handed out by next when both result queues are empty.
                            Record CoocSimilarityResult = null;
                            // Replaced wholesale for each Inclusion group by
                            // prepareOutputInclusionRecord.
                            Queue<Tuple2<FormAndType, FormAndType>> queueInclusionResults = new LinkedList<Tuple2<FormAndType, FormAndType>>();
                            // Also replaced for each Inclusion group, filled from that group's
                            // generic/specific trees.
                            Queue<ComputeTermLinkReducerRecords.LinkReducerRecord> queueGeneralizeResults = new LinkedList<ComputeTermLinkReducerRecords.LinkReducerRecord>();
                            // Counters logged by showSummary: the Cooc count grows when a result
                            // is built, the other two when next hands a record out.
                            private int nbtotalCoocPair = 0;
                            private int nbtotalInclusion = 0;
                            private int nbtotalGeneralize = 0;
                            private long totalTimePureGeneralize = 0;

                            public boolean hasNext() {

                                // Pending Inclusion results go out before Generalize results, and
                                // both before more input is read, because the next Inclusion group
                                // overwrites both queues.
                                while (true) {
                                    if (hasNextInclusion()) {
                                        return true;
                                    }
                                    if (hasNextGeneralize()) {
                                        return true;
                                    }
                                    // A pushed-back record from the previous group takes priority
                                    // over fresh input, so the record that ended a group is not
                                    // skipped.
                                    if (!queue.isEmpty()) {
                                        actualRecord = queue.poll();
                                    } else if (it.hasNext()) {
                                        actualRecord = it.next();
                                    } else {
                                        showSummary();
                                        return false;
                                    }

                                    final String kind = ((StringVal) actualRecord.getField(0)).getVal();
                                    if (kind.equalsIgnoreCase("CoocPair")) {
                                        // When a CoocPair scan emits nothing, actualRecord may
                                        // already be the first Inclusion record, so the inclusion
                                        // scan is tried on it directly; if actualRecord is still a
                                        // CoocPair because input ran out, that scan does nothing.
                                        if (createCoocResult()) {
                                            return true;
                                        }

                                        if (createInclusionResult()) {
                                            return true;
                                        }
                                    } else if (kind.equalsIgnoreCase("Inclusion")) {
                                        if (createInclusionResult()) {
                                            return true;
                                        }

                                        // If the inclusion groups produced no pairs, the record
                                        // that ended them is already pushed back and is dispatched
                                        // by kind on the next pass; the cooc scan is tried here
                                        // only when nothing was pushed back.
                                        if (queue.isEmpty() && createCoocResult()) {
                                            return true;
                                        }
                                    } else {
                                        // Any other kind ends iteration, even if more input
                                        // remains.
                                        showSummary();
                                        return false;
                                    }
                                }
                            }

                            /**
                             * Extract + Create Inclusion Records
                             */
                            private boolean createInclusionResult() {
                                String oldKey;
                                String key = "";
                                String kind = ((StringVal) actualRecord.getField(0)).getVal();
                                // Consumes whole Inclusion groups until one yields pairs; a group
                                // is a run of consecutive records with the same key in field 1,
                                // carrying the term form in field 2 and its type in field 3.
                                while (kind.equalsIgnoreCase("Inclusion")) {
                                    oldKey = ((StringVal) actualRecord.getField(1)).getVal();
                                    key = oldKey;
                                    final List<FormAndType> values = new ArrayList<FormAndType>();
                                    // The inner loop compares keys only and stops on the first
                                    // record with a different key; an empty key here marks that
                                    // input ran out.
                                    while (oldKey.equals(key)) {
                                        final String term = ((StringVal) actualRecord.getField(2)).getVal();
                                        final String type = ((StringVal) actualRecord.getField(3)).getVal();
                                        values.add(new FormAndType(term, type));
                                        if (it.hasNext()) {
                                            actualRecord = it.next();
                                            kind = ((StringVal) actualRecord.getField(0)).getVal();
                                            oldKey = key;
                                            key = ((StringVal) actualRecord.getField(1)).getVal();
                                        } else {
                                            // Clearing kind and key ends both loops and tells the
                                            // code below that no record is waiting to be pushed
                                            // back.
                                            kind = "";
                                            key = "";
                                        }
                                    }
                                    // A group whose terms include none of each other gives an
                                    // empty queue, and the scan moves on to the next group if it
                                    // is Inclusion.
                                    queueInclusionResults = prepareOutputInclusionRecord(oldKey, values);
                                    if (!queueInclusionResults.isEmpty()) {
                                        // The record that ended this group belongs to the next
                                        // one, so it is pushed back unless input is exhausted.
                                        if (!key.equals("")) {
                                            queue.add(actualRecord);
                                        }
                                        return true;
                                    }
                                }
                                // Reached when the record after the last scanned group is not
                                // Inclusion; it is pushed back so hasNext can dispatch it by kind.
                                if (!key.equals("")) {
                                    queue.add(actualRecord);
                                }
                                return false;
                            }

                            /**
                             * Compute CoocSimilarity (from CoocPair Records)
                             */
                            private boolean createCoocResult() {

                                String oldKey;
                                String key = "";
                                String kind = ((StringVal) actualRecord.getField(0)).getVal();
                                // Each group is a run of consecutive CoocPair records with the
                                // same key in field 1. Forms, types and the single-term document
                                // counts in fields 7 and 8 come from the group's first record,
                                // while field 6 is summed over the whole group.
                                while (kind.equalsIgnoreCase("CoocPair")) {

                                    oldKey = ((StringVal) actualRecord.getField(1)).getVal();
                                    key = oldKey;
                                    long nbdocs_term1_2 = 0;
                                    final String form_term1 = ((StringVal) actualRecord.getField(2)).getVal();
                                    final String form_term2 = ((StringVal) actualRecord.getField(3)).getVal();
                                    final String type_term1 = ((StringVal) actualRecord.getField(4)).getVal();
                                    final String type_term2 = ((StringVal) actualRecord.getField(5)).getVal();
                                    final long nbdocs_term1 = ((IntVal) actualRecord.getField(7)).getVal();
                                    final long nbdocs_term2 = ((IntVal) actualRecord.getField(8)).getVal();
                                    if (log.isEnabledFor(Level.DEBUG))
                                        log.debug("createCoocResult key=" + key + " term1=" + form_term1 + " term2=" + form_term2);

                                    while (oldKey.equals(key)) {

                                        // Summing merges partial joint counts for the same key,
                                        // e.g. records carrying 2 and 3 give nbdocs_term1_2 = 5.
                                        nbdocs_term1_2 += ((IntVal) actualRecord.getField(6)).getVal();

                                        if (it.hasNext()) {
                                            actualRecord = it.next();
                                            kind = ((StringVal) actualRecord.getField(0)).getVal();
                                            oldKey = key;
                                            key = ((StringVal) actualRecord.getField(1)).getVal();
                                        } else {
                                            kind = "";
                                            key = "";
                                        }
                                    }

                                    // Similarity is the squared joint count over the product of
                                    // the single-term counts. Example: joint 4 with counts 10 and
                                    // 20 gives 16/200 = 0.08, scaled to 8, which is emitted; joint
                                    // 1 with counts 10 and 10 gives 0.01, scaled to 1, which is
                                    // skipped.
                                    if (nbdocs_term1_2 >= myMinNbDocs) {
                                        // The cast binds to the first factor, so the square is
                                        // computed in float and divided by the long product. A
                                        // zero divisor gives Infinity, rounded to
                                        // Integer.MAX_VALUE, or NaN when the joint count is also
                                        // zero, rounded to 0.
                                        final float fsimilarity = (float) nbdocs_term1_2 * nbdocs_term1_2 / (nbdocs_term1 * nbdocs_term2);
                                        // scaled by 100 since the similarity is stored as an integer
                                        final int isimilarity = Math.round(fsimilarity * 100.0F);

                                        // The int is compared as a float, so only scaled
                                        // similarities of 3 or more are emitted.
                                        if (isimilarity > 2.0F) {
                                            CoocSimilarityResult = new LinkReducerRecord("Coocurrence", form_term1, type_term1, isimilarity, nbdocs_term1_2, form_term2, type_term2);

                                            nbtotalCoocPair++;
                                            // Push back the first record of the next group unless
                                            // input ended.
                                            if (!key.equals("")) {
                                                queue.add(actualRecord);
                                            }
                                            return true;
                                        } else {
                                            // A rejected group is dropped and the loop continues
                                            // with the next group if actualRecord starts another
                                            // CoocPair run.
                                            if (log.isEnabledFor(Level.DEBUG))
                                                log.debug("Cooc Link skipped by COOC_SIMILARITY_THRESHOLD " + form_term1 + "/" + form_term2 + " similarity=" + isimilarity);
                                        }
                                    }
                                }
                                // May return with actualRecord holding a record of another kind,
                                // which is not pushed back here; the caller hands it to
                                // createInclusionResult.
                                return false;
                            }

                            private void showSummary() {
                                // Runs each time hasNext returns false, so further hasNext calls
                                // after the end log the totals again.
                                if (log.isEnabledFor(Level.INFO))
                                    log.info("Total Cooc Pair records generated by Reducer: " + nbtotalCoocPair);
                                if (log.isEnabledFor(Level.INFO))
                                    log.info("Total Inclusion records generated by Reducer: " + nbtotalInclusion);
                                if (log.isEnabledFor(Level.INFO))
                                    log.info("Total Generalize records generated by Reducer: " + nbtotalGeneralize);
                                if (log.isEnabledFor(Level.INFO))
                                    log.info("Total time to compute Generalize records: " + TimeUtil.getElapsedTime(totalTimePureGeneralize));
                            }

                            public Record next() {
                                // Follows hasNext's priority order; with both queues empty it
                                // returns the stored Coocurrence record, which is the same object
                                // again unless a new hasNext built another.
                                if (hasNextInclusion()) {
                                    return getNextInclusion();
                                }
                                if (hasNextGeneralize()) {
                                    return getNextGeneralize();
                                }
                                return CoocSimilarityResult;
                            }

                            /**
                             * remaining inclusion pairs
                             */
                            private boolean hasNextInclusion() {
                                return !queueInclusionResults.isEmpty();
                            }

                            /**
                             * Return the next inclusion pairs
                             */
                            private Record getNextInclusion() {
                                final Tuple2<FormAndType, FormAndType> inclusion = queueInclusionResults.poll();
                                nbtotalInclusion++;
                                // Tuple order is generic then specific, so form_term1 is the
                                // included, shorter term; similarity and nbdocs are 0 for
                                // Inclusion records.
                                return new LinkReducerRecord("Inclusion", inclusion._1().getForm(), inclusion._1().getType(), 0, 0, inclusion._2().getForm(), inclusion._2().getType());
                            }

                            /**
                             * create generic - specific pairs
                             *
                             * @param oldKey key of the grouped records
                             * @param values terms of the group
                             * @return queue containing generic - specific pairs ready for outputting
                             */
                            private Queue<Tuple2<FormAndType, FormAndType>> prepareOutputInclusionRecord(String oldKey, List<FormAndType> values) {

                                final Queue<Tuple2<FormAndType, FormAndType>> results = new LinkedList<Tuple2<FormAndType, FormAndType>>();
                                // convert FormAndType into TermWithComps
                                final List<TermWithComps> terms = new ArrayList<TermWithComps>(values.size());
                                // Each form is split into components with the shared normalizer so
                                // terms can be compared by component count and by inclusion.
                                for (FormAndType formAndType : values) {
                                    TermWithComps term = new TermWithComps(formAndType.getForm(),
                                            formAndType.getType(), myTermNormalizer);
                                    terms.add(term);
                                }

                                // sort terms in order to ease finding shortest terms
                                Collections.sort(terms, TermWithComps.BY_ASCENDING_NB_COMPS);

                                // search inclusion pairs
                                Trees genSpecTrees = new Trees();
                                // Starts at 1 because the first term, having the fewest
                                // components, can only act as a generic.
                                for (int i = 1; i < terms.size(); i++) {
                                    // iterate on terms (terms are sorted by their number of components asc)
                                    TermWithComps specTerm = terms.get(i);
                                    int speNbComps = specTerm.getNbComps();
                                    Set<TermWithComps> includers = new HashSet<TermWithComps>();
                                    // Walking downward visits candidate generics from most to
                                    // fewest components, so a longer included term is accepted
                                    // before the shorter terms it covers.
                                    for (int j = i - 1; j >= 0; j--) {
                                        // look only at sub terms
                                        TermWithComps genTerm = terms.get(j);
                                        // Only terms of the same type are linked, and only to
                                        // strictly shorter terms.
                                        if (specTerm.getType().equals(genTerm.getType())) {
                                            int genNbComps = genTerm.getNbComps();
                                            if (genNbComps < speNbComps) {
                                                // may be a sub term ...
                                                if (specTerm.includes(genTerm)) {
                                                    // includes ...
                                                    boolean included = false;
                                                    // if termA includes termB and termC (which are included into another terms
                                                    // we must keep only termA
                                                    for (TermWithComps includer : includers) {
                                                        // check if includer already includes an upper term (greater than actual)
                                                        if (includer.includes(genTerm)) {
                                                            included = true;
                                                            break;
                                                        }
                                                    }
                                                    // Skipping a generic already covered by an accepted
                                                    // includer keeps only direct links. Example: for
                                                    // specific 'a b c' with earlier terms 'a b' and 'a',
                                                    // if 'a b' is accepted and includes 'a', then 'a' is
                                                    // not linked to 'a b c'; it is linked to 'a b' when
                                                    // that term is the specific.
                                                    if (!included) {
                                                        final FormAndType gen = new FormAndType(genTerm.getForm(),
                                                                genTerm.getType());
                                                        final FormAndType spec = new FormAndType(specTerm.getForm(),
                                                                specTerm.getType());
                                                        // The same pair feeds both the Inclusion output and
                                                        // the tree that Generalize records are built from.
                                                        results.add(new Tuple2<FormAndType, FormAndType>(gen, spec));
                                                        includers.add(genTerm);
                                                        genSpecTrees.addLink(genTerm, specTerm);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Generalize results for this group are computed now and replace
                                // any earlier queue, which is why hasNext drains them before
                                // reading the next group.
                                queueGeneralizeResults = prepareOutputGeneralizeRecord_v2(genSpecTrees);
                                return results;
                            }

                            /**
                             * remaining Generalize pairs ?
                             */
                            private boolean hasNextGeneralize() {
                                return !queueGeneralizeResults.isEmpty();
                            }

                            private Record getNextGeneralize() {
                                // The count is taken on hand-out; poll returns null on an empty
                                // queue, so hasNextGeneralize is checked first.
                                final ComputeTermLinkReducerRecords.LinkReducerRecord rec = queueGeneralizeResults.poll();
                                nbtotalGeneralize++;
                                return rec;
                            }

                            /**
                             * create lrecords containing Generalize Record using Trees logic
                             *
                             * @param trees contains the specific - generic trees
                             * @return queue containing Generalize Records ready for outputting
                             */
                            private Queue<ComputeTermLinkReducerRecords.LinkReducerRecord> prepareOutputGeneralizeRecord_v2(Trees trees) {

                                // Yields one Generalize record per top whose subtree combines to a
                                // WStar other than NEITHER; tops are visited in HashSet order.
                                Queue<ComputeTermLinkReducerRecords.LinkReducerRecord> lrecords = new LinkedList<ComputeTermLinkReducerRecords.LinkReducerRecord>();
                                // loop up Trees from Tops
                                for (TermWithComps topTerm : trees.getTops()) {
                                    // get all specifics coming from topTerm
                                    Set<TermWithComps> specificsR = trees.getSpecificsR(topTerm);
                                    // search for a common WStar of the specifics and topTerm
                                    WStar result = generalizeAggressively(specificsR, topTerm);
                                    if (result != WStar.NEITHER) {
                                        // Holds the forms of all descendants plus the top itself,
                                        // deduplicated by form.
                                        Set<String> matchingTerms = new HashSet<String>();
                                        for (TermWithComps specificR : specificsR) {
                                            matchingTerms.add(specificR.getForm());
                                        }
                                        matchingTerms.add(topTerm.getForm());
                                        if (log.isEnabledFor(Level.DEBUG))
                                            log.debug(topTerm + " -GENERALIZES_TO-> " + WStar.wrap(result, topTerm.getForm()));
                                        // create Generalize record
                                        lrecords.add(new ComputeTermLinkReducerRecords.LinkReducerRecord(topTerm.getForm(), result, matchingTerms, topTerm.getType()));
                                    }

                                }
                                return lrecords;
                            }

                            private WStar generalizeAggressively(Set<TermWithComps> specificsR, TermWithComps topTerm) {

                                // Combines the dictionary's verdict for each specific against the
                                // top: NEITHER is ignored, BOTH wins at once, LEFT and RIGHT seen
                                // together become BOTH, and otherwise the latest non-NEITHER
                                // verdict is kept. Example: LEFT, NEITHER, RIGHT gives BOTH; LEFT,
                                // LEFT gives LEFT.
                                WStar currwstar = WStar.NEITHER;
                                for (TermWithComps specTerm : specificsR) {
                                    WStar newStar = myDictionary.extendsTerm(specTerm.getForm(), topTerm.getForm());
                                    if (newStar != WStar.NEITHER) {
                                        if (newStar == WStar.BOTH)
                                            return WStar.BOTH;
                                        if (newStar == WStar.LEFT && currwstar == WStar.RIGHT)
                                            return WStar.BOTH;
                                        if (newStar == WStar.RIGHT && currwstar == WStar.LEFT)
                                            return WStar.BOTH;
                                        currwstar = newStar;
                                    }
                                }
                                return currwstar;
                            }

                            public float getProgress() {
                                // Progress is that of the underlying input, since results are
                                // produced as it is read.
                                return it.getProgress();
                            }
                        };
                    }

                    public DataModel getDataModel() {
                        return TATermLinkDataModel.getDataModel();
                    }
                };
            }
        };
    }

    /**
     * @return the ComponentDescriptor
     */
    @Override
    public ComponentDescriptor getDescriptor() {

        // Fixed metadata; getSupportedParameters returns null, while init still reads minNbDocs
        // from the Parameters it is given.
        return new ComponentDescriptor() {

            @Override
            public String getDescription() {
                return "Compute Link pairs (for TA Link MR job)";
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
                return null;
            }

            @Override
            public String getComponentId() {
                return "computeTermLinkReducerRecords";
            }

            @Override
            public String getModuleId() {
                return "tadirector";
            }
        };
    }

    /**
     * Must be called before any iterator is used: the dictionary and normalizer read here serve
     * Inclusion groups, and the minimum count serves CoocPair groups.
     */
    public void init(ComponentContext context, Parameters parameters) {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("* ComputeCoocSimilarity initialisation");
        if (log.isEnabledFor(Level.DEBUG))
            log.debug(parameters.toString());
        this.myDictionary = context.getProperties().getAs("spssTextDictionary", Dictionary.class);
        this.myTermNormalizer = context.getProperties().getAs("spssTextTermNormalizer", TermNormalizer.class);
        this.myMinNbDocs = getMinNbDocs(parameters);
        if (log.isEnabledFor(Level.INFO))
            log.info("Compute TermLink Reducer: MinNbDocs for Cooc = " + this.myMinNbDocs);
    }

    public void release() {
    }

    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

    }

    /**
     * get first input RecordChannel
     *
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom channels are filtered out and only the first remaining channel is kept; with
        // none, input stays null and creating a record iterator would throw NullPointerException.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext()) {
            this.input = it.next();
        }
    }

    /**
     * get Parameter minNbDocs, 0 when absent
     *
     * @param parameters the component parameters
     */
    private long getMinNbDocs(Parameters parameters) {

        Parameter pminbdocs = parameters.getParameter("minNbDocs");
        if (pminbdocs != null) {
            IntParamValue value = pminbdocs.getValueAs(IntParamValue.class);
            // getValue's result is cast to Long, so any other boxed type throws
            // ClassCastException; the Long is then unboxed to long.
            return (Long) value.getValue();
        }
        // An absent parameter yields 0, so the count filter admits every group and only the
        // similarity threshold applies.
        return 0;
    }
}
