package com.qualara.ta;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.lucene.TermComponentReaderLucene;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TADualClassifierInputDataModel;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * RecordChannel to be used for Semantic Similarity: function getRecordIterator() return a new Record for each normalized term having a lead type.
 * This Record contains:
 * <ol>
 * <li> The RecordType
 * <li> The string of the lead term
 * <li> The number of components of the lead term
 * <li> The list of components of the lead term (delimited by a tabulation)
 * <li> The lead concept type of the term
 * <li> Unused
 * </ol>   
 */
public class ConceptsAndNormalizedComponentsRecordChannel implements RecordChannel {

	/** logger */
	private static final Logger log = Logger.getLogger(ConceptsAndNbDocsListPerDocRecordChannel.class);
	
	// member variable
	private ExtractionReaderLucene extractionReader = null;
	private TermComponentReaderLucene termComponentReader = null;
	private Iterator<String> itTerms = null;
	private String termForm = null;
	
	// constructor
	public ConceptsAndNormalizedComponentsRecordChannel(String repositoryRootDir) {
		
		// instantiate the Concept Reader with the repository to be accessed
		try {
			extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repositoryRootDir);
			extractionReader.open();
			
			// instantiate the term component reader with the component repository
			termComponentReader = new TermComponentReaderLucene(repositoryRootDir);
			termComponentReader.open();
			
			// get list of normalized forms
			itTerms = termComponentReader.getTerms();

		} catch (StorageException e) {
			e.printStackTrace();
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

			public float getProgress() {
				return 0;
			}

			@Override
			// this function is structured this way to avoid next() to return null records
			public boolean hasNext() {
				try {
					String termType;
					do {
					
						if ( ! itTerms.hasNext() ) {
							extractionReader.close();
							termComponentReader.close();
							return false;
						}
					
						// get the next normalized form
						termForm = itTerms.next();
					
						// skip terms without a lead type
						termType = extractionReader.getLeadTermType(termForm);
					} while (termType==null || termType.isEmpty());
					
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}
				
				return true;
			}

			@Override
			public Record next() {
				// get the components
				int nbComps = 0 ;
				String comps = "";
				String termType = "";
				try {
					List<String> lComponents = termComponentReader.getComponents(termForm);
					termType = extractionReader.getLeadTermType(termForm); 
					if (termType==null || termType.isEmpty()) {
						termType = "Unknown";
					}
					nbComps = lComponents.size();
					for (String comp : lComponents) {
						if (!comps.isEmpty()) {
							comps += "\t";
						}
						comps += comp;
					}
				} catch (StorageException e) {
					e.printStackTrace();
				}
				
				
				final String fterm = termForm;
				final String fcomps = comps;
				final int fnbcomps = nbComps;
				final String ftype = termType;
				
				// return a new record containing the term, its components and its type
				return new Record() {
					@Override
					public DataVal getField(int pos) {
						if (pos == 0) return new StringVal("ConceptsAndNormalizedComponentsRecord");
						if (pos == 1) return new StringVal(fterm);
						if (pos == 2) return new IntVal(fnbcomps);
						if (pos == 3) return new StringVal(fcomps);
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
