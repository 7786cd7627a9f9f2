/*
 * Supplies candidate terms as five-field records over a term repository directory for category
 * building. The constructor checks params.usePatterns(). If set, it opens a term-link reader for
 * the most generic terms; otherwise it opens an extraction reader over lead terms and a link
 * reader. The iterator from getRecordIterator reads these instance-level readers, so every
 * iterator shares one iteration position, and hasNext closes the readers once they are exhausted.
 * Without patterns, only terms with a positive document frequency, an allowed type, an allowed
 * descriptor status and top-term status in the link hierarchy are emitted.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.mr.UserDescriptorManager;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TACategoryBuilderDataModel;

import java.util.EnumSet;
import java.util.Iterator;

public class PreCategoryBuilderRecordChannel implements RecordChannel {
	private CategoryBuilderAPI.CategoryParams params;
	private EnumSet<LinkType> linkTypes;

	private ExtractionReaderLucene extractionReader = null;
	private Iterator<TermInfo> ltIter = null;
	private LinkReaderLucene termLinkReader = null;
	private LinkReaderLucene tlLinkReader;

	Iterator<String> mostGenericIter = null;
	private UserDescriptorManager userDescriptorManager = null;

	public PreCategoryBuilderRecordChannel(String repositoryRootDir, CategoryBuilderAPI.CategoryParams params) {
		try {
			this.params = params;
			this.linkTypes = createLinkTypes(params);
			userDescriptorManager = new UserDescriptorManager(repositoryRootDir,params);
			// The descriptor manager is initialized only when starting from unused terms; hasNext
			// consults it when shared descriptors are not allowed.
			if(params.startFromUnused()) {
				userDescriptorManager.init();
			}

			if (params.usePatterns()) {
				tlLinkReader = new LinkReaderLucene(repositoryRootDir, "tl_tl_link");
				tlLinkReader.open();
				mostGenericIter = tlLinkReader.getMostGenericTerms();
			} else {
				extractionReader = new ExtractionReaderLucene();
				extractionReader.setStoragePath(repositoryRootDir);
				extractionReader.open();
				ltIter = extractionReader.getLeadTermInfos();
				termLinkReader = new LinkReaderLucene(repositoryRootDir, "link");
				termLinkReader.open();
			}
		} catch (StorageException e) {
			// StorageException is rethrown unchecked, so construction fails without a partially
			// usable channel being returned.
			throw new RuntimeException(e);
		}
	}

	@Override
	public DataModel getDataModel() {
		return TACategoryBuilderDataModel.getDataModel();
	}

	public String getName() {
		return "CategoryBuilderRecordChannel";
	}

	@Override
	public RecordIterator getRecordIterator() {
		return new RecordIterator() {
			private TermInfo currentTermInfo;
			// Set when hasNext has loaded an accepted term and cleared by next, so repeated
			// hasNext calls do not skip terms.
			private boolean hasPending = false;

			@Override
			public boolean hasNext() {
				try {
					if (params.usePatterns()) {
						if (mostGenericIter.hasNext())
							return true;
						else {
							// Exhaustion closes the reader; a later hasNext closes it again.
							tlLinkReader.close();
							return false;
						}
					} else {
						if (hasPending)
							return true;
						while (ltIter.hasNext()) {
							currentTermInfo = ltIter.next();

							// Terms with a document frequency of zero are skipped.
							if (currentTermInfo.getDocFreq() > 0) {
								String term = currentTermInfo.getForm();
								String type = currentTermInfo.getType();
	
								// A term passes when its type is allowed and either shared
								// descriptors are allowed or the term is not a user descriptor.
								if (params.isAllowedTypeName(type) && (params.isAllowSharedDescriptors() || !userDescriptorManager.isUserDescriptor(term))) {
									// only top terms of the link hierarchy are returned
									boolean isTopTerm = termLinkReader.isTop(term, linkTypes);
									if (isTopTerm) {
										hasPending = true;
										return true;
									}
								}
							}
						}
						// Both readers are closed once the lead terms run out.
						termLinkReader.close();
						extractionReader.close();
						return false;
					}
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public Record next() {
				String term;
				String type;

				// In pattern mode each term gets type "SLOT_TERM"; otherwise next relies on
				// hasNext having loaded currentTermInfo.
				if (params.usePatterns()) {
					String slotTerm = mostGenericIter.next();
					term = slotTerm;
					type = "SLOT_TERM";
				} else {
					hasPending = false;
					term = currentTermInfo.getForm();
					type = currentTermInfo.getType();
				}

				final String fterm = term;
				final String ftype = type;

				return new Record() {
					@Override
					public DataVal getField(int pos) {
						// Fields 0 and 4 are a fixed "?" and field 3 is 0; positions outside 0 to
						// 4 yield null.
						if (pos == 0)
							return new StringVal("?");
						else if (pos == 1)
							return new StringVal(fterm);
						else if (pos == 2)
							return new StringVal(ftype);
						else if (pos == 3)
							return new IntVal(0);
						else if (pos == 4)
							return new StringVal("?");

						return null;
					}

					@Override
					public int getNumFields() {
						return 5;
					}
				};
			}

			public float getProgress() {
				return 0;
			}
		};
	}

	/**
	 * Inclusion alone gives {HAS_SPE}, and inclusion with semantics gives {HAS_SPE, HAS_SPE_SEM}.
	 * Without inclusion the result is {HAS_SPE_SEM}, whatever the semantics flag.
	 */
	private EnumSet<LinkType> createLinkTypes(CategoryBuilderAPI.CategoryParams params) {
		EnumSet<LinkType> linkTypes;
		if (params.inclusionAlgorithm()) {
			linkTypes = EnumSet.of(LinkType.HAS_SPE);

			if (params.semanticsAlgorithm())
				linkTypes.add(LinkType.HAS_SPE_SEM);
		} else
			linkTypes = EnumSet.of(LinkType.HAS_SPE_SEM);

		return linkTypes;
	}

}
