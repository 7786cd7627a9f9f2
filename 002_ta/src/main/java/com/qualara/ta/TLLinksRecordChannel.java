/*
 * Supplies the map input records for the TextLink links job from a text analysis repository
 * folder. The constructor opens a link reader and a TLA reader on that folder and starts a single
 * TLA iterator, which the record iterator consumes. hasNext expands each matching TLA with
 * makeInputRecordsForTL and buffers the results, and next wraps them as five-field records in the
 * order given by getDataModel. Both readers are closed once hasNext runs out of TLAs, so the
 * channel supports one pass.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to generate the map inputs for the MR job to create the TextLink Links.
 *
 * The term link artifacts of the given repository are read, and only those whose type pattern is
 * "Unknown_+_Negative" or "Unknown_+_Positive" are used. For each of them, the first term is expanded into one
 * record per generic link path ("has_gen" and/or "has_gen_sem") to its top term, while the second term is output
 * only as its type.
 */
public class TLLinksRecordChannel implements RecordChannel {
	/**
	 * Only these link types are followed when walking from a term up to its top terms.
	 */
	static final EnumSet<LinkType> genericLinkTypes =
			EnumSet.of(LinkType.HAS_GEN, LinkType.HAS_GEN_SEM);

	/**
	 * The readers and the iterator are opened by the constructor and shared by every iterator this
	 * channel returns.
	 */
	private LinkReaderLucene linkReader = null;
	private TLAReaderLucene tlaReader = null;
	private Iterator<TLAInfo> tlaIterator = null;


	/**
	 * Any StorageException while opening is rethrown as a RuntimeException, so the channel is
	 * either fully open or not created.
	 */
	public TLLinksRecordChannel(final String repositoryRootDir) {
		try {
			this.linkReader = new LinkReaderLucene(repositoryRootDir, "link");
			this.linkReader.open();
			this.tlaReader = new TLAReaderLucene();
			this.tlaReader.setStoragePath(repositoryRootDir);
			this.tlaReader.open();
			this.tlaIterator = this.tlaReader.getTlas();
		} catch (StorageException e) {
			// wrap into a runtime exception so as not to propagate beyond our interface
			throw new RuntimeException(e);
		}
	}

	@Override
	public DataModel getDataModel() {
		// The field order here must match the positions used by getField: 0 topTerms, 1
		// typePattern, 2 termPattern, 3 gNbD, 4 ListPaths.
		return new DataModel() {
			{
				fields = new Fields() {
					{
						addField(new Field() {
							{
								name = "topTerms";
								storage = Storage.STRING;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "typePattern";
								storage = Storage.STRING;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "termPattern";
								storage = Storage.STRING;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "gNbD";
								storage = Storage.INT;
								measure = Measure.DISCRETE;
							}
						});
						addField(new Field() {
							{
								name = "ListPaths";
								storage = Storage.STRING;
								measure = Measure.DISCRETE;
							}
						});
					}
				};
			}
		};
	}

	public String getName() {
		return "TextLinkLinkerRecordChannel";
	}

	@Override
	public RecordIterator getRecordIterator() {
		return new RecordIterator() {
			private List<TextLinkLinkerRecord> records;
			private Iterator<TextLinkLinkerRecord> itRecords = null;

			@Override
			public boolean hasNext() {
				// Buffered records from the current TLA are served before the next TLA is read.
				if (itRecords != null && itRecords.hasNext()) {
					return true;
				}
				// find next tlaInfo that makes it...
				while (tlaIterator.hasNext()) {
					records = new ArrayList<TextLinkLinkerRecord>();
					TLAInfo tlaInfo = tlaIterator.next();
					String typePattern = tlaInfo.getTypePattern();
					String termPattern = tlaInfo.getTermPattern();
					// type pattern filter
					if (typePattern != null && termPattern != null && (typePattern.equals("Unknown_+_Negative")
							|| typePattern.equals("Unknown_+_Positive"))) {
						long gNbD = tlaInfo.getGlobalFreq();
						List<String> terms = tlaInfo.getTermsFromTermPattern();
						List<String> types = tlaInfo.getTypesFromTypePattern();
						assert terms.size() == types.size();
						// Only the first term is expanded through paths and the second becomes its
						// type alone, so the assertions expect two-term patterns.
						boolean[] slotsToUse = { true, false };
						assert slotsToUse.length == types.size();
						TextLinkLinkerRecord record = new TextLinkLinkerRecord();
						record.typePattern = typePattern;
						record.termPattern = termPattern;
						record.gNbD = gNbD;
						try {
							makeInputRecordsForTL(linkReader, slotsToUse, terms, 0, types, record, records);
						} catch (StorageException e) {
							// just wrap w/ runtime
							throw new RuntimeException(e);
						}
						// A matching TLA whose first term has no path to a top term yields no
						// records, and the loop moves to the next TLA.
						if (!records.isEmpty()) {
							itRecords = records.iterator();
							return true;
						}
					}
				}
				// all TLAs consumed: release the readers
				try {
					// The readers are closed as soon as no TLA remains.
					linkReader.close();
					tlaReader.close();
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}
				return false;

			}

			@Override
			public Record next() {
				// hasNext must return true before next is called, because itRecords is null until
				// hasNext has buffered records.
				final TextLinkLinkerRecord rec = itRecords.next();
				return new Record() {

					@Override
					public DataVal getField(int pos) {
						if (pos == 0) {
							// Top terms are joined with tabs, so ["food", "<Negative>"] becomes
							// "food\tNegative" with the angle brackets kept, that is
							// "food\t<Negative>".
							return new StringVal(createTabList(rec.topTerms));
						} else if (pos == 1) {
							return new StringVal(rec.typePattern);
						} else if (pos == 2) {
							return new StringVal(rec.termPattern);
						} else if (pos == 3) {
							return new IntVal(rec.gNbD);
						} else if (pos == 4) {
							return new StringVal(createTabList(rec.paths));
						}
						// Positions beyond the five fields give null.
						return null;
					}

					private String createTabList(List<String> list) {
						String result = "";
						for (String elem : list) {
							if (!result.isEmpty()) {
								// '\t' is the list separator
								result += "\t";
							}
							result += elem;
						}
						return result;
					}

					@Override
					public int getNumFields() {
						return 5;
					}
				};
			}

			// A constant 0 is returned because the total number of records is not known in
			// advance.
			public float getProgress() {
				// progress is not tracked
				return 0;
			}
		};
	}

	/**
	 * Holds one output row while it is built; the copy constructor gives each recursion branch its
	 * own lists.
	 */
	private class TextLinkLinkerRecord {
		List<String> topTerms = new ArrayList<String>();
		String typePattern;
		String termPattern;
		long gNbD = -1;
		List<String> paths = new ArrayList<String>();

		TextLinkLinkerRecord() {
		}

		TextLinkLinkerRecord(TextLinkLinkerRecord r) {
			topTerms.addAll(r.topTerms);
			typePattern = r.typePattern;
			termPattern = r.termPattern;
			paths.addAll(r.paths);
			gNbD = r.gNbD;
		}
	}

	/**
	 * The recursion goes one term at a time, and each path of an expanded term starts its own
	 * branch. For example, a first term with two paths to the top and an unexpanded second term
	 * give two records: [top1, "<type2>"] with paths [path1, ""], and [top2, "<type2>"] with paths
	 * [path2, ""].
	 */
	private void makeInputRecordsForTL(LinkReader linkReader, boolean[] slotsToUse, List<String> terms, int termIndex,
			List<String> types, TextLinkLinkerRecord currentRecord, List<TextLinkLinkerRecord> records)
					throws StorageException {

		// Once every term has been handled, the finished record is added.
		if (termIndex >= terms.size()) {
			records.add(currentRecord);
			return;
		}
		if (slotsToUse[termIndex]) {
			// use paths for this term
			String term = terms.get(termIndex);
			for (List<LinkInfo> path : linkReader.getPathsToTop(term, genericLinkTypes)) {
				// The target of a path's last link is its top term, which is stored apart from the
				// path string.
				LinkInfo lastLink = path.get(path.size() - 1);
				String topTerm = lastLink.getTargetTerm();
				String pathStringWithoutTop = linkPathToString(path);
				TextLinkLinkerRecord nextRecord = new TextLinkLinkerRecord(currentRecord);
				nextRecord.topTerms.add(topTerm);
				nextRecord.paths.add(pathStringWithoutTop);
				makeInputRecordsForTL(linkReader, slotsToUse, terms, termIndex + 1, types, nextRecord, records);
			}
		} else {
			// ignore path for this term, i.e. only output type
			TextLinkLinkerRecord nextRecord = new TextLinkLinkerRecord(currentRecord);
			String type = types.get(termIndex);
			nextRecord.topTerms.add("<" + type + ">");
			nextRecord.paths.add("");
			makeInputRecordsForTL(linkReader, slotsToUse, terms, termIndex + 1, types, nextRecord, records);
		}
	}

	/**
	 * Lists the source terms of the path, each followed by "-S->" for a has_gen_sem link or "-G->" otherwise.
	 */
	private static String linkPathToString(List<LinkInfo> path) {
		// For links A to B (has_gen) and B to C (has_gen_sem) the result is "[A-G->,B-S->]"; the
		// top term C does not appear.
		StringBuilder sb = new StringBuilder();

		sb.append('[');
		int i = 0;
		for (LinkInfo link : path) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(link.getSourceTerm());
			LinkType linkType = link.getLinkType();
			String linkTypeFlag = "-G->";
			if (linkType == LinkType.HAS_GEN_SEM) {
				linkTypeFlag = "-S->";
			}
			sb.append(linkTypeFlag);
			i++;
		}
		sb.append(']');

		return sb.toString();
	}
}
