/*
 * Turns a stream of grouped term-pattern records into parent/child and equivalence link records,
 * served through a single record channel. The record iterator reads adjacent input records that
 * share the key in field 0. For each key it builds one TermGraph from the slot top terms, the
 * per-slot specific paths and one TextLink per record, and it holds back the first record of the
 * next key in a one-record queue. After a group is read, TextLinks that match on the filled slots
 * are folded under the one with the highest gNbOcc, and lead TextLinks are ordered by distance
 * from the tops to find each one's immediate children. Each group yields HAS_SPE-family records
 * for those children and HAS_EQU records for folded links, in the five-string layout that
 * getDataModel declares; setInputData must run before the iterator is created.
 */
package com.qualara.ta.components.tllink;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLink;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLinks;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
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
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TLLinksConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Acts as a record-producing component that reads one input channel; all work happens lazily
 * inside the iterator returned from getRecordChannels.
 */
public class ComputeTLLinkReducerRecords implements AnalyticComponent, RecordProducer {

    /**
     * TLLinkReducerRecord, an implementation of Record for the
     * ComputeTLLinkReducerRecords component
     */
    public class TLLinkReducerRecord implements Record {

        /**
         * Each field holds a plain string form taken at construction, so the record does not keep
         * the TextLinks themselves.
         */
        private String parent;
        private String parentType;
        private String linkType;
        private String immediateChild;
        private String immediateChildType;

        /**
         * Reads the form of each TextLink and of its type once; linkType becomes its enum name via
         * toString.
         */
        public TLLinkReducerRecord (TextLink parent, LinkType linkType, TextLink immediateChild) {
            this.parent = parent.getForm();
            this.parentType = parent.getType().getForm();
            this.linkType = linkType.toString();
            this.immediateChild = immediateChild.getForm();
            this.immediateChildType = immediateChild.getType().getForm();
        }

        /**
         * Positions 0 to 4 follow the field order of the channel's DataModel: parent, parentType,
         * linkType, immediateChild, immediateChildType; any other position yields null.
         */
        @Override
        public DataVal getField (int pos) {
            if (pos == 0) {
                return new StringVal(parent);
            } else if (pos == 1) {
                return new StringVal(parentType);
            } else if (pos == 2) {
                return new StringVal(linkType);
            } else if (pos == 3) {
                return new StringVal(immediateChild);
            } else if (pos == 4) {
                return new StringVal(immediateChildType);
            }
            return null;
        }

        @Override
        public int getNumFields () {
            // Must stay in step with the five fields declared in getDataModel.
            return 5;
        }
    }

    /**
     * AscendingTLDistanceComparator, a comparator ordering TextLinks by their
     * distance from some tops
     */
    static class AscendingTLDistanceComparator implements Comparator<TextLink> {

        /**
         * One LeadTerm per slot, with null for slots whose top was a type flag; the same list is
         * used for every distance computation.
         */
        List<LeadTerm> tops;

        AscendingTLDistanceComparator (List<LeadTerm> tops) {
            this.tops = tops;
        }

        @Override
        public int compare (TextLink o1, TextLink o2) {
            // Smaller distance sorts first, so links nearer the tops come earlier; the result is
            // the plain int difference of the two distances.
            return o1.getDistanceFromTop(tops) - o2.getDistanceFromTop(tops);
        }
    }

    // For checking if a link could be an HAS_GEN
    final static EnumSet<LinkType> genericNodeLinkTypes = EnumSet.of(LinkType.HAS_GEN, LinkType.HAS_GEN_SEM);

    /**
     * Used as the split limit for keys and patterns, so at most six slots come out; with seven
     * separated parts the sixth element keeps the rest, e.g. a_+_b_+_c_+_d_+_e_+_f_+_g gives f_+_g
     * as its last element.
     */
    final static int MAX_SLOTS = 6;

    /**
     * Matches the literal separator _+_ since the plus is escaped; a_+_b splits to a and b.
     */
    protected final static String KEY_FIELD_SEP_REGEX = "_\\+_";

    private final static Logger log = Logger.getLogger(ComputeTLLinkReducerRecords.class);
    /**
     * The single record channel read by the iterator; set only by setInputData.
     */
    private RecordChannel input;

    public ComputeTLLinkReducerRecords () {
    }

    @Override
    public void cancel () {
    }

    /**
     * The channel is lazy: no input is read until its iterator's hasNext is called.
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels () {
        // Yields exactly one channel: the first next() call clears the flag, so hasNext() is false
        // afterwards.
        return new Traversable<RecordChannel>() {

            boolean next = true;

            @Override
            public boolean hasNext () {
                return next;
            }

            @Override
            public RecordChannel next () {
                next = false;
                return new RecordChannel() {

                    @Override
                    public String getName () {
                        return "TLLinkReducerRecords";
                    }

                    @Override
                    public RecordIterator getRecordIterator () {
                        // Each call builds a fresh iterator over a fresh input iterator, with its
                        // own pending record and output queue.
                        return new RecordIterator() {

                            // Initialised when the iterator object is created, so input must
                            // already be set by then.
                            RecordIterator it = input.getRecordIterator();
                            // Holds at most one record: the first record of the next key, read
                            // while finding the end of the current group and taken back at the
                            // start of the next produceRecords call.
                            Queue<Record> queue = new LinkedList<Record>();

                            // Records of the current group still to be handed out by next().
                            Queue<TLLinkReducerRecord> outputRecords = new LinkedList<TLLinkReducerRecord>();

                            @Override
                            public boolean hasNext () {
                                // Pending output is served first; a new group is read only once
                                // the previous one is drained.
                                if (!this.outputRecords.isEmpty()) {
                                    return true;
                                }
                                // A group can produce no records, so groups are read until one
                                // yields output or both the pending record and the input are used
                                // up.
                                do {
                                    if (this.queue.isEmpty() && !this.it.hasNext()) {
                                        return false;
                                    }
                                    this.outputRecords = produceRecords();
                                } while (this.outputRecords.isEmpty());

                                return true;
                            }

                            @Override
                            public Record next () {
                                // Returns null when nothing is pending, so callers need a true
                                // hasNext() before each call.
                                return this.outputRecords.poll();
                            }

                            // Reads one group of adjacent records sharing keyField, builds a
                            // TermGraph from them and returns what link computes; the graph and
                            // leads are local, so only the queued record carries over between
                            // groups.
                            private Queue<TLLinkReducerRecord> produceRecords () {
                                TermGraph graph = new TermGraph();
                                String[] topTerms = null;
                                String[] types = null;
                                List<LeadTerm> topTermLeads = new ArrayList<LeadTerm>();

                                Record currentRecord;
                                // The pending record, if any, starts the group, since it was
                                // already read from the input.
                                if (this.queue.isEmpty()) {
                                    currentRecord = this.it.next();
                                } else {
                                    currentRecord = this.queue.poll();
                                }
                                // Input layout: 0 key of top terms, 1 type pattern, 2 term
                                // pattern, 3 occurrence count, 4 tab-separated paths, one per
                                // slot.
                                String keyField = ((StringVal)currentRecord.getField(0)).getVal();
                                String typePatternField = ((StringVal)currentRecord.getField(1)).getVal();
                                String termPatternField = ((StringVal)currentRecord.getField(2)).getVal();
                                long gNbOcc = ((IntVal)currentRecord.getField(3)).getVal();
                                String[] listPathsField = ((StringVal)currentRecord.getField (4)).getVal().split ("\t");

                                // Top terms and types come only from the group's first record;
                                // types is reused for every record of the group even though
                                // typePatternField is reread per record.
                                topTerms = parseKey(keyField, MAX_SLOTS);
                                types = parseKey(typePatternField, MAX_SLOTS);
                                // Slot k gets the graph's LeadTerm for topTerms[k] and types[k],
                                // or null when the top term is a type flag such as <x>, which
                                // leaves that slot empty.
                                for (int k = 0; k < topTerms.length; ++k) { // fan stuff out to slots
                                    if (isTypeFlag (topTerms[k]))
                                        topTermLeads.add (null);
                                    else
                                    topTermLeads.add (graph.getOrCreate (topTerms[k], types[k]));
                                }

                                // The first pass always runs since the two keys are equal; later
                                // passes run while the record just read keeps the same key.
                                String previousKeyField = keyField;
                                while (keyField.equals(previousKeyField)) {
                                    // Parsed per record, while types stays the one from the
                                    // group's first record.
                                    String[] terms = parseKey(termPatternField, MAX_SLOTS);

                                    assert topTerms.length == types.length;
                                    assert terms.length == types.length;

                                    // Only filled slots take paths; listPathsField[i] is the path
                                    // string for slot i.
                                    for (int i = 0; i < topTermLeads.size (); ++i) {
                                        LeadTerm topTerm = topTermLeads.get (i);
                                        if (topTerm != null) { // non-empty slot
                                            String pathString = listPathsField[i];
                                            String[] path = parseLinkPath (pathString);
                                            addLinkPathToGraph (graph, topTerm, path);
                                        }
                                    }

                                    // One TextLink per input record, built from its slot terms and
                                    // the group's types and carrying that record's gNbOcc.
                                    TextLink tl = graph.createTL(Arrays.asList(terms), Arrays.asList(types));
                                    tl.setgNbOcc(gNbOcc);

                                    // Cleared before reading ahead so that end of input leaves an
                                    // empty key, which ends the loop and keeps anything from being
                                    // queued.
                                    keyField = "";
                                    if (it.hasNext()) {
                                        // read next record
                                        currentRecord = it.next();

                                        keyField = ((StringVal)currentRecord.getField(0)).getVal();
                                        typePatternField = ((StringVal)currentRecord.getField(1)).getVal();
                                        termPatternField = ((StringVal)currentRecord.getField(2)).getVal();
                                        gNbOcc = ((IntVal)currentRecord.getField(3)).getVal();
                                        listPathsField = ((StringVal)currentRecord.getField (4)).getVal().split ("\t");
                                    }
                                }
                                // A nonempty key here belongs to a different group, and that
                                // already-read record is saved to start the next call.
                                if (!keyField.isEmpty()) {
                                    queue.add(currentRecord);
                                }

                                // Slot indices of filled slots, e.g. leads [A, null, B] give [0,
                                // 2].
                                int[] slots = leadList2slotList(topTermLeads);
                                createSlotEquivalents(graph, slots);

                                // Also stored in the field, so hasNext sees the new group's
                                // records.
                                this.outputRecords = link (graph, topTermLeads);

                                return this.outputRecords;
                            } // End produceRecords () method

                            // True for strings wrapped in angle brackets, such as <x>; an empty
                            // string gives false.
                            private boolean isTypeFlag (String type) {
                                return type.startsWith("<") && type.endsWith(">");
                            }

                            // A positive limit keeps trailing empty parts, so a_+_b_+_ yields
                            // three elements with an empty last one.
                            private String[] parseKey (String key, int maxFields) {
                                return key.split(KEY_FIELD_SEP_REGEX, maxFields);
                            }

                            private String[] parsePath (String pathString) {
                                if (pathString == null)
                                    return null;
                                String pathWithoutSquareBrackets = pathString.substring (1, pathString.length () - 1);
                                if (pathWithoutSquareBrackets.isEmpty())
                                    return new String [] {};
                                return pathWithoutSquareBrackets.split (",\\s*");
                            }

                            // Drops the first and last characters, expected to be square brackets,
                            // and splits on commas with any following whitespace: [a-G->, b-S->]
                            // gives a-G-> and b-S->, and [] gives an empty array.
                            private String[] parseLinkPath (String pathString) {
                                if (pathString == null)
                                    return null;
                                String pathWithoutSquareBrackets = pathString.substring (1, pathString.length () - 1);
                                if (pathWithoutSquareBrackets.isEmpty())
                                    return new String [] {};
                                return pathWithoutSquareBrackets.split (",\\s*");
                            }

                            private void addPathToGraph (TermGraph graph, LeadTerm top, String[] path){
                                if (path != null) {
                                    LeadTerm parentTerm = top;
                                    // walk the path from its last element back to the first
                                    for (int k = path.length - 1; k >= 0; --k ) {
                                        String pathTermString = path[k];
                                        if (!pathTermString.isEmpty()) {
                                            LeadTerm pathTerm = graph.getOrCreate (pathTermString);
                                            pathTerm.setType (top.getType ());
                                            graph.addSpecific (parentTerm, pathTerm);
                                            parentTerm = pathTerm;
                                        }
                                    }
                                }
                            }

                            // Adds a chain of specific links below top, walking the path from its
                            // last element to its first so the last element hangs directly under
                            // top; path [a-G->, b-S->] adds top to b with HAS_SPE_SEM, then b to a
                            // with HAS_SPE.
                            private void addLinkPathToGraph (TermGraph graph, LeadTerm top, String[] path) {
                                if (path != null) {
                                    LeadTerm parentTerm = top;
                                    for (int k = path.length - 1; k >= 0; --k ) {
                                        String pathTermString = path[k];
                                        if (!pathTermString.isEmpty()) {
                                            // The trailing TLLinksConstants.flagLength characters
                                            // are the link flag and the rest is the term.
                                            int startOfFlag = pathTermString.length () - TLLinksConstants.flagLength;
                                            String flag = pathTermString.substring (startOfFlag);
                                            String term = pathTermString.substring (0, startOfFlag);
                                            assert flag.equals ("-G->") || flag.equals ("-S->");
                                            // Any flag other than -S-> gives HAS_SPE.
                                            LinkType linkType = LinkType.HAS_SPE;
                                            if (flag.equals ("-S->"))
                                                linkType = LinkType.HAS_SPE_SEM;

                                            LeadTerm pathTerm = graph.getOrCreate (term);
                                            // Path terms take the type of the slot's top term.
                                            pathTerm.setType (top.getType ());
                                            graph.addSpecific (parentTerm, linkType, pathTerm);
                                            // Moves down the chain so the next, earlier path
                                            // element is added under this one.
                                            parentTerm = pathTerm;

                                        }
                                    }
                                }
                            }

                            // Two passes: count filled slots to size the array, then copy their
                            // indices in ascending order.
                            private int[] leadList2slotList (List<LeadTerm> topTermLeads) {
                                int nonNullSlots = 0;
                                for (int i = 0; i < topTermLeads.size(); ++i) {
                                    LeadTerm lead = topTermLeads.get(i);
                                    if (lead != null)
                                        ++nonNullSlots;
                                }

                                int[] slotsArray = new int[nonNullSlots];
                                for (int i = 0, j = 0; i< topTermLeads.size(); ++i) {
                                    LeadTerm lead = topTermLeads.get(i);
                                    if (lead != null)
                                        slotsArray[j++] = i;
                                }
                                return slotsArray;
                            }

                            // Groups TextLinks that match on the given slots and makes the one
                            // with the highest gNbOcc the lead, with the others attached as its
                            // follows.
                            public void createSlotEquivalents (TermGraph graph, int[] slots) {
                                // The slot index is built before getSlotEquivalents is queried
                                // below.
                                graph.getTextLinks ().buildSlotIndex (slots);
                                // Identify other lead TextLinks
                                Set<TextLink> seen = new HashSet<TextLink> ();
                                for (Iterator<TextLink> tlIter =
                                graph.getTextLinks().iterator(); tlIter.hasNext();) {
                                    TextLink tl = tlIter.next();
                                    // Skips links already placed as lead or follow in an earlier
                                    // equivalence group.
                                    if (!seen.add (tl)) // tl has been seen as equiv of another TL
                                        continue;
                                    // Collect all TLs in this leads slots
                                    Set<TextLink> equivalents =
                                    graph.getTextLinks().getSlotEquivalents (tl, slots);
                                    List<TextLink> equivalents_sorted_by_nbOcc =
                                            new ArrayList<TextLink> (equivalents);

                                    // Descending gNbOcc, so element 0 becomes the lead; e.g.
                                    // counts 3, 9, 5 give lead 9 and follows 5 then 3.
                                    Collections.sort(equivalents_sorted_by_nbOcc,
                                            new Comparator<TextLink>() {
                                                @Override
                                                public int compare (TextLink object1, TextLink object2) {
                                                    return (int) (object2.getgNbOcc() - object1.getgNbOcc());
                                                }
                                            });

                                    TextLink lead = equivalents_sorted_by_nbOcc.get(0);
                                    seen.add(lead);
                                    // Every other member becomes a follow of the lead and is
                                    // marked seen so its own pass is skipped.
                                    for (int k  = 1; k < equivalents_sorted_by_nbOcc.size(); ++k) {
                                        TextLink follow = equivalents_sorted_by_nbOcc.get (k);
                                        seen.add(follow);
                                        lead.addFollowTextLink(follow);
                                    }
                                }
                            }

                            // Builds the output for one group: first the HAS_SPE-family records
                            // from each lead TextLink to its immediate children, then one HAS_EQU
                            // record per follow link.
                            private Queue<TLLinkReducerRecord> link (TermGraph graph, List<LeadTerm> tops) {
                                Queue<TLLinkReducerRecord> outputRecords = new LinkedList<TLLinkReducerRecord> ();

                                TextLinks textLinks = graph.getTextLinks();
                                AscendingTLDistanceComparator comp = new AscendingTLDistanceComparator (tops);
                                // Only lead TextLinks take part in the parent/child search;
                                // follows appear only in HAS_EQU records.
                                List<TextLink> tlsSortedByDistance = textLinks.getLeadTextLinksAsList();
                                // Sorting by ascending distance lets each link look for children
                                // only among the entries after it.
                                Collections.sort(tlsSortedByDistance, comp);

                                // flags[i] is true for filled slots and goes to every hasGeneric
                                // call.
                                Boolean[] flags = tops2Flags (tops);
                                for (int i = 0; i < tlsSortedByDistance.size(); i++) {
                                    TextLink parentLink = tlsSortedByDistance.get(i);
                                    Set<TextLink> immediateChildren = new HashSet<TextLink>();

                                    for (int j = i + 1; j < tlsSortedByDistance.size(); j++) {
                                        TextLink candidateChildLink = tlsSortedByDistance.get(j);
                                        // Fresh for each test; it is passed to hasGeneric and, if
                                        // the candidate is kept, stored as the candidate's
                                        // linksSeen.
                                        EnumSet<LinkType> seenTypes = EnumSet.noneOf(LinkType.class);
                                        if (candidateChildLink.hasGeneric(parentLink, flags, genericNodeLinkTypes, seenTypes)) {

                                            // A candidate is dropped if it already has a generic
                                            // among this parent's accepted children; as candidates
                                            // are tried nearest first, a chain P, C1, C2 gives P
                                            // only C1, and C2 is found when C1 is the parent.
                                            boolean isImmediateChild = true;
                                            for (TextLink immediateChild : immediateChildren) {
                                                EnumSet<LinkType> seenTypes2 = EnumSet.noneOf(LinkType.class);
                                                if (candidateChildLink.hasGeneric(immediateChild, flags, genericNodeLinkTypes, seenTypes2)) {
                                                    isImmediateChild = false;
                                                    break;
                                                }
                                            }
                                            if (isImmediateChild) {
                                                // The assert expects each link to be taken as an
                                                // immediate child at most once over the whole loop,
                                                // since its linksSeen is overwritten here.
                                                assert (candidateChildLink.getLinksSeen().isEmpty());
                                                candidateChildLink.setLinksSeen(seenTypes);
                                                immediateChildren.add(candidateChildLink);
                                            }
                                        }
                                    }

                                    if (!immediateChildren.isEmpty()) {
                                        for (TextLink immediateChild : immediateChildren) {
                                            EnumSet<LinkType> linkTypesSeen = immediateChild.getLinksSeen();
                                            // Link kind from the kept types: HAS_SPE and
                                            // HAS_SPE_SEM give HAS_SPE_AND_SEM, HAS_SPE alone
                                            // gives HAS_SPE, and no HAS_SPE gives HAS_SPE_SEM.
                                            LinkType linkType = LinkType.HAS_SPE;
                                            if (linkTypesSeen.contains(LinkType.HAS_SPE)) {
                                                if (linkTypesSeen.contains(LinkType.HAS_SPE_SEM))
                                                    linkType = LinkType.HAS_SPE_AND_SEM;
                                            } else
                                                linkType = LinkType.HAS_SPE_SEM;
                                            TLLinkReducerRecord hasSpeRecord =
                                                new TLLinkReducerRecord(parentLink, linkType, immediateChild);
                                            // Debug output
                                            System.out.println (hasSpeRecord);
                                            outputRecords.add (hasSpeRecord);
                                        }
                                    }
                                }

                                // Output follow links

                                for (Iterator<TextLink> tlIter =
                                    textLinks.iterator(); tlIter.hasNext();) {

                                    TextLink tl = tlIter.next ();
                                    // Follows were attached by createSlotEquivalents; each yields
                                    // a HAS_EQU record from its lead.
                                    for (TextLink equiv : tl.getFollowTextLinks()) {
                                        TLLinkReducerRecord hasEquRecord =
                                            new TLLinkReducerRecord(tl, LinkType.HAS_EQU, equiv);
                                        outputRecords.add(hasEquRecord);
                                    }
                                }

                                return outputRecords;
                            }

                            // Marks which slots hold a top term: leads [A, null] give [true,
                            // false].
                            Boolean[] tops2Flags (List<LeadTerm> tops) {
                                Boolean[] flags = new Boolean[tops.size()];
                                for (int i = 0; i < tops.size(); ++i) {
                                    LeadTerm top = tops.get(i);
                                    flags[i] = top != null;
                                }
                                return flags;
                            }

                            @Override
                            public float getProgress () {
                                // Progress is that of the input, since groups are read in input
                                // order.
                                return this.it.getProgress();
                            }
                        };
                    } // End getRecordIterator () method

                    @Override
                    public DataModel getDataModel () {
                        // Field order here defines the record layout served by
                        // TLLinkReducerRecord.getField.
                        return new DataModel() {{
                            fields = new Fields() {{

                                addField (new Field() {{
                                    name = "parent";
                                    storage = Storage.STRING;
                                    measure = Measure.DISCRETE;
                                }});

                                addField (new Field() {{
                                    name = "parentType";
                                    storage = Storage.STRING;
                                    measure = Measure.DISCRETE;
                                }});

                                addField (new Field() {{
                                    name = "linkType";
                                    storage = Storage.STRING;
                                    measure = Measure.DISCRETE;
                                }});

                                addField (new Field() {{
                                    name = "immediateChild";
                                    storage = Storage.STRING;
                                    measure = Measure.DISCRETE;
                                }});

                                addField (new Field() {{
                                    name = "immediateChildType";
                                    storage = Storage.STRING;
                                    measure = Measure.DISCRETE;
                                }});

                            }};
                        }};
                    } // End getDataModel () method

                }; // End declaration of TLLinkReducerRecords channel
            }
        };
    } // End getRecordChannels () method

    @Override
    public ComponentDescriptor getDescriptor () {
        return new ComponentDescriptor() {
            @Override
            public String getDescription () {
                return "Compute Link pairs (for TA Link MR job)";
            }

            @Override
            public String getVendor () {
                return "IBM";
            }

            @Override
            public String getCopyright () {
                return "Copyright IBM Corp. 2014";
            }

            @Override
            public String getVersion () {
                return "0.1";
            }

            @Override
            public Parameters getSupportedParameters () {
                return null;
            }

            @Override
            public String getComponentId () {
                return "computeTLLinkReducerRecords";
            }

            @Override
            public String getModuleId () {
                return "ta";
            }
        };
    }

    /**
     * Parameters are only logged at debug level; the component takes no settings.
     */
    @Override
    public void init (ComponentContext context, Parameters parameters) {
        if (log.isEnabledFor (Level.DEBUG))
            log.debug (parameters.toString());
    }

    @Override
    public void release () {
    }

    @Override
    public void setInputContainers (TraversableBuilder<ContainerChannel> inputContainers) {}

    /**
     * Keeps only the first channel left after custom channels are filtered out; further channels
     * are ignored and, with none, input stays unset.
     */
    @Override
    public void setInputData (TraversableBuilder<RecordChannel> inputData) {
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels (inputData);
        if (it.hasNext()) {
            this.input = it.next();
        }
    }

}
