/*
 * Reads co-occurrence links from a Lucene link store under a repository directory and exposes them
 * as eight-field records in the term-link data model. The constructor opens the reader and creates
 * one link iterator. Every record iterator from getRecordIterator shares that reader and iterator,
 * so links consumed through one iterator are not seen again through another. Each call to next
 * turns one link into a record, and hasNext closes the reader once no links remain.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TATermLinkDataModel;

import java.util.Iterator;

public class PreSortLinkRecordChannel implements RecordChannel {

	private LinkReaderLucene termLinkReader = null;
	private Iterator<LinkInfo> itCoocLinks = null;

	public PreSortLinkRecordChannel(String repositoryRootDir) {
		try {
			termLinkReader = new LinkReaderLucene(repositoryRootDir, "link");
			termLinkReader.open();
			itCoocLinks = termLinkReader.getCoocLinks(null, -1);
		} catch (StorageException e) {
			// A StorageException while opening the reader or fetching links is rethrown unchecked,
			// so a bad repository makes construction fail.
			throw new RuntimeException(e);
		}
	}

	public DataModel getDataModel() {
		return TATermLinkDataModel.getDataModel();
	}

	public String getName() {
		return "PreSortLink";
	}

	public RecordIterator getRecordIterator() {
		return new RecordIterator() {

			public boolean hasNext() {
				try {
					// hasNext closes the reader when the links run out. A caller that stops early
					// leaves it open.
					if (itCoocLinks.hasNext())
						return true;
					termLinkReader.close();
					return false;
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}
			}

			public Record next() {

				// The link values are copied into final locals so the anonymous Record can capture
				// them.
				LinkInfo linkInfo = itCoocLinks.next();

				final String fkind = linkInfo.getLinkType().toString();
				final String fconcept1 = linkInfo.getSourceTerm();
				final String ftype1 = linkInfo.getSourceType();
				final int fsimilarity = linkInfo.getiValue();
				final int fnbdocs = linkInfo.getNbLinks();
				final String fconcept2 = linkInfo.getTargetTerm();
				final String ftype2 = linkInfo.getTargetType();

				Record record = new Record() {
					public DataVal getField(int pos) {
						// Field order is kind, source term, source type, similarity, link count,
						// target term, target type, then an empty string at 7. Any other position
						// returns null.
						if (pos == 0) {
							return new StringVal(fkind);
						} else if (pos == 1) {
							return new StringVal(fconcept1);
						} else if (pos == 2) {
							return new StringVal(ftype1);
						} else if (pos == 3) {
							return new IntVal(fsimilarity);
						} else if (pos == 4) {
							return new IntVal(fnbdocs);
						} else if (pos == 5) {
							return new StringVal(fconcept2);
						} else if (pos == 6) {
						return new StringVal(ftype2);
						} else if (pos == 7) {
							return new StringVal("");
						}
						return null;
					}

					public int getNumFields() {
					    return 8;
					}
				};
				return record;
			}

			public float getProgress() {
				// Progress is always 0, whatever the position in the stream.
				return 0;
			}
		};
	}
}
