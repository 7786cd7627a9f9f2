/*
 * Turns runs of mined text-link records that share a slot key into link records between text
 * links. The record iterator reads consecutive input records with the same key and builds one
 * TermGraph from their slot paths and term patterns. It then groups slot-equivalent text links
 * under their most frequent member. Finally it emits specific links between lead text links,
 * HAS_EQU links to their followers, and links from each slot term to the patterns it fills. One
 * record of lookahead is held between calls, produced records are buffered in a queue that next
 * drains, and setInputData must run before an iterator is created.
 */
package com.qualara.ta.components.tllink;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLink;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLinks;
import com.ibm.spss.textanalytics.utils.StringUtil;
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

@SuppressWarnings("serial")
public class ComputeTLLinkReducerRecords implements AnalyticComponent, RecordProducer {

  /**
   * Matches the literal separator "_+_" between slot fields; for example "bank_+_<ORG>_+_loan"
   * splits into bank, <ORG> and loan.
   */
  protected static final String KEY_FIELD_SEP_REGEX = "_\\+_";
  
  /**
   * Output record with five string fields, read by position in the same order as the data model:
   * parent, parentType, linkType, immediateChild, immediateChildType.
   */
  public class TLLinkReducerRecord implements Record {

    private String parent;
    private String parentType;
    private String linkType;
    private String immediateChild;
    private String immediateChildType;

    /**
     * Copies the form and type form of both text links; used for links between two text links.
     */
    public TLLinkReducerRecord(TextLink parent, LinkType linkType,TextLink immediateChild) {
      this.parent = parent.getForm();
      this.parentType = parent.getType().getForm();
      this.linkType = linkType.toString();
      this.immediateChild = immediateChild.getForm();
      this.immediateChildType = immediateChild.getType().getForm();
    }

    /**
     * Used for slot-term records, where the parent is a single slot term and the child is a whole
     * term pattern.
     */
    public TLLinkReducerRecord(String slotTerm, String slotType, String slotTermToTlLinkName, String termPattern, String typePattern) {
      this.parent = slotTerm;
      this.parentType = slotType;
      this.linkType = slotTermToTlLinkName;
      this.immediateChild = termPattern;
      this.immediateChildType = typePattern;
    }

    /**
     * Positions 0 to 4 map to the five fields; any other position returns null.
     */
    public DataVal getField(int pos) {
      if (pos==0) return new StringVal(parent);
      if (pos==1) return new StringVal(parentType);
      if (pos==2) return new StringVal(linkType);
      if (pos==3) return new StringVal(immediateChild);
      if (pos==4) return new StringVal(immediateChildType);
      return null;
    }

    public int getNumFields() {
      return 5;
    }
  }
  
  /**
   * Orders text links by their distance from the given slot tops, nearest first, so that in link a
   * possible parent comes before the links further down.
   */
  static class AscendingTLDistanceComparator implements Comparator<TextLink> {
    List<LeadTerm> tops;
    
    AscendingTLDistanceComparator(List<LeadTerm> tops){
      this.tops = tops;
    }
    @Override
    public int compare(TextLink o1, TextLink o2) {
      return o1.getDistanceFromTop(tops) - o2.getDistanceFromTop(tops);  
    }
  }

  /**
   * Link types that hasGeneric may follow when looking for generic ancestors of a text link.
   */
  static final EnumSet<LinkType> genericNodeLinkTypes = EnumSet.of(LinkType.HAS_GEN, LinkType.HAS_GEN_SEM);

  /**
   * Limit on the number of parts a key or pattern is split into; with six, any seventh slot stays
   * joined to the sixth, separator included.
   */
  static final int MAX_SLOTS = 6;
  /**
   * Link name written on records that tie a slot term to a pattern containing it.
   */
  static final String SLOT_TERM_TO_TL_LINK_NAME = "HAS_SPE";

  private static final Logger log = Logger.getLogger(ComputeTLLinkReducerRecords.class);

  /**
   * Set by setInputData; each record iterator reads from it when it is created.
   */
  private RecordChannel input;

  @Override
  public void cancel() {
  }

  @SuppressWarnings("unchecked")
  @Override
  public Traversable<? extends RecordChannel> getRecordChannels() {
    // Yields exactly one channel, because next stays true only until the first call to next.
    return new Traversable<RecordChannel>() {
      boolean next = true;
      @Override
      public boolean hasNext() {
        return next;
      }

      @Override
      public RecordChannel next() {
        next = false;
        return new RecordChannel() {

          public String getName() {
            return "TLLinkReducerRecords";
          }

          public RecordIterator getRecordIterator() {
            return new RecordIterator() {
              // Input iterator and a one-record lookahead; when a group ends, queue holds the
              // first record of the next group so it is not lost between calls.
              RecordIterator it = input.getRecordIterator();
              Queue<Record> queue = new LinkedList<Record>();

              // Buffer of produced records; produceRecords appends to it and returns it, and next
              // drains it.
              Queue<TLLinkReducerRecord> outputRecords =  new LinkedList<TLLinkReducerRecord>();  


              @Override
              public boolean hasNext() {

                if(!outputRecords.isEmpty()){
                  return true;
                }

                // Keeps reading groups until one yields records, since a group can yield none, for
                // example when every key slot is a type flag and the group holds a single text
                // link.
                do{
                  // Stops only when there is neither a pending lookahead record nor further input.
                  if(queue.isEmpty() && !it.hasNext()){
                    return false;
                  }

                  outputRecords = produceRecords(); //fill the queue  

                } while(outputRecords.isEmpty());


                return true;
              }

              @Override
              public Record next() {
                // Returns null when the buffer is empty, so callers must call hasNext first.
                return outputRecords.poll();
              }

              // Reads one run of consecutive records with the same key, so input must arrive
              // grouped by key; records for one key split across runs give separate graphs.
              private Queue<TLLinkReducerRecord> produceRecords(){
                TermGraph graph = new TermGraph();

                String[] topTerms =null;
                String[] types = null;
                List<LeadTerm> topTermLeads = new ArrayList<LeadTerm>();

                // Takes the lookahead record saved by the previous call, if there is one.
                Record currentRecord = queue.isEmpty()?  (Record)it.next() : queue.poll();

                String keyField =  ((StringVal) currentRecord.getField(0)).getVal();
                String typePatternField = ((StringVal) currentRecord.getField(1)).getVal();
                String termPatternField = ((StringVal) currentRecord.getField(2)).getVal();
                long gNbOcc = ((IntVal) currentRecord.getField(3)).getVal();
                // Field 4 holds one bracketed path per slot, separated by tabs, in the same order
                // as the key's slots.
                String[] listPathsField = ((StringVal) currentRecord.getField(4)).getVal().split("\t");

                // The key gives each slot's top term and the type pattern gives each slot's type;
                // both are parsed once, from the group's first record.
                topTerms = parseKey(keyField, ComputeTLLinkReducerRecords.MAX_SLOTS);
                types = parseKey(typePatternField, ComputeTLLinkReducerRecords.MAX_SLOTS);

                //create an linked array of slot leads, where the lead for each slot is its top term lead
                for(int k =0; k< topTerms.length; k++){
                  // A slot filled by a type flag such as <ORG> gets a null lead, which keeps list
                  // indexes aligned with slot positions.
                  if(isTypeFlag(topTerms[k])){
                    topTermLeads.add(null);
                    continue;
                  }

                  topTermLeads.add(graph.getOrCreate(topTerms[k], types[k]));
                }

                //while keyField matches, add to the TL list
                String previousKeyField = keyField;
                // previousKeyField stays fixed, so the loop runs for every following record whose
                // key matches the group's first.
                while(keyField.equals(previousKeyField)){
                  //retrieve the term pattern and type pattern
                  String[] terms = parseKey(termPatternField, ComputeTLLinkReducerRecords.MAX_SLOTS);

                  // Checked only when assertions are enabled: key, type pattern and term pattern
                  // must have the same slot count.
                  assert(topTerms.length == types.length);
                  assert(terms.length == types.length);

                  //Add specific link paths from slot terms to the TL
                  for(int i=0; i < topTermLeads.size(); i++){
                    LeadTerm topTerm = topTermLeads.get(i);

                    //note it is possible for a slot to be null if the slot filler is a type flag (i.e., <ORG>, <PERSON>, etc...)
                    if( topTerm == null) continue;

                    // Paths are indexed by slot position; a blank entry parses to a null path and
                    // adds nothing to the graph.
                    String pathString = listPathsField[i];

                    String[] path = parseLinkPath(pathString);

                    addLinkPathToGraph(graph, topTerm, path);
                  }

                  //Create TL
                  TextLink tl = graph.createTL(Arrays.asList(terms), Arrays.asList(types));
                  // The record's occurrence count is stored on its text link;
                  // createSlotEquivalents later uses it to pick group leads.
                  tl.setgNbOcc(gNbOcc);

                  //Get next record and keyField, typePattern and termPattern
                  keyField = "";
                  if(it.hasNext()){
                    currentRecord = (Record) it.next();
                    keyField =  ((StringVal) currentRecord.getField(0)).getVal();
                    typePatternField = ((StringVal) currentRecord.getField(1)).getVal();
                    termPatternField = ((StringVal) currentRecord.getField(2)).getVal();
                    gNbOcc = ((IntVal) currentRecord.getField(3)).getVal();
                    listPathsField = ((StringVal) currentRecord.getField(4)).getVal().split("\t");
                  }
                }

                //the current record has a new keyField..
                if(!keyField.isEmpty()){
                  // The record that broke the loop starts the next group, so it is held as
                  // lookahead.
                  queue.add(currentRecord);
                }

                // Positions of slots with real leads; equivalence grouping and slot-term records
                // use only these.
                int[] slots = leadList2slotList(topTermLeads);
                // Equivalence groups must exist before link runs, because link reads lead text
                // links and their followers.
                createSlotEquivalents(graph, slots);
                // generate link pattern records
                outputRecords.addAll(link(graph, topTermLeads));

                // generate slot term to TL link pattern records
                //for each TL with a pattern, for each slot in the pattern
                Iterator<TextLink> tlIter = graph.getTextLinks().iterator();
                // Each lead text link yields one record per real slot; for a lead whose form
                // splits on '+' into bank and loan, with slots [0, 1], two HAS_SPE records are
                // added, from bank and from loan to the pattern.
                while(tlIter.hasNext()){
                  TextLink tl =  tlIter.next();
                  // Followers are skipped here; they are reported only through HAS_EQU records.
                  if(!tl.isLead()){
                    continue;
                  }

                  String termPattern = tl.getForm();
                  String typePattern = tl.getType().getForm();

                  // The '+'-separated parts of the form are the slot terms, indexed like the
                  // slots.
                  List<String> terms = StringUtil.splitWithEscape(termPattern, '+');

                  for(int slot : slots){

                    String slotTerm = terms.get(slot);
                    String slotType = types[slot];

                    //dont link if the slot term equals the entire pattern
                    if(slotTerm.equals(termPattern)){
                      continue;
                    }

                    //output a record
                    TLLinkReducerRecord slotTerm2TLRecord = new TLLinkReducerRecord(slotTerm, slotType, ComputeTLLinkReducerRecords.SLOT_TERM_TO_TL_LINK_NAME, termPattern, typePattern);

                    outputRecords.add(slotTerm2TLRecord);
                  }
                }

                return outputRecords;
              }
              
              // A term wrapped in angle brackets, such as <PERSON>, counts as a type flag rather
              // than a real term.
              private boolean isTypeFlag(String type){
                return type.startsWith("<") && type.endsWith(">");
              }

              // Splits on "_+_" into at most maxFields parts; for "a_+_b" with a limit of 6 it
              // gives [a, b].
              private String[] parseKey(String key, int maxFields){
                return key.split(ComputeTLLinkReducerRecords.KEY_FIELD_SEP_REGEX,maxFields);
              }

              // Drops the first and last characters (the brackets) and splits on commas with
              // optional spaces; "[]" gives an empty array and null gives null.
              private String[] parsePath(String pathString){
                if(pathString ==null ) return null;

                String pathWithoutSquareBrackets = pathString.substring(1, pathString.length()-1);
                if(pathWithoutSquareBrackets.isEmpty()) return new String[0];

                return pathWithoutSquareBrackets.split(",\\s*");
              }

              // Works like parsePath, but also returns null for an empty or single-space string,
              // which marks a slot with no path; "[credit-G->, loan-S->]" gives credit-G-> and
              // loan-S->.
              private String[] parseLinkPath(String pathString){
                if(pathString ==null || pathString.isEmpty() || pathString.equals(" ") ) return null;

                String pathWithoutSquareBrackets = pathString.substring(1, pathString.length()-1);
                if(pathWithoutSquareBrackets.isEmpty()) return new String[0];

                return pathWithoutSquareBrackets.split(",\\s*");
              }

              // Chains the path under top from its last element to its first, giving each term the
              // top's type; empty entries are skipped and the chain continues from the last term
              // added.
              private void addPathToGraph(TermGraph graph, LeadTerm top, String[] path){
                if(path !=null){

                  LeadTerm parentTerm = top;
                  for(int k = path.length -1; k>=0; k--){

                    String pathTermString = path[k];
                    if(pathTermString.isEmpty()){
                      continue;
                    }

                    LeadTerm pathTerm = graph.getOrCreate(pathTermString);
                    pathTerm.setType(top.getType());

                    graph.addSpecific(parentTerm, pathTerm);
                    parentTerm = pathTerm;
                  }
                }
              }

              // Walks the path backwards, so the last entry hangs directly under top and the first
              // ends the chain: for [a-G->, b-S->], top links to b and b links to a.
              private void addLinkPathToGraph(TermGraph graph, LeadTerm top, String[] path){
                if(path !=null){

                  LeadTerm parentTerm = top;
                  for(int k = path.length -1; k>=0; k--){

                    String pathTermString = path[k];

                    //skip empty path entries
                    if(pathTermString.isEmpty()){
                      continue;
                    }

                    //remove the flag
                    int startOfFlag = pathTermString.length() - TLLinksConstants.flagLength;
                    String flag = pathTermString.substring(startOfFlag);
                    String term = pathTermString.substring(0,startOfFlag);

                    assert(flag.equals("-G->") || flag.equals("-S->"));

                    // The "-S->" flag marks a semantic specific link; any other flag gives a plain
                    // HAS_SPE link.
                    LinkType linkType = LinkType.HAS_SPE;
                    if(flag.equals("-S->")){
                      linkType = LinkType.HAS_SPE_SEM;
                    }

                    LeadTerm pathTerm = graph.getOrCreate(term);
                    // Path terms take the slot top's type, replacing any type set when the term
                    // was first created.
                    pathTerm.setType(top.getType());

                    graph.addSpecific(parentTerm, linkType, pathTerm);
                    parentTerm = pathTerm;
                  }
                }
              }

              // Returns the positions of non-null leads in order, counting them first to size the
              // array; [lead, null, lead] gives [0, 2].
              private int[] leadList2slotList(List<LeadTerm> topTermLeads){
                //count the number of non-null slots (slots that have leads)

                int nonNullSlots = 0;
                for (int i=0; i < topTermLeads.size(); i++){
                  LeadTerm lead = topTermLeads.get(i);
                  if( lead !=null){
                    nonNullSlots++;
                  }
                }

                int[] slotsArray = new int[nonNullSlots];
                int j=0;
                for (int i=0; i < topTermLeads.size(); i++){
                  LeadTerm lead = topTermLeads.get(i);
                  if( lead !=null){
                    slotsArray[j++] = i;
                  }
                }

                return slotsArray;
              }

              /**
               * Groups the text links that are equivalent on the given slots and
               * makes the most frequent one of each group the lead of the others.
               */
              public void createSlotEquivalents(TermGraph graph, int[] slots) {

                // The slot index is built before getSlotEquivalents is queried below.
                graph.getTextLinks().buildSlotIndex(slots);

                /*
                 * For all TLs
                 *   Get slot equivalents
                 *   Order the equivalents by decreasing occurrence count and link them to the first
                 */
                Set<TextLink> seen  = new HashSet<TextLink>();
                Iterator<TextLink> tlIter = graph.getTextLinks().iterator();
                while(tlIter.hasNext()){
                  TextLink tl =  tlIter.next();

                  //slot equivalents encoutered so far have already been seen and dealt with
                  if(!seen.add(tl)) continue;

                  // get(0) below expects this set to be non-empty.
                  Set<TextLink> equivalents = graph.getTextLinks().getSlotEquivalents(tl, slots);

                  List<TextLink> equivalents_sorted_by_nbOcc = new ArrayList<TextLink>(equivalents); 
                  // Sorts by descending gNbOcc: counts 12, 30 and 5 become 30, 12, 5, so the link
                  // with 30 becomes the lead.
                  Collections.sort(equivalents_sorted_by_nbOcc, new Comparator<TextLink>(){
                    public int compare(TextLink object1, TextLink object2){
                      return (int) (object2.getgNbOcc() - object1.getgNbOcc());
                    }
                  });

                  //the most frequent text link becomes the lead, the others follow it
                  TextLink lead = equivalents_sorted_by_nbOcc.get(0);
                  seen.add(lead);  //also only one lead 
                  // Every other member becomes a follower of the lead and is marked seen, so it
                  // never starts a group of its own.
                  for(int k=1; k<equivalents_sorted_by_nbOcc.size(); k++){
                    TextLink follow = equivalents_sorted_by_nbOcc.get(k);
                    seen.add(follow);
                    lead.addFollowTextLink(follow);
                  }
                }
              }


              /**
               * Identify and link all generic links (immediate generic links with
               * immediate generic
               * links first to avoid redundant links)
               * 
               */
              private Queue<TLLinkReducerRecord> link(TermGraph graph, List<LeadTerm> tops){
                // Local buffer, separate from the iterator's outputRecords; produceRecords appends
                // its contents there.
                Queue<TLLinkReducerRecord> outputRecords =  new LinkedList<TLLinkReducerRecord>();

                // need the fully populated graph of all mined text links and term 
                // relationships first
                TextLinks textLinks = graph.getTextLinks();

                AscendingTLDistanceComparator comp = new AscendingTLDistanceComparator(tops);

                // Only lead text links take part; followers appear only in the later HAS_EQU
                // records.
                List<TextLink> tlsSortedByDistance = textLinks.getLeadTextLinksAsList();

                Collections.sort(tlsSortedByDistance, comp);

                // flags[i] is true where slot i has a real top term.
                Boolean[] flags = tops2Flags(tops);

                // Note that grandParent -> parent -> child therefore could have child or its transitive children being entered into grandchildren
                for(int i = 0; i <  tlsSortedByDistance.size(); i++){
                  // After sorting, every candidate at j > i is at least as far from the tops as
                  // the parent at i.
                  TextLink parentLink = tlsSortedByDistance.get(i);

                  Set<TextLink> immediateChildren = new HashSet<TextLink>();

                  for(int j = i+1; j <  tlsSortedByDistance.size(); j++){
                    TextLink candidateChildLink = tlsSortedByDistance.get(j);

                    // here's the meat of things. Is the candidate one of the
                    // set of links that are generically coded
                    // from the parent, and, if so, is it an immediate one?
                    EnumSet<LinkType> seenTypes = EnumSet.noneOf(LinkType.class);
                    // hasGeneric fills seenTypes with the link types met between the candidate and
                    // the parent.
                    if(candidateChildLink.hasGeneric(parentLink, flags, ComputeTLLinkReducerRecords.genericNodeLinkTypes, seenTypes)){

                      //check no already found child subsumes the candidate
                      boolean isImmediateChild = true;
                      // Candidates arrive in distance order, so a child found earlier can cover a
                      // later one; a covered candidate is a grandchild, not an immediate child.
                      for(TextLink immediateChild : immediateChildren){
                        EnumSet<LinkType> seenTypes2 = EnumSet.noneOf(LinkType.class);
                        if(candidateChildLink.hasGeneric(immediateChild, flags, ComputeTLLinkReducerRecords.genericNodeLinkTypes,seenTypes2)){
                          isImmediateChild= false;
                          break;
                        }
                      }

                      if(isImmediateChild){

                        //there should be no textLink in the seenType map of the candidate already
                        assert(candidateChildLink.getLinksSeen() == null || candidateChildLink.getLinksSeen().isEmpty());

                        // Stores the link types seen, so the output step can choose the record's
                        // link type.
                        candidateChildLink.setLinksSeen(seenTypes);
                        immediateChildren.add(candidateChildLink);
                      }
                    }

                  }

                  //add each immediate child to the output
                  if(!immediateChildren.isEmpty()){
                    for(TextLink immediateChild : immediateChildren) {

                      EnumSet<LinkType> linkTypesSeen = immediateChild.getLinksSeen();

                      // add link
                      LinkType linkType = LinkType.HAS_SPE;
                      if(linkTypesSeen.contains(LinkType.HAS_SPE)){
                        if(linkTypesSeen.contains(LinkType.HAS_SPE_SEM)){
                          linkType = LinkType.HAS_SPE_AND_SEM;
                        }
                      }else{
                        linkType = LinkType.HAS_SPE_SEM;
                      }

                      TLLinkReducerRecord hasSpeRecord = new TLLinkReducerRecord(parentLink, linkType, immediateChild);

                      System.out.println(hasSpeRecord);
                      outputRecords.add(hasSpeRecord);
                    }
                  }
                }


                // Now that all the generic branch structure of the Direct Tree Graph
                // has been made, mark the equivalent links at the point of output. Do not add equivalent links to the graph itself, otherwise they will be 
                // treated as genuine branch children!
                Iterator<TextLink> tlIter = textLinks.iterator();
                // Followers are added only to group leads in createSlotEquivalents, so each group
                // yields one HAS_EQU record per follower.
                while(tlIter.hasNext()){
                  TextLink tl =  tlIter.next();

                  for(TextLink equiv : tl.getFollowTextLinks()){
                    TLLinkReducerRecord hasEquRecord = new TLLinkReducerRecord(tl, LinkType.HAS_EQU, equiv);
                    outputRecords.add(hasEquRecord);
                  }
                }


                return outputRecords;
              }

              /**
               * 
               * @param tops
               * @return flag array representing whether or not the corresponding leads 
               *         are actual terms, rather than flags
               */
              Boolean[] tops2Flags(List<LeadTerm> tops){
                // One boxed flag per slot, in slot order, passed to hasGeneric.
                Boolean[] flags = new Boolean[tops.size()];
                for(int i=0; i<tops.size(); i++){
                  LeadTerm top = tops.get(i);
                  flags[i] = top != null;
                }
                return flags;
              }



              // Progress reflects only the position of the input iterator.
              public float getProgress() {
                return it.getProgress();
              }
              
            };
          }

          public DataModel getDataModel() {
            // Five string fields, in the same order that TLLinkReducerRecord.getField returns
            // them.
            return new DataModel() {
              {
                fields = new Fields() {
                  {
                      addField(new Field() {
                        {
                          name = "parent";
                          storage = Storage.STRING;
                          measure = Measure.DISCRETE;
                        }
                      });
                      
                      addField(new Field() {
                        {
                          name = "parentType";
                          storage = Storage.STRING;
                          measure = Measure.DISCRETE;
                        }
                      });
                      
                      addField(new Field() {
                        {
                          name = "linkType";
                          storage = Storage.STRING;
                          measure = Measure.DISCRETE;
                        }
                      });
                      
                      addField(new Field() {
                        {
                          name = "immediateChild";
                          storage = Storage.STRING;
                          measure = Measure.DISCRETE;
                        }
                      });
                      
                      addField(new Field() {
                        {
                          name = "immediateChildType";
                          storage = Storage.STRING;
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

  @SuppressWarnings("serial")
  @Override
  public ComponentDescriptor getDescriptor() {
    // Static component metadata; getSupportedParameters returns null, so no parameter set is
    // declared.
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
        return "computeTLLinkReducerRecords";
      }

      @Override
      public String getModuleId() {
        return "tadirector";
      }
    };
  }

  @Override
  public void init(ComponentContext context, Parameters parameters) {
    // Parameters are only logged at debug level; nothing is configured from them.
    if(log.isEnabledFor(Level.DEBUG)){
      log.debug(parameters.toString());
    }
  }

  @Override
  public void release() {
  }

  /**
   * Input containers are ignored.
   */
  @Override
  public void setInputContainers(
      TraversableBuilder<ContainerChannel> inputContainers) {
  }

  @Override
  public void setInputData(TraversableBuilder<RecordChannel> inputData) {

    // Custom record channels are filtered out and only the first remaining channel is used; if
    // none remains, input keeps its previous value.
    Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);

    if (it.hasNext())
      input = it.next();
  }

}
