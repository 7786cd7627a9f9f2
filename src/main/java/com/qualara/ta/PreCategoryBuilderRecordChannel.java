/*
 * Supplies category-builder candidate terms to the pull framework as five-field records. The
 * constructor opens readers over the repository root: with patterns on, a "tl_tl_link" reader
 * whose most generic terms become SLOT_TERM records; otherwise a "link" reader walked one link
 * type at a time. The iterator's hasNext does all filtering, moves on to the next link type and
 * closes the readers once nothing is left. In link mode, next only reads the link that hasNext
 * stored, so hasNext must return true before each call to next.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildTools;
import com.ibm.spss.textanalytics.catbuilder.mr.UserDescriptorManager;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TACategoryBuilderDataModel;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PreCategoryBuilderRecordChannel implements RecordChannel
{
  private CategoryBuilderAPI.CategoryParams params;
  private EnumSet<LinkType> linkTypes;
  private LinkReaderLucene termLinkReader = null;
  private Iterator<LinkType> linkTypeIter = null;
  private Iterator<LinkInfo> linkIter = null;
  private LinkReaderLucene tlLinkReader;
  Iterator<String> mostGenericIter = null;
  private ExtractionReaderLucene extractionReader;
  CategoryBuildContext context;
  private UserDescriptorManager userDescriptorManager = null;

  // Source terms already handled, so each one is emitted at most once
  private Set<String> sourceTermsSeen = new HashSet<String>();

  /**
   * Storage and category-builder exceptions are rethrown unchecked, so a failed open ends
   * construction. The user descriptor manager is initialised only when the params ask to start
   * from unused terms.
   */
  public PreCategoryBuilderRecordChannel(String repositoryRootDir, CategoryBuilderAPI.CategoryParams params)
  {
    try
    {
      this.params = params;
      linkTypes = CategoryBuildTools.createLinkTypes(params);
      linkTypeIter = linkTypes.iterator();

      context = new CategoryBuildContext(repositoryRootDir);
      context.setParams(params);
      userDescriptorManager = new UserDescriptorManager(repositoryRootDir, params);
      if (params.startFromUnused())
        userDescriptorManager.init();

      extractionReader = new ExtractionReaderLucene();
      extractionReader.setStoragePath(repositoryRootDir);
      extractionReader.open();

      if (params.usePatterns())
      {
        tlLinkReader = new LinkReaderLucene(repositoryRootDir, "tl_tl_link");
        tlLinkReader.open();
        mostGenericIter = tlLinkReader.getMostGenericTerms();
      }
      else
      {
        termLinkReader = new LinkReaderLucene(repositoryRootDir, "link");
        termLinkReader.open();
        Set<String> allowedTypeNames = null;
        // Consumes the first link type from the shared iterator; hasNext later takes the rest in
        // order. If createLinkTypes yields an empty set, Iterator.next throws
        // NoSuchElementException here.
        linkIter = termLinkReader.getLinks(linkTypeIter.next(), allowedTypeNames, -1);
      }
    }
    catch (StorageException e)
    {
      throw new RuntimeException(e);
    }
    catch (CategoryBuilderException e)
    {
      throw new RuntimeException(e);
    }

  }

  public DataModel getDataModel()
  {
    return TACategoryBuilderDataModel.getDataModel();
  }

  public String getName()
  {
    return "CategoryBuilderRecordChannel";
  }

  public RecordIterator getRecordIterator()
  {
    return new RecordIterator()
    {
      private LinkInfo currentLinkInfo;
      private boolean hasPending = false;

      // In pattern mode the tl_tl_link reader is closed as soon as the most-generic iterator runs
      // dry.
      public boolean hasNext()
      {
        try
        {
          if (params.usePatterns())
          {
            if (mostGenericIter.hasNext())
            {
              return true;
            }
            else
            {
              tlLinkReader.close();
              return false;
            }
          }
          else
          {
            // A link found by an earlier call but not yet taken by next is reported again without
            // reading further, so repeated hasNext calls do not skip links.
            if (hasPending)
              return true;
            while (linkIter.hasNext())
            {
              currentLinkInfo = linkIter.next();
              String term = currentLinkInfo.getSourceTerm();
              String trgTerm = currentLinkInfo.getTargetTerm();
              String srcType = currentLinkInfo.getSourceType();
              String trgType = currentLinkInfo.getTargetType();

              if (!sourceTermsSeen.contains(term))
              {
                boolean isTopTerm = termLinkReader.isTop(term, linkTypes);
                // A term that is not top-level is marked seen, so later links with the same source
                // term are dropped without another isTop lookup.
                if (!isTopTerm)
                {
                  sourceTermsSeen.add(term);
                  continue;
                }
                // A side passes if its type is allowed or the lead term has zero occurrences in
                // the extraction. A failing link does not mark its source term seen, so a later
                // link from the same term is tested again.
                boolean srcTermOk = params.isAllowedTypeName(srcType)
                                    || extractionReader.getLeadTermNbOcc(term) == 0;
                if (!srcTermOk)
                  continue;

                boolean trgTermOk = params.isAllowedTypeName(trgType)
                                    || extractionReader.getLeadTermNbOcc(trgTerm) == 0;
                if (!trgTermOk)
                  continue;

                // User descriptors are skipped unless shared descriptors are allowed; the check
                // goes through the context's manager. An accepted term is marked seen, so it is
                // emitted once across all link types.
                if (params.isAllowSharedDescriptors() 
                    || !context.getUserDescriptorManager().isUserDescriptor(term))
                {
                  sourceTermsSeen.add(term);
                  hasPending = true;
                  return true;
                }
              }
            }

            // Current link type exhausted: continue with the next one
            if (linkTypeIter.hasNext())
            {
              Set<String> allowedTypeNames = null;
              linkIter = termLinkReader.getLinks(linkTypeIter.next(), allowedTypeNames, -1);
              // Recurses with the next link type's links; each exhausted type adds one stack
              // frame.
              return hasNext();
            }
            else
            {
              // With every link type used up, both readers are closed before reporting the end.
              termLinkReader.close();
              extractionReader.close();
              return false;
            }
          }
        }
        catch (StorageException e)
        {
          throw new RuntimeException(e);
        }
      }

      public Record next()
      {
        String term,type;
        if (params.usePatterns())
        {
          String slotTerm = mostGenericIter.next();
          term  = slotTerm;
          type = "SLOT_TERM";
        }
        else
        {
          // Clearing the flag lets the next hasNext call read past the link just returned.
          hasPending = false;
          term = currentLinkInfo.getSourceTerm();
          type = currentLinkInfo.getSourceType();
        }
        
        final String fterm = term;
        final String ftype = type;
        
        // Fields 0 and 4 hold "?", 1 the term, 2 its type (SLOT_TERM in pattern mode) and 3 the
        // integer 0. Any other position returns null.
        Record rec = new Record()
        {
          public int getNumFields()
          {
            return 5;
          }

          public DataVal getField(int pos)
          {
            if (pos == 0)
              return new StringVal("?");
            else if (pos == 1)
              return new StringVal(fterm);
            else if (pos == 2)
              return new StringVal(ftype);
            else if (pos == 3)
              return new IntVal(0);
            else if (pos == 4)
              return new StringVal("?");
            return null;
          }
        };
        return rec;
      }

      // Progress is not tracked and stays at 0.
      public float getProgress()
      {
        return 0;
      }
    };
  }
}
