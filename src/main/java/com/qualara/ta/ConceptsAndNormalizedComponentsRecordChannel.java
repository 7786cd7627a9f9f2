/*
 * Emits one record per term listed by the component index, holding the term, its normalized
 * components joined by tabs, and its type from the extraction index. Both indexes are opened under
 * the same root in the constructor, and the term iterator taken there is shared by all record
 * iterators. hasNext advances to the next term with a non-empty type and leaves it in termForm for
 * next. hasNext also closes both readers when the terms run out.
 */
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MapReduce input source channel for data sets
 */
public class ConceptsAndNormalizedComponentsRecordChannel implements
		RecordChannel {
	static private final Logger log = LogManager
			.getLogger(ConceptsAndNbDocsListPerDocRecordChannel.class);

	private ExtractionReaderLucene extractionReader = null;
	private TermComponentReaderLucene termComponentReader = null;
	/**
	 * The terms are read in a single pass; once consumed, later record iterators from this channel
	 * see none.
	 */
	private Iterator<String> itTerms = null;
	/**
	 * Current term, written by hasNext and read by next, so each next must follow exactly one
	 * hasNext.
	 */
	private String termForm = null;

	/**
	 * Initialize with extraction reader instance pointing to directory where nlp and term maaping files reside
	 * @param repositoryRootDir
	 */
	public ConceptsAndNormalizedComponentsRecordChannel(String repositoryRootDir) {

		try {
			this.extractionReader = new ExtractionReaderLucene();
			this.extractionReader.setStoragePath(repositoryRootDir);
			this.extractionReader.open();
			this.termComponentReader = new TermComponentReaderLucene(
					repositoryRootDir);
			this.termComponentReader.open();
			itTerms = this.termComponentReader.getTerms();
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}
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
	 * get iterator over normalized components per concept
	 */
	public RecordIterator getRecordIterator() {

		return new RecordIterator() {
			/**
			 * next if more terms and term is extracted
			 */
			public boolean hasNext() {

				try {
					// skip terms without a type
					while (itTerms.hasNext()) {
						termForm = itTerms.next();
						String termType = extractionReader
								.getLeadTermType(termForm);
						if ((termType != null) && (!termType.isEmpty()))
							return true;
					}
					extractionReader.close();
					termComponentReader.close();
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}

				return false;
			}

			/**
			 * create a record of one concept per record populated with itd norm components
			 */
			public Record next() {
				int nbComps = 0;
				String comps = "";
				String termType = "";

				// If a storage failure happens here, it is printed and the record is still
				// returned, with zero components, an empty component list and an empty type.
				try {
					List<String> lComponents = termComponentReader
							.getComponents(termForm);
					termType = extractionReader.getLeadTermType(termForm);

					// If the second type lookup returns nothing, the type defaults to Unknown.
					if ((termType == null) || (termType.isEmpty()))
						termType = "Unknown";
					nbComps = lComponents.size();
					for (String comp : lComponents) {
						if (!comps.isEmpty())
							comps += "\t";
						comps += comp;
					}

				} catch (StorageException e) {
					e.printStackTrace();
				}

				final String fterm = termForm;
				final String fcomps = comps;
				final int fnbcomps = nbComps;
				final String ftype = termType;

				return new Record() {
					// Uses the six-field layout shared with the other dual classifier channels:
					// tag, term, component count, components, type, and an empty last field.
					public DataVal getField(int pos) {
						if (pos == 0)
							return new StringVal(
									"ConceptsAndNormalizedComponentsRecord");

						if (pos == 1)
							return new StringVal(fterm);

						if (pos == 2)
							return new IntVal(fnbcomps);

						if (pos == 3)
							return new StringVal(fcomps);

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
