package com.qualara.ta;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TADualClassifierInputDataModel;
import com.qualara.ta.common.TAProperties;

import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * RecordChannel to be used for Semantic Similarity: function getRecordIterator() return a new Record for each input document of the current chunk having at least two concepts  
 * This Record contains:
 * <ol>
 * <li> The RecordType
 * <li> The internal identifier of the input document
 * <li> The number of concepts describing the input document
 * <li> The list of the string of the concepts describing the input document (delimited by a tabulation)
 * <li> The lead concept type of each concept of the input document (delimited by a tabulation)
 * <li> The number of documents of each concept of the input document (delimited by a tabulation)
 * </ol>   
 */
public class ConceptsAndNbDocsListPerDocRecordChannel implements RecordChannel {

	/** logger */
	private static final Logger log = Logger.getLogger(ConceptsAndNbDocsListPerDocRecordChannel.class);
	
	protected static final int COOC_SEGMENT_SIZE = 2000;
	
	// member variable
	private ExtractionReaderLucene extractionReader = null;
	private int nbDocs;
	private int nbDocsPerChunck;
	private int nbChunks;
	private int currentChunk;
	private int iDocLimit;
	private int minNbDocs;
	
	// constructor
	public ConceptsAndNbDocsListPerDocRecordChannel(String repositoryRootDir, int nbChunks) {
		
		// instantiate the Concept Reader with the repository to be accessed
		extractionReader = new ExtractionReaderLucene();
		try {
			extractionReader.setStoragePath(repositoryRootDir);
			extractionReader.open();
			
			// get total number of documents and compute the number of docs per chunk
			nbDocs = extractionReader.getTermNbDoc();
			nbDocsPerChunck = nbDocs / nbChunks;
			this.nbChunks = nbChunks;
			
			// initialize the first chunk
			currentChunk = 0;
			
			minNbDocs = TAProperties.calculateMinNbDoc(nbDocs);

		} catch (StorageException e) {
			throw new RuntimeException(e);
		}
	
	}
	
	
	public void shiftChunk() {
		// move to the next chunk
		currentChunk++;
		
		// set the limit on the doc to parsed
		if ( currentChunk == nbChunks ) {
			iDocLimit = nbDocs; // last chunk may have more than expected docs
		} else {
			iDocLimit = currentChunk * nbDocsPerChunck;
		}
	}
	
	
	
	@Override
	public DataModel getDataModel() {
		return TADualClassifierInputDataModel.getDualDataModel();
	}

	
	public String getName() {
		return "ConceptsAndNbDocListPerDoc";
	}

	
	@Override
	public RecordIterator getRecordIterator() {
		return new RecordIterator() {

			int iDoc = 0;
			int nbconcepts = 0;
			String lconcepts = "";
			String ltypes = "";
			String lnbdocs = "";
			Iterator<TermInfo> itConcepts = null;
			private int nbRecords = 0;

			public float getProgress() {
				return 0;
			}

			@Override
			// this function is structured this way to avoid next() to return null records
			public boolean hasNext() {
				nbconcepts = 0;
				// compute the number of concepts to be used to generate a coocurrence
				while ( iDoc < iDocLimit && nbconcepts<2 ) {
					// parse concepts of doc iDoc
					try {
						// get list of concepts of the doc
						itConcepts = extractionReader.getLeadTermInfosByDocInOriginalOrder(iDoc);
						iDoc++;
					} catch (StorageException e) {
						throw new RuntimeException(e);
					}
					// compute the number of concepts to be used to generate a coocurrence
					nbconcepts = 0;
					lconcepts = "";
					ltypes = "";
					lnbdocs = "";
					
					while ( itConcepts.hasNext() ) {
						TermInfo concept = itConcepts.next() ;
						if (concept.getDocFreq() >= minNbDocs) {
							if (!lconcepts.isEmpty()) {
								lconcepts += "\t";
								ltypes += "\t";
								lnbdocs += "\t";
							}
							lconcepts += concept.getForm();
							String stype = concept.getType();
							if (stype==null||stype.isEmpty()) {
								stype = "NoType";
							}
							ltypes += stype;
							lnbdocs += Integer.toString(concept.getDocFreq());

							nbconcepts++;
						}
					}
						
				}
				
				if ( nbconcepts > 1 ) {	
					return true;
				}
				
				// all documents have been parsed => close the extraction reader
				if ( iDoc == nbDocs ) {
					try {
						extractionReader.close();
					} catch (StorageException e) {
						e.printStackTrace();
					}
				}
				
				if ( log.isEnabledFor(Level.INFO) ) {
					log.info("Total input record for Cooc Mapper for Chunk " + currentChunk + ": " + nbRecords );
				}
				
				return false;

			}

			@Override
			public Record next() {
				final String fdocid = Integer.toString(iDoc - 1); // hasNext moved past the doc
				final int fnbconcepts = nbconcepts;
				final String flconcepts = lconcepts;
				final String fltypes = ltypes;
				final String flnbdocs = lnbdocs;
				
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("Cooccurence input record for doc #" + fdocid + " (nbconcepts=" + nbconcepts + "): size = " + (lconcepts.length() + ltypes.length() + lnbdocs.length()) + " concepts=" + lconcepts );
				}
				
				// return a new record containing an ID for the doc, the number of concepts in the doc, and the list of concepts
				nbRecords++;
				return new Record() {
					@Override
					public DataVal getField(int pos) {
						if (pos == 0) return new StringVal("ConceptsAndNbDocsListPerDocRecord");
						if (pos == 1) return new StringVal(fdocid);
						if (pos == 2) return new IntVal(fnbconcepts);
						if (pos == 3) return new StringVal(flconcepts);
						if (pos == 4) return new StringVal(fltypes);	
						if (pos == 5) return new StringVal(flnbdocs);	
						return null;
					}
					@Override
					public int getNumFields() {
						return 6;
					}
				};
			}

		};

	}
 

}
