package com.qualara.ta;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParams;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizer_MR;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.common.TAWordNormalizerDataModel;
import com.qualara.ta.common.WordNormalizerMRRecord;
import com.qualara.ta.job.grouping.ASGrouperEnvirProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Producer of word records needed to run Word Normalizer.
 * This class encapsulates the initialization and the management of mr records
 * provided by WordNormalizer_MR class for a Record Channel.
 *
 */
public class WordNormalizerRecordChannel implements RecordChannel {

	/**
	 * Leaves the normalizer and both parsers null, so its iterator yields no records.
	 */
	public WordNormalizerRecordChannel() {
	}

	// Inputs
	private CSVParser globalWordListCsvParser = null;
	/**
	 * Null when the list is not loaded or after it has been read to the end and closed.
	 */
	private CSVParser termListCsvParser = null;

	/**
	 * Word normalizer MapReduce code
	 */
	WordNormalizer_MR wordNormalizer;
	
	// statistics
	int nbRecordsSpellCorrector = 0;
	int nbRecordsSuffixStripper = 0;
	int nbRecordsCompoundAnalyserSplit = 0;
	int nbRecordsCompoundAnalyserJoin = 0;


	/**
	 * @throws GrouperException if an input list cannot be opened
	 */
	public WordNormalizerRecordChannel(Dictionary dictionary,
			ASGrouperEnvirProvider grouperEnvProvider, WordNormalizerParams params) throws GrouperException {
		// Each list is opened only if the normalizer asks for it. Open failures are rethrown as
		// GrouperException.
		wordNormalizer = new WordNormalizer_MR(dictionary, params);

		// open global word list input
		if (wordNormalizer.doLoadGlobalWordList()) {
			globalWordListCsvParser = new CSVParser();
			try {
				InputStream inputStreamCsv = grouperEnvProvider
						.getGlobalWordList();
				globalWordListCsvParser.open(inputStreamCsv);
			} catch (FileNotFoundException e) {
				throw new GrouperException(e);
			} catch (UnsupportedEncodingException e) {
				throw new GrouperException(e);
			}
		}

		// open categories or concepts input
		if (wordNormalizer.doLoadTermList()) {
			termListCsvParser = new CSVParser();
			try {
				InputStream inputStreamCsv = grouperEnvProvider
						.getConceptsList();
				termListCsvParser.open(inputStreamCsv);
			} catch (FileNotFoundException e) {
				throw new GrouperException(e);
			} catch (UnsupportedEncodingException e) {
				throw new GrouperException(e);
			}
		}
	}

	public DataModel getDataModel() {
		return TAWordNormalizerDataModel.getDataModel();
	}

	public String getName() {
		return "WordNormalizer";
	}

	public RecordIterator getRecordIterator() {
		// Yields all word-list records first, then term-list records. Lines are read lazily into a
		// queue.
		return new RecordIterator() {
			List<String> csvLine = null;
			Queue<WordNormalizerRecord_MR> queue = new LinkedList<WordNormalizerRecord_MR>();
			boolean atLeastOneRecord = false;

			// Progress is always reported as 0.
			public float getProgress() {
				return 0;
			}

			public boolean hasNext() {
				// first check the queue for pending records
				if(!queue.isEmpty()) {
					atLeastOneRecord = true;
					return true;
				}
				// Word records set atLeastOneRecord, so the placeholder is added only if the word
				// list produced nothing. Term records do not set it.
				if(hasNextWord()) {
					atLeastOneRecord = true;
					return true;
				}
				if(hasNextTerm()) {
					return true;
				}
				return false;
			}

			// Only valid after hasNext() returned true. Otherwise poll() returns null.
			public Record next() {
				WordNormalizerRecord_MR rec = queue.poll();
				switch (rec.getRecordType()) {
				case SPELL_CORRECTOR:
					nbRecordsSpellCorrector++;
					break;
				case SUFFIX_STRIPPER:
					nbRecordsSuffixStripper++;
					break;
				case COMPOUND_ANALYSER_SPLIT:
					nbRecordsCompoundAnalyserSplit++;
					break;
				case COMPOUND_ANALYSER_JOIN:
					nbRecordsCompoundAnalyserJoin++;
					break;
				default:
				}
				return new WordNormalizerMRRecord(rec);
			}
			
			private boolean hasNextWord() {
				try {
					// Parse word list file
					if (globalWordListCsvParser == null) {
						return false;
					}
					csvLine = globalWordListCsvParser.next();
					while ((csvLine != null) && (queue.isEmpty() == true)) {
						// Columns are word, optional count (default 1) and optional term flag "1".
						// For example "house,12,1" gives 12 occurrences as a term.
						String word = csvLine.get(0).trim();
						int nbOccs = 1;
						boolean isTerm = false;
						if (csvLine.size() > 1) {
							nbOccs = Integer.parseInt(csvLine.get(1).trim());
						}
						if (csvLine.size() > 2) {
							isTerm = csvLine.get(2).trim().equals("1");
						}

						List<WordNormalizerRecord_MR> inputRecordsFromWord = new ArrayList<WordNormalizerRecord_MR>();
						wordNormalizer.createInputRecords(word, nbOccs, isTerm, inputRecordsFromWord);
						queue.addAll(inputRecordsFromWord);
						// Lines that yield no records are skipped until one does or the file ends.
						if (queue.isEmpty() == true) {
							csvLine = globalWordListCsvParser.next();
						}
					}

					// If reach end of file, close it
					if (!queue.isEmpty()) {
						return true;
					} else {
						globalWordListCsvParser.close();
						globalWordListCsvParser = null;
						// if no records from reading input, send a fake suffix stripper rec
						if(atLeastOneRecord == false) {
							// Placeholder with zero occurrences, so the job still gets one record
							// when the word list yields none.
							WordNormalizerRecord_MR wordNormalizerRecord = new WordNormalizerRecord_MR("", 0L, true, WordNormalizerRecord_MR.RecordStatus.WORD);
							queue.add(wordNormalizerRecord);
							nbRecordsSuffixStripper++;
							return true;
						}
						return false;
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			private boolean hasNextTerm() {
				try {
					// Parse concepts file
					if (termListCsvParser == null) {
						return false;
					}
					csvLine = termListCsvParser.next();
					while ((csvLine != null) && (queue.isEmpty() == true)) {
						// Columns used are 0 for form, 4 for count and 5 for type. Types in
						// setTypeNamesNonLing are skipped, and the count must fit an int.
						String typeForm = csvLine.get(5);
						if (!TAProperties.setTypeNamesNonLing.contains(typeForm)) {
							String conceptForm = csvLine.get(0);
							long conceptNbOccs = Integer.parseInt(csvLine.get(4).trim());
							List<WordNormalizerRecord_MR> inputRecords = new ArrayList<WordNormalizerRecord_MR>();
							wordNormalizer.createInputRecordsFromTermList(conceptForm, conceptNbOccs, true, inputRecords);
							queue.addAll(inputRecords);
						}
						if (queue.isEmpty() == true) {
							csvLine = termListCsvParser.next();
						}
					}

					// If reach end of file, close it
					if (!queue.isEmpty()) {
						return true;
					} else {
						termListCsvParser.close();
						termListCsvParser = null;
						return false;
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}
	
	/**
	 * The suffix-stripper count is printed under the label nbRecordsComponentLinker.
	 */
	public String getSummary() {
		return "WordNormalizerRecordChannel [nbRecordsSpellCorrector="
				+ nbRecordsSpellCorrector + ", nbRecordsComponentLinker="
				+ nbRecordsSuffixStripper + ", nbRecordsCompoundAnalyserJoin="
				+ nbRecordsCompoundAnalyserJoin
				+ ", nbRecordsCompoundAnalyserSplit="
				+ nbRecordsCompoundAnalyserSplit + "]";
	}

}
