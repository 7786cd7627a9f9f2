/*
 * Emits one record per lead term in the extraction index, carrying only the term form and its type
 * in the six-field dual classifier layout. The constructor opens the reader and takes the term
 * iterator. hasNext reports whether terms remain and closes the reader once none do, and next
 * turns each term into a record.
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

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MapReduce input source channel for concepts with types
 */
public class ConceptsAndTypesRecordChannel implements RecordChannel {
	static private final Logger log = LogManager
			.getLogger(ConceptsAndNbDocsListPerDocRecordChannel.class);

	private ExtractionReaderLucene extractionReader = null;
	/**
	 * Taken once in the constructor, so the channel supports only a single pass over the terms.
	 */
	private Iterator<TermInfo> itTerms =null;

	/**
	 * Initialize with extraction reader instance pointing to directory where nlp and term maaping files reside
	 * @param repositoryRootDir
	 */
	public ConceptsAndTypesRecordChannel(String repositoryRootDir) {

		try {
			this.extractionReader = new ExtractionReaderLucene();
			this.extractionReader.setStoragePath(repositoryRootDir);
			this.extractionReader.open();
			this.itTerms = this.extractionReader.getLeadTermInfos();
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get the DataModel for Concepts
	 * 
	 */
	public DataModel getDataModel() {
		return TADualClassifierInputDataModel.getDualDataModel();
	}

	public String getName() {
		return "ConceptsAndTypes";
	}

	/**
	 * get iterator over concept with therir type
	 */
	public RecordIterator getRecordIterator() {

		return new RecordIterator() {
			/**
			 * next if more terms
			 */
			public boolean hasNext() {

				 // The reader is closed on each call that finds the iterator exhausted.
				 if (itTerms.hasNext())
					 return true;
				 try {
					extractionReader.close();
				} catch (StorageException e) {
					e.printStackTrace();
				}
				return false;
			}

			/**
			 * create a record of one concept per record populated type field
			 */
			public Record next() {
				
				TermInfo termInfo=itTerms.next();
				String termForm=termInfo.getForm();
				String termType = termInfo.getType();

				// An empty type is replaced with NotExtracted; a null type is passed through as
				// null.
				if ((termType != null) && (termType.isEmpty()))
					termType = "NotExtracted";
				 
				final String fterm = termForm;
				final String ftype = termType;

				return new Record() {
					public DataVal getField(int pos) {
						// Fields 2, 3 and 5 hold the fixed values 0, empty and empty, keeping the
						// six-field layout that the other dual classifier channels fill with data.
						if (pos == 0)
							return new StringVal(
									"ConceptsAndTypesRecord");

						if (pos == 1)
							return new StringVal(fterm);

						if (pos == 2)
							return new IntVal(0);

						if (pos == 3)
							return new StringVal("");

						if (pos == 4)
							return new StringVal(ftype);

						if (pos == 5)
							return new StringVal("");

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
