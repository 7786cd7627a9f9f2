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

import org.apache.log4j.Logger;

/**
 * RecordChannel to be used for Semantic Similarity: function getRecordIterator() return a new Record for each lead term  
 * This Record contains:
 * <ol>
 * <li> The RecordType
 * <li> The string of the term
 * <li> Unused
 * <li> Unused
 * <li> The lead concept type of the term
 * <li> Unused
 * </ol>   
 */
public class ConceptsAndTypesRecordChannel implements RecordChannel {

	/** logger */
	private static final Logger log = Logger.getLogger(ConceptsAndNbDocsListPerDocRecordChannel.class);
	
	
	// member variable
	private ExtractionReaderLucene extractionReader = null;
	private Iterator<TermInfo> itTerms = null;
	
	// constructor
	public ConceptsAndTypesRecordChannel(String repositoryRootDir) {
		
		try {
			// instantiate the Concept Reader with the repository to be accessed
			extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repositoryRootDir);
			extractionReader.open();
			
			// get list of terms
			itTerms = extractionReader.getLeadTermInfos();
			
		} catch (StorageException e) {
			e.printStackTrace();
		}
	
	}
	
	
	
	
	@Override
	public DataModel getDataModel() {
		return TADualClassifierInputDataModel.getDualDataModel();
	}

	
	public String getName() {
		return "ConceptsAndTypes";
	}

	
	@Override
	public RecordIterator getRecordIterator() {
		return new RecordIterator() {

			public float getProgress() {
				return 0;
			}

			@Override
			public boolean hasNext() {
				 
					if ( itTerms.hasNext() ) {
						return true;
					}
		
					try {
						extractionReader.close();
					} catch (StorageException e) {
						e.printStackTrace();
					}
					return false;
		
			}

			@Override
			public Record next() {
				TermInfo termInfo = itTerms.next();

				// get the term and its type (may be null)
				String termForm = termInfo.getForm();
				String termType = termInfo.getType();
				if ( termType != null && termType.isEmpty()) {
					termType = "NotExtracted"; // this term was not extracted by the extractor
				}
				
				final String fterm = termForm;
				final String ftype = termType;
				
				// return a new record containing the term and its type
				return new Record() {
					@Override
					public DataVal getField(int pos) {
						if (pos == 0) return new StringVal("ConceptsAndTypesRecord");
						if (pos == 1) return new StringVal(fterm);
						if (pos == 2) return new IntVal(0);
						if (pos == 3) return new StringVal("");
						if (pos == 4) return new StringVal(ftype);
						if (pos == 5) return new StringVal("");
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
