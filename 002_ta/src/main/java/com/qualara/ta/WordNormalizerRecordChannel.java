/*
 * Feeds word-normalization input records to a pull-based analytic framework from up to two
 * sources: a CSV word list and a binary concept list. The constructor asks the normalizer which
 * sources to load and opens a parser only for those. The iterator reads the CSV to its end before
 * the concept list, refilling one shared queue that next() drains one record at a time. next()
 * only takes from that queue, so hasNext() must fill it before each call. Per-type counts live on
 * the channel and are reported by getSummary().
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParams;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizer_MR;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.common.TAWordNormalizerDataModel;
import com.qualara.ta.common.WordNormalizerMRRecord;
import com.qualara.ta.job.grouping.ASGrouperEnvirProvider;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;

/**
 * WordNormalizer_MR 
 * Input: csv file <word;number of occurrences;is a term>
 */
public class WordNormalizerRecordChannel implements RecordChannel{

	public WordNormalizerRecordChannel() {}

	private CSVParser csvParser = null;
	private AsbfParser binParser = null;
	private InputStream inputStreamBin = null;
	private Iterator<Record> itRecBin = null;
	WordNormalizer_MR wordNormalizer;
	/**
	 * These counters are shared by every iterator from this channel; next() and the CSV
	 * placeholder path increment them.
	 */
	int nbRecordsSpellCorrector = 0;
	int nbRecordsSuffixStripper = 0;
	int nbRecordsCompoundAnalyserSplit = 0;
	int nbRecordsCompoundAnalyserJoin = 0;


	/**
	 * A source the normalizer does not ask for keeps a null parser or iterator, and the record
	 * iterator uses that null to skip it.
	 */
	public WordNormalizerRecordChannel(Dictionary dictionary, ASGrouperEnvirProvider grouperEnvProvider, WordNormalizerParams params) throws GrouperException{
		wordNormalizer = new WordNormalizer_MR(dictionary, params);
		
		if (wordNormalizer.doLoadGlobalWordList()){
			//Get csv file in ASGenv
			csvParser = new CSVParser();

			try {
				InputStream inputStreamCsv = new BufferedInputStream(grouperEnvProvider.getGlobalWordList());
				csvParser.open(inputStreamCsv);
			}catch (FileNotFoundException e) {
				throw new GrouperException(e);
			} catch (UnsupportedEncodingException e) {
				throw new GrouperException(e);
			}

		}
		if (wordNormalizer.doLoadTermList()){
			//Get ASBF file in ASGenv
			inputStreamBin = grouperEnvProvider.getConceptsList();
			binParser = new AsbfParser();
			Properties properties = new Properties();
			binParser.init(inputStreamBin, properties);
			itRecBin = binParser.iterator();
		}
	}

	@Override
	public DataModel getDataModel() {
		return TAWordNormalizerDataModel.getDataModel();
	}

	public String getName() {
		return "WordNormalizer";
	}

	@Override
	public RecordIterator getRecordIterator() {
		return new RecordIterator() {

			List<String> csvLine =null;
			// The queue is refilled only when empty, so it holds the records of one CSV word or a
			// run of concept rows, not the whole file.
			Queue<WordNormalizerRecord_MR> queue = new LinkedList<WordNormalizerRecord_MR>();
			boolean atLeastOneRecord = false;

			@Override
			public boolean hasNext() {
				// Records already queued are served before any more input is read.
				if (!queue.isEmpty()){
					atLeastOneRecord = true;
					return true;
				}
				// hasNextCsv sets csvParser to null once the file is exhausted, so later calls go
				// straight to the concept list.
				if ((csvParser != null) && hasNextCsv())
					return true;
				if ((itRecBin != null) && hasNextBin())
					return true;
				return false;
			}

			@Override
			public Record next() {

				WordNormalizerRecord_MR rec = queue.poll();
				// Only these four record types are counted; any other type is returned uncounted.
				switch (rec.getRecordType()){
				case SPELL_CORRECTOR: nbRecordsSpellCorrector++;
				break;
				case SUFFIX_STRIPPER: nbRecordsSuffixStripper++;
				break;
				case COMPOUND_ANALYSER_SPLIT: nbRecordsCompoundAnalyserSplit++;
				break;
				case COMPOUND_ANALYSER_JOIN: nbRecordsCompoundAnalyserJoin++;
				break;
				}
				return new WordNormalizerMRRecord(rec);
			}

			// Progress is always reported as 0.
			public float getProgress() {
				return 0F;
			}

			// Reads CSV lines until one yields at least one record or the file ends.
			private boolean hasNextCsv(){

				//read records in csv file until queue is not empty to save memories
				try {
					csvLine = csvParser.next();

					while ((csvLine != null) && (queue.isEmpty())){
						String word = csvLine.get(0).trim();
						// default values
						int nbOccs = 1;

						boolean isTerm = false;
						// Missing columns keep the defaults: a line with only a word gives a count
						// of 1 and not a term, while a third field makes it a term only when it is
						// exactly "1" after trimming.
						if (csvLine.size() > 1)
							nbOccs = Integer.parseInt(csvLine.get(1).trim());
						if (csvLine.size() > 2)
							isTerm = csvLine.get(2).trim().equals("1");


						List<WordNormalizerRecord_MR> inputRecordsFromWord = new ArrayList<WordNormalizerRecord_MR>();
						wordNormalizer.createInputRecords(word, nbOccs, isTerm, inputRecordsFromWord);
						queue.addAll(inputRecordsFromWord);
						if (queue.isEmpty()){
							csvLine = csvParser.next();
						}
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}

				// An empty queue here means the file ended, so the parser is closed and cleared.
				if (queue.isEmpty()){
					//stop reading csv file
					csvParser.close();
					csvParser = null;
					//put one record
					if (!atLeastOneRecord){
						WordNormalizerRecord_MR wordNormalizerRecord = new WordNormalizerRecord_MR("",0,true, WordNormalizerRecord_MR.RecordStatus.WORD);
						queue.add(wordNormalizerRecord);
						nbRecordsSuffixStripper++;
						return true;
					}
					return false;
				}

				return true;
			}

			private boolean hasNextBin(){

				// Field 5 holds the type name. Rows whose type is in the non-linguistic set are
				// skipped, and each other row passes field 0 as the form and field 4 as the count,
				// marked as a term.
				while ((itRecBin.hasNext()) && (queue.isEmpty())){

					Record rec = itRecBin.next();
					String typeForm = ((StringVal)rec.getField(5)).getVal();
					//keep only linguistic forms
					if (!TAProperties.setTypeNamesNonLing.contains(typeForm)){
						String conceptForm = ((StringVal)rec.getField(0)).getVal();
						long conceptNbOccs = ((IntVal)rec.getField(4)).getVal();
						List<WordNormalizerRecord_MR> inputRecords = new ArrayList<WordNormalizerRecord_MR>();
						wordNormalizer.createInputRecordsFromTermList(conceptForm, conceptNbOccs, true, inputRecords);
						queue.addAll(inputRecords);
					}
				}

				// The stream is closed only once the rows are exhausted and nothing was queued.
				if (queue.isEmpty()){
					try {
						inputStreamBin.close();
						return false;
					}
					catch (IOException e) {
						throw new RuntimeException("error while closing input stream");
					}
				}
				return true;
			}
		};
	}

	/**
	 * The suffix-stripper count is printed under the nbRecordsComponentLinker label.
	 */
	public String getSummary(){
		return "WordNormalizerRecordChannel [nbRecordsSpellCorrector=" + nbRecordsSpellCorrector + ", nbRecordsComponentLinker=" + nbRecordsSuffixStripper
				+ ", nbRecordsCompoundAnalyserJoin=" + nbRecordsCompoundAnalyserJoin + ", nbRecordsCompoundAnalyserSplit=" + nbRecordsCompoundAnalyserSplit + "]";
	}



}
