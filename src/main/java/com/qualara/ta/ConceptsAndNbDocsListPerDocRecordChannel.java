/*
 * Reads a Lucene-backed extraction repository and emits one record per document, listing its kept
 * concepts, their types and their document frequencies as parallel tab-separated strings. The
 * documents are split into nbChunks consecutive index ranges. shiftChunk must be called before
 * iterating: iDocLimit starts at zero, so until then hasNext returns false. Each iterator shares
 * the cursor icurrentDoc with the channel, so a new iterator continues where the previous chunk
 * stopped. hasNext loads and filters the next usable document into buffers, and next wraps copies
 * of those buffers in a record.
 */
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MapReduce input source channel for data sets
 */
public class ConceptsAndNbDocsListPerDocRecordChannel implements RecordChannel {
	static private final Logger log = LogManager
			.getLogger(ConceptsAndNbDocsListPerDocRecordChannel.class);

	private ExtractionReaderLucene extractionReader = null;

	protected static final int COOC_SEGMENT_SIZE = 2000;

	private int nbDocs;
	private int nbDocsPerChunck;
	private int nbChunks;
	private int currentChunk;

	/**
	 * Exclusive upper bound on document indexes for the current chunk.
	 */
	private int iDocLimit;

	/**
	 * Next document index to read. It is never reset, so the chunks cover the documents
	 * contiguously.
	 */
	private int icurrentDoc;

	/**
	 * Minimum document frequency a concept needs in order to be listed.
	 */
	private int minNbDocs;

	public ConceptsAndNbDocsListPerDocRecordChannel(String repositoryRootDir,
			int nbChunks) {

		this.extractionReader = new ExtractionReaderLucene();

		try {
			this.extractionReader.setStoragePath(repositoryRootDir);
			this.extractionReader.open();

			this.nbDocs = this.extractionReader.getTermNbDoc();
			// Integer division puts the remainder in the last chunk. For example, 10 documents in
			// 3 chunks gives 3 per chunk and limits of 3, 6 and 10. A zero nbChunks throws
			// ArithmeticException, which the StorageException handler does not catch.
			this.nbDocsPerChunck = this.nbDocs / nbChunks;
			this.nbChunks = nbChunks;
			this.currentChunk = 0;
			this.icurrentDoc = 0;
			this.minNbDocs = TAProperties.calculateMinNbDoc(this.nbDocs);

		} catch (StorageException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Raises the limit to the end of the next chunk. The chunk whose number equals nbChunks is
	 * capped at nbDocs instead.
	 */
	public void shiftChunk() {
		this.currentChunk++;
		if (currentChunk == nbChunks)
			iDocLimit = nbDocs;
		else
			iDocLimit = currentChunk * nbDocsPerChunck;
	}

	/**
	 * Get the DataModel for dual classifier input records
	 * 
	 */
	public DataModel getDataModel() {
		return TADualClassifierInputDataModel.getDualDataModel();
	}

	public String getName() {
		return "ConceptsAndNbDocListPerDoc";
	}

	/**
	 * record iterator over the concepts of each document of the current chunk
	 * 
	 */
	public RecordIterator getRecordIterator() {

		return new RecordIterator() {
			private int nbRecords = 0;
			int nbconcepts = 0;

			String lconcepts = "";
			String ltypes = "";
			String lnbdocs = "";

			private Iterator<TermInfo> itConcepts = null;

			public boolean hasNext() {

				// move to the next document of the chunk with at least two concepts
				nbconcepts = 0;
				// Skips documents with fewer than two kept concepts. Those documents are consumed
				// and never returned.
				while (icurrentDoc < iDocLimit
						&& nbconcepts < 2)
					try {

						itConcepts = extractionReader
								.getLeadTermInfoSetByDoc(icurrentDoc, minNbDocs)
								.iterator();
						// The cursor advances past the loaded document, which is why next reports
						// icurrentDoc - 1.
						icurrentDoc++;
						nbconcepts = 0;
						lconcepts = "";
						ltypes = "";
						lnbdocs = "";

						while (itConcepts.hasNext()) {
							TermInfo concept = itConcepts.next();

							// The frequency is checked again here, even though minNbDocs is also
							// passed to the reader.
							if (concept.getDocFreq() >= minNbDocs) {

								// A separator goes before every entry except the first, so the
								// three lists stay aligned by position.
								if (!lconcepts.isEmpty()) {
									lconcepts += "\t";
									ltypes += "\t";
									lnbdocs += "\t";
								}
								lconcepts += concept.getForm();

								String stype = concept.getType();

								if ((stype == null) || (stype.isEmpty()))
									stype = "NoType";

								ltypes += stype;
								lnbdocs += Integer.toString(concept
										.getDocFreq());

								nbconcepts++;
							}

						}

					} catch (StorageException e) {
						throw new RuntimeException(e);
					}

				// This is only true when the loop stopped on a document with at least two kept
				// concepts.
				if (nbconcepts > 1)
					return true;

				// The reader is closed only once every document is consumed. Earlier chunks leave
				// it open for the next iterator.
				if (icurrentDoc == nbDocs) {
					try {
						extractionReader.close();
					} catch (StorageException e) {
						e.printStackTrace();
					}
				}

				if (log.isEnabled(Level.INFO))
					log.info("Total input record for Cooc Mapper for Chunk "
							+ currentChunk + ": " + nbRecords);

				return false;
			}

			/**
			 * create a record with the concepts of the current doc
			 */
			public Record next() {

				// Snapshots the buffers, so the record keeps its values after a later hasNext
				// overwrites them.
				final String fdocid = Integer.toString(icurrentDoc - 1); // hasNext moved past the doc
				final int fnbconcepts = nbconcepts;
				final String flconcepts = lconcepts;
				final String fltypes = ltypes;
				final String flnbdocs = lnbdocs;

				if (log.isEnabled(Level.DEBUG))
					log.debug("Cooccurence input record for doc #"
							+ fdocid + " (nbconcepts=" + nbconcepts
							+ "): size = " + lconcepts.length()
							+ ltypes.length() + lnbdocs.length() + " concepts="
							+ lconcepts);

				nbRecords++;
				return new Record() {
					// Field order is record tag, document id, concept count, concepts, types,
					// frequencies. Any other position yields null.
					public DataVal getField(int pos) {
						if (pos == 0)
							return new StringVal(
									"ConceptsAndNbDocsListPerDocRecord");

						if (pos == 1)
							return new StringVal(fdocid);

						if (pos == 2)
							return new IntVal(fnbconcepts);

						if (pos == 3)
							return new StringVal(flconcepts);

						if (pos == 4)
							return new StringVal(fltypes);

						if (pos == 5)
							return new StringVal(flnbdocs);

						return null;
					}

					public int getNumFields() {
						return 6;
					}

				};
			}

			public float getProgress() {
				return 0;
			}
		};

	}

}
