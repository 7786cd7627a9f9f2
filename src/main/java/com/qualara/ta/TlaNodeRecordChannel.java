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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TlaNodeRecordChannel implements RecordChannel {
	private static final Logger log = LogManager.getLogger(TlaNodeRecordChannel.class);

	private TLAReaderLucene tlaReader = null;
	private Iterator<TLAInfo> tlaIterator = null;
	private int currentDocId = -1;
	private String currentDocText = null;
	private String[] output_field_names;
	private ExtractionIndexReaderLucene leadtermIndexReader = null;
	/**
	 * The clock starts at construction, so the logged time covers opening the readers as well as
	 * output.
	 */
	Date date_overall = new Date();


	/**
	 * Both readers are opened here, and a StorageException becomes an unchecked RuntimeException.
	 */
	public TlaNodeRecordChannel(String repositoryRootDir, String[] output_field_names) {
		this.output_field_names = output_field_names;

		tlaReader = new TLAReaderLucene();
		try {
			tlaReader.setStoragePath(repositoryRootDir);
			tlaReader.open();
			tlaIterator = tlaReader.getTLAInfosByDocInOriginalOrder();
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(repositoryRootDir);
			leadtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			leadtermIndexReader.open();
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public DataModel getDataModel() {
		
		return new TAFinalResultDataModel().getTlaNodeDataModel(output_field_names);
	}

	
	public String getName() {
		return "TlaNode";
	}

	@Override
	public RecordIterator getRecordIterator() {
		
		return new RecordIterator() {

			@Override
			public boolean hasNext() {
				boolean hasNext = tlaIterator.hasNext();
				if (hasNext) {
					return true;
				}
				else { // close the tla reader and leadterm index reader
					// Both readers are closed the first time the cursor runs out. The channel
					// holds one shared cursor, so it supports a single pass.
					try {
						tlaReader.close();
						leadtermIndexReader.close();
					} catch (StorageException e) {

						throw new RuntimeException(e);
					}
					// The guard skips building the message when INFO logging is off.
					if (log.isEnabled(Level.INFO))
						log.info("TLA Node output generation completed in "+ TimeUtil.getElapsedTime(date_overall));
					
					return false;
				}
			}

			@Override
			public Record next() {
				TLAInfo tla = tlaIterator.next();
				String text="";
				try {
					// currentDocId starts at -1, so the first record always loads its text. The
					// iterator yields TLAs grouped by document, so text is fetched once per
					// document and reused for its later TLAs.
					if (currentDocId != tla.getDocId()) { // new document, not the same as before
						currentDocId = tla.getDocId();
						currentDocText = tlaReader.getDocTextByLuceneDocId(currentDocId, leadtermIndexReader);
					}
					text = tlaReader.getPatternSnippet(currentDocText, tla.getStartOffset(), tla.getEndOffset());
				} catch (StorageException e) {
					
					throw new RuntimeException(e);
				}
				final TLAInfo ftla = tla;  // final so we can use it in the inner class below
				// Hit markup becomes <* and *>, and a trailing " \n\n" (3 chars) is cut. For
				// example, "a <span class=\"hit\">b</span> \n\n" becomes "a <*b*>".
				String cleanText = text.replaceAll("<span class=\"hit\">", "<*").replaceAll("</span>", "*>");
				if (cleanText.endsWith(" \n\n"))	
					cleanText = cleanText.substring(0,cleanText.length()-3);
				
				final String ftext = cleanText;
				return new Record() {

					@Override
					public DataVal getField(int pos) {
						// Positions 0 to 9 alternate term and type for up to five terms. A missing
						// entry gives the string "Null", not a null value. This layout and the
						// count of 15 must match the TlaNode data model.
						if (pos == 0)	return new StringVal(ftla.getTerms().size()>0 ? ftla.getTerms().get(0) : "Null"); // if the first element of the List of terms is not defined, set to "Null"
						if (pos == 1)	return new StringVal(ftla.getTypes().size()>0 ? ftla.getTypes().get(0) : "Null"); // if the first element of the List of types is not defined, set to "Null"
						if (pos == 2)	return new StringVal(ftla.getTerms().size()>1 ? ftla.getTerms().get(1) : "Null"); // if the Second element of the List of terms is not defined, set to "Null"
						if (pos == 3)	return new StringVal(ftla.getTypes().size()>1 ? ftla.getTypes().get(1) : "Null"); // if the Second element of the List of types is not defined, set to "Null"
						if (pos == 4)	return new StringVal(ftla.getTerms().size()>2 ? ftla.getTerms().get(2) : "Null"); // if the Third element of the List of terms is not defined, set to "Null"
						if (pos == 5)	return new StringVal(ftla.getTypes().size()>2 ? ftla.getTypes().get(2) : "Null"); // if the Third element of the List of types is not defined, set to "Null"
						if (pos == 6)	return new StringVal(ftla.getTerms().size()>3 ? ftla.getTerms().get(3) : "Null"); // if the Fourth element of the List of terms is not defined, set to "Null"
						if (pos == 7)	return new StringVal(ftla.getTypes().size()>3 ? ftla.getTypes().get(3) : "Null"); // if the Fourth element of the List of types is not defined, set to "Null"
						if (pos == 8)	return new StringVal(ftla.getTerms().size()>4 ? ftla.getTerms().get(4) : "Null"); // if the Fifth element of the List of terms is not defined, set to "Null"
						if (pos == 9)	return new StringVal(ftla.getTypes().size()>4 ? ftla.getTypes().get(4) : "Null"); // if the Fifth element of the List of types is not defined, set to "Null"
						if (pos == 10)	return new StringVal("Null");    // PropertyNames
						if (pos == 11)	return new StringVal("Null");    // PropertyValues
						if (pos == 12)	return new StringVal(ftla.getName());  // the pattern name (e.g. "Years ago" )
						if (pos == 13)	return new StringVal(ftla.getUserDocId());
						if (pos == 14)	return new StringVal(ftext);
						// Any position outside 0 to 14 returns null.
						return null;
					}

					public int getNumFields() {
						return 15;
					}
					
				};
	
			}

			@Override
			public float getProgress() {
		
				// Progress is always reported as 0.
				return 0;
			}
			
		};
		
	}
}
