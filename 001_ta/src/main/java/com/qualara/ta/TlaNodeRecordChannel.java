/*
 * Turns a stored repository into a pull channel named "TlaNode" that yields one 15-field record
 * per TLAInfo, in document order. The constructor opens a TLA reader and a "leadterm" index reader
 * on the same storage path; each next() reloads document text only when the document id changes
 * and cuts a cleaned snippet from it. hasNext() closes both readers once the TLAInfo iterator is
 * used up, and because every RecordIterator shares that iterator and the text cache, a channel's
 * records can be read only once.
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
	 * -1 matches no document, so the first record always loads text.
	 */
	private int currentDocId = -1;
	private String currentDocText = null;
	private ExtractionIndexReaderLucene leadtermIndexReader = null;

	/**
	 * Set at construction, so the completion log measures from when the channel was built, not
	 * from the first read.
	 */
	Date date_overall = new Date();
	
	public TlaNodeRecordChannel(String repositoryRootDir) {
		tlaReader = new TLAReaderLucene();
		try {
			tlaReader.setStoragePath(repositoryRootDir);
			tlaReader.open();
			tlaIterator = tlaReader.getTLAInfosByDocInOriginalOrder();
			
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repositoryRootDir);
			leadtermIndexReader = new ExtractionIndexReaderLucene(storageEnv,"leadterm");
			leadtermIndexReader.open();
			
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}
	}

	public DataModel getDataModel() {
		return TAFinalResultDataModel.getTlaNodeDataModel();
	}

	public String getName() {
		return "TlaNode";
	}

	public RecordIterator getRecordIterator() {
		return new RecordIterator() {

			public boolean hasNext() {
				if (tlaIterator.hasNext()) {
					return true;
				}
				try {
					tlaReader.close();
					leadtermIndexReader.close();
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}
				if (log.isEnabledFor(Level.INFO)) {
					log.info(
							"TLA Node output generation completed in "
									+ TimeUtil.getElapsedTime(date_overall));
				}
				return false;
			}

			public Record next() {
				TLAInfo tla = tlaIterator.next();

				String text = "";
				try {
					// Consecutive TLAInfos of one document reuse the cached text; text is reloaded
					// each time the id changes between neighbours.
					if (currentDocId != tla.getDocId()) {
						currentDocId = tla.getDocId();
						currentDocText = tlaReader.getDocText(currentDocId, leadtermIndexReader);
					}
					text = tlaReader.getPatternSnippet(currentDocText, tla.getStartOffset(), tla.getEndOffset());
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}

				final TLAInfo ftla = tla;
				// Example: "a <span class=\"hit\">b</span>\n\n" becomes "a <*b*>/n/n" and then "a
				// <*b*>"; only one trailing "/n/n" is removed.
				final String cleanText = text.replaceAll("<span class=\"hit\">", "<*").replaceAll("</span>", "*>")
						.replaceAll("\n", "/n");
				final String ftext = cleanText.endsWith("/n/n") ? cleanText.substring(0, cleanText.length() - 4)
						: cleanText;

				Record record = new Record() {
					public DataVal getField(int pos) {
						// Positions 0 to 9 alternate term and type for the first five entries,
						// giving the string "Null" when an entry is missing; 10 and 11 are always
						// "Null", 12 is the name, 13 the user document id, 14 the snippet, and any
						// other position returns null.
						if (pos == 0) {
							return new StringVal(ftla.getTerms().size() > 0 ? ftla.getTerms().get(0) : "Null");
						} else if (pos == 1) {
							return new StringVal(ftla.getTypes().size() > 0 ? ftla.getTypes().get(0) : "Null");
						} else if (pos == 2) {
							return new StringVal(ftla.getTerms().size() > 1 ? ftla.getTerms().get(1) : "Null");
						} else if (pos == 3) {
							return new StringVal(ftla.getTypes().size() > 1 ? ftla.getTypes().get(1) : "Null");
						} else if (pos == 4) {
							return new StringVal(ftla.getTerms().size() > 2 ? ftla.getTerms().get(2) : "Null");
						} else if (pos == 5) {
							return new StringVal(ftla.getTypes().size() > 2 ? ftla.getTypes().get(2) : "Null");
						} else if (pos == 6) {
							return new StringVal(ftla.getTerms().size() > 3 ? ftla.getTerms().get(3) : "Null");
						} else if (pos == 7) {
							return new StringVal(ftla.getTypes().size() > 3 ? ftla.getTypes().get(3) : "Null");
						} else if (pos == 8) {
							return new StringVal(ftla.getTerms().size() > 4 ? ftla.getTerms().get(4) : "Null");
						} else if (pos == 9) {
							return new StringVal(ftla.getTypes().size() > 4 ? ftla.getTypes().get(4) : "Null");
						} else if (pos == 10) {
							return new StringVal("Null");
						} else if (pos == 11) {
							return new StringVal("Null");
						} else if (pos == 12) {
							return new StringVal(ftla.getName());
						} else if (pos == 13) {
							return new StringVal(ftla.getUserDocId());
						} else if (pos == 14) {
							return new StringVal(ftext);
						}
						return null;
					}

					// Seven pairs (five term/type pairs, the two "Null" fields, name with user
					// document id) plus the snippet give 15 fields, positions 0 to 14.
					public int getNumFields() {
						return 7 * 2 + 1;
					}
				};
				return record;
			}

			// Always reports 0.
			public float getProgress() {
				return 0;
			}
		};
	}
}
