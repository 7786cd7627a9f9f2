/*
 * Streams text link analysis results from a Lucene repository as records, one per TLAInfo entry,
 * in document order. The constructor opens both the TLA reader and the "leadterm" extraction index
 * reader on the same repository root. Each next call takes the following TLAInfo and loads its
 * document's text only when the doc id changes, then cuts a snippet for the match span. Once the
 * shared TLA iterator is exhausted, hasNext closes both readers, so any iterator this channel
 * returns draws from that same single pass.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TAFinalResultDataModel;

import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TlaNodeRecordChannel implements RecordChannel {
		private static final Logger log = Logger.getLogger(TlaNodeRecordChannel.class);


		private TLAReaderLucene tlaReader = null;
		private Iterator<TLAInfo> tlaIterator = null;

		/**
		 * Starts at -1 so that the first record loads its text for any non-negative Lucene doc id.
		 */
		private int currentDocId = -1;
		private String currentDocText = null;

		private ExtractionIndexReaderLucene leadtermIndexReader = null;

		/**
		 * Captured at construction; the elapsed time logged when iteration ends is measured from
		 * here.
		 */
		Date date_overall = new Date();

		public TlaNodeRecordChannel(String repositoryRootDir)
		{
			//open the TLA reader
				this.tlaReader = new TLAReaderLucene();
			try {
				tlaReader.setStoragePath(repositoryRootDir);
				tlaReader.open();
			   //retrieve the entire TLA iterator ordered by documents
			   this.tlaIterator = tlaReader.getTLAInfosByDocInOriginalOrder();

			    //open the leadterm indexes in order to retrieve the real extract
				StorageManagerLucene storageEnv = new StorageManagerLucene();
				storageEnv.setStoragePath(repositoryRootDir);
				// The "leadterm" index is later passed to getDocTextByLuceneDocId to rebuild each
				// document's text.
				this.leadtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
				this.leadtermIndexReader.open();
			} catch (StorageException e) {
				// Storage failures become unchecked, so a channel is never returned half opened.
				throw new RuntimeException(e);
			}
		}

		@Override
		public DataModel getDataModel() {
			return TAFinalResultDataModel.getTlaNodeDataModel();
		}

		public String getName() {
			return "TlaNode";
		}

		@Override
		public RecordIterator getRecordIterator() {
			return new RecordIterator() {

				@Override
				public float getProgress() {
					//progress is not tracked
						return 0;
				}

				@Override
				public Record next() {
					//retrieve the next TLAInfo
					TLAInfo tla = tlaIterator.next();

					//request the text chunk if this is within the current output document
					//read the Lucene Document Text if necessary ...
					String text = "";
					try {
						// The cache holds one document at a time, which is enough because the TLA
						// iterator is ordered by document; consecutive entries for the same doc id
						// reuse the loaded text.
						if (currentDocId != tla.getDocId()) {
							currentDocId = tla.getDocId();
							currentDocText = tlaReader.getDocTextByLuceneDocId(currentDocId, leadtermIndexReader);
						}

						text = tlaReader.getPatternSnippet(currentDocText, tla.getStartOffset(), tla.getEndOffset());
					} catch (StorageException e) {
						throw new RuntimeException(e);
					}

					final TLAInfo ftla = tla;
					//remove span tags
					String cleanText = text.replaceAll("<span class=\"hit\">", "<*").replaceAll("</span>", "*>");
					// Strips exactly the three characters of a trailing space plus two newlines.
					if (cleanText.endsWith(" \n\n"))
						cleanText = cleanText.substring(0, cleanText.length()-3);

					final String ftext = cleanText;

					return new Record() {

						public int getNumFields() {
							// Six term/type pairs at positions 0 to 11, then name, user doc id and
							// snippet at 12, 13 and 14.
							return 15;
						}

						@Override
						public DataVal getField(int pos) {
							// Even positions 2k hold term k and odd positions 2k+1 hold type k for
							// k up to 4; a missing entry yields the string "Null", so a TLA with
							// two terms gives "Null" at position 4.
							if (pos == 0) {
								// process TLA.terms[0]
								return new StringVal(ftla.getTerms().size() > 0 ? ftla.getTerms().get(0) : "Null");
							} else if (pos == 1) {
								// process TLA.type[0]
								return new StringVal(ftla.getTypes().size() > 0 ? ftla.getTypes().get(0) : "Null");
							} else if (pos == 2) {
								// process TLA.terms[1]
								return new StringVal(ftla.getTerms().size() > 1 ? ftla.getTerms().get(1) : "Null");
							} else if (pos == 3) {
								// process TLA.type[1]
								return new StringVal(ftla.getTypes().size() > 1 ? ftla.getTypes().get(1) : "Null");
							} else if (pos == 4) {
								// process TLA.terms[2]
								return new StringVal(ftla.getTerms().size() > 2 ? ftla.getTerms().get(2) : "Null");
							} else if (pos == 5) {
								// process TLA.type[2]
								return new StringVal(ftla.getTypes().size() > 2 ? ftla.getTypes().get(2) : "Null");
							}else if (pos == 6) {
								// process TLA.terms[3]
								return new StringVal(ftla.getTerms().size() > 3 ? ftla.getTerms().get(3) : "Null");
							} else if (pos == 7) {
								// process TLA.type[3]
								return new StringVal(ftla.getTypes().size() > 3 ? ftla.getTypes().get(3) : "Null");
							} else if (pos == 8) {
								// process TLA.terms[4]
								return new StringVal(ftla.getTerms().size() > 4 ? ftla.getTerms().get(4) : "Null");
							} else if (pos == 9) {
								// process TLA.type[4]
								return new StringVal(ftla.getTypes().size() > 4 ? ftla.getTypes().get(4) : "Null");
							} else if (pos == 10) {
								// process TLA.terms[5]
								return new StringVal("Null");
							} else if (pos == 11) {
								// process TLA.type[5]
								return new StringVal("Null");
							} else if (pos == 12) {
								// process TLA.name
								return new StringVal(ftla.getName());
							} else if (pos == 13) {
								// process TLA docId
								return new StringVal(ftla.getUserDocId());
							} else if (pos == 14) {
								// process TLA
								return new StringVal(ftext);
							} else  {
								// Positions outside 0 to 14 yield null rather than an exception.
								return null;
							}
						}

					};
				}

				@Override
				public boolean hasNext() {
						// next calls tlaIterator.next without checking, so callers must get true
						// from hasNext first.
						if (tlaIterator.hasNext()) {
							return true;
						}    else {
							try {
								// Both readers are released here, which is the only point where
								// this channel closes them.
								tlaReader.close();
								leadtermIndexReader.close();

							} catch (StorageException e) {
								throw new RuntimeException(e);
							}

							// The level check avoids building the elapsed time message when INFO
							// logging is off.
							if ( log.isEnabledFor(Level.INFO) )
								log.info("TLA Node output generation completed in " + TimeUtil.getElapsedTime(date_overall) );

							return false;
						}
				}
			};

		}

	}
