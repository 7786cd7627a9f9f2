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

public class TLLinksRecordChannel implements RecordChannel {

	/**
	 * Link types followed when walking from a term up to its top generic terms; a HAS_GEN_SEM link
	 * prints as "-S->" in a path, any other as "-G->".
	 */
	static final EnumSet<LinkType> genericLinkTypes = EnumSet.of(LinkType.HAS_GEN, LinkType.HAS_GEN_SEM);

	private LinkReaderLucene linkReader = null;
	private TLAReaderLucene tlaReader = null;
	private Iterator<TLAInfo> tlaIterator = null;

	private String topicTypeName = "Unknown";

	/**
	 * Both readers stay open until hasNext finds no further TLA; a StorageException while opening
	 * is rethrown unchecked.
	 */
	public TLLinksRecordChannel(final String repositoryRootDir, final String topicTypeName) {
		this.topicTypeName = topicTypeName;

		try {
			linkReader = new LinkReaderLucene(repositoryRootDir, "link");
			linkReader.open();

			tlaReader = new TLAReaderLucene();
			tlaReader.setStoragePath(repositoryRootDir);
			tlaReader.open();
			tlaIterator = tlaReader.getTlas();
		} catch (StorageException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public DataModel getDataModel() {

		DataModel dataModel = new DataModel() {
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
		return dataModel;
	}

	public String getName() {
		return "TextLinkLinkerRecordChannel";
	}

	@Override
	public RecordIterator getRecordIterator() {

		RecordIterator recordIterator = new RecordIterator() {

			private List<TextLinkLinkerRecord> records;
			private Iterator<TextLinkLinkerRecord> itRecords = null;

			@Override
			public boolean hasNext() {
				// Buffered records from the current TLA are drained before the next TLA is read.
				if (itRecords != null && itRecords.hasNext()) {
					return true;
				}

				// generate the list of next linker records
				while (tlaIterator.hasNext()) {

					records = new ArrayList<TextLinkLinkerRecord>();

					TLAInfo tlaInfo = tlaIterator.next();
					String typePattern = tlaInfo.getTypePattern();
					String termPattern = tlaInfo.getTermPattern();

					// skip TLAs without type or term pattern
					if (typePattern == null || termPattern == null) {
						continue;
					}

					// skip if no record must be generated for this TLInstance (means no slot with topic type)
					long gNbD = tlaInfo.getGlobalFreq();
					List<String> terms = tlaInfo.getTermsFromTermPattern();
					List<String> types = tlaInfo.getTypesFromTypePattern();

					assert (terms.size() == types.size());

					// if only one object in the TL, fake a second +_. object for the linker algo
					if (terms.size() == 1) {
						// A single-object TL gets a second "." object typed "<>" so it has two
						// slots; that slot later yields the top term "<>".
						termPattern += "_+_.";
						typePattern += "_+_<>";
						terms.add(".");
						types.add("<>");
					}

					// Null means no slot has the topic type, so the TLA yields no record.
					boolean[] slotsToUse = calculateSlotsToUse(types, topicTypeName);
					if (slotsToUse == null) {
						continue;
					}

					TextLinkLinkerRecord record = new TextLinkLinkerRecord();
					record.typePattern = typePattern;
					record.termPattern = termPattern;
					record.gNbD = gNbD;

					try {
						makeInputRecordsForTL(linkReader, slotsToUse, terms, 0, types, record, records);
					} catch (StorageException e) {
						throw new RuntimeException(e);
					}

					// A TLA that yields no records is skipped and the loop reads the next one.
					if (!records.isEmpty()) {
						itRecords = records.iterator();
						return true;
					}
				}
				// we are at the end of the iteration close the readers and return false;
				try {
					// Reached only once the TLA iterator is exhausted; the readers are closed here
					// and nowhere else.
					linkReader.close();
					tlaReader.close();
					return false;
				} catch (StorageException e) {
					throw new RuntimeException(e);
				}
			}

			// Only the first slot whose type equals topicType is marked, so at most one slot is
			// used. For example, types [Color, Fruit, Color] with topic Color give [true, false,
			// false].
			private boolean[] calculateSlotsToUse(List<String> types, String topicType) {
				boolean[] slotsToUse = new boolean[types.size()];
				boolean foundSlot = false;
				for (int i = 0; i < types.size(); i++) {
					String typeName = types.get(i);
					boolean isTopicType = typeName.equals(topicType);
					if (isTopicType && !foundSlot) {
						slotsToUse[i] = isTopicType;
					} else {
						slotsToUse[i] = false;
					}
					if (isTopicType) {
						foundSlot = true;
					}
				}

				return foundSlot ? slotsToUse : null;
			}

			@Override
			public Record next() {

				// Requires a preceding hasNext() that returned true; otherwise itRecords may be
				// null or exhausted.
				TextLinkLinkerRecord rec = itRecords.next();

				return new Record() {

					@Override
					public DataVal getField(int pos) {
						// Positions follow the field order declared in getDataModel.
						if (pos == 0) {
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
						// Positions outside 0 to 4 have no field.
						return null;
					}

					// Elements are joined with tabs, and an empty list gives an empty string.
					private String createTabList(List<String> list) {
						String result = "";
						for (String elem : list) {
							if (!result.isEmpty()) {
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

			// Progress is not tracked.
			public float getProgress() {
				return 0.0f;
			}
		};

		return recordIterator;
	}

	// /////////////////////////////////////////////////////
	// GENERATION OF RECORDS FROM A TLA INFO FOR THE
	// LINKER
	// /////////////////////////////////////////////////////
	// A single TLA will produce a list of records. Any path to a top term for
	// each object will produce a new record.

	private class TextLinkLinkerRecord {
		List<String> topTerms; // object that takes all top terms of the linker
								// path
		String typePattern; // "+_-_." for instance for Value
		String termPattern; // "apple+color_-_." for instance for Value
		long gNbD; // could be the total tf , or nbD, depending on what we want
		List<String> paths; // object that takes all generic paths of the linker

		TextLinkLinkerRecord() {
			topTerms = new ArrayList<String>();
			typePattern = null;
			termPattern = null;
			// -1 marks a count that has not yet been set from the TLA.
			gNbD = -1;
			paths = new ArrayList<String>();
		}

		/**
		 * Lists are copied so that sibling branches of the recursion do not append to each other's
		 * terms and paths.
		 */
		TextLinkLinkerRecord(TextLinkLinkerRecord r) {
			topTerms = new ArrayList<String>();
			topTerms.addAll(r.topTerms);
			typePattern = r.typePattern;
			termPattern = r.termPattern;
			paths = new ArrayList<String>();
			paths.addAll(r.paths);
			gNbD = r.gNbD;
		}
	}

	/** Recursively generate all linker record for a given TLA
	 * @param linkReader
	 *            a link repository reader
	 * @param slotsToUse
	 *            a boolean array that tells what slots to use for the linker
	 *            (ie change to top or remove depending on what slot we have)
	 * @param terms
	 *            the list of terms in the current TLA under study
	 * @param termIndex
	 *            the current slot index in the TLA under study, in "terms"
	 * @param types
	 *            the list of types in the current TLA under study
	 * @param currentRecord
	 *            the current record (incrementally filled for the current TLA)
	 * @param records
	 *            the list of the records (a TLA will produce N records), we add
	 *            the new records to that list
	 * @throws StorageException
	 *            if the link repository cannot be read
	 */
	private void makeInputRecordsForTL(LinkReader linkReader, boolean[] slotsToUse, List<String> terms, int termIndex, List<String> types,
			TextLinkLinkerRecord currentRecord, List<TextLinkLinkerRecord> records) throws StorageException {
		// we reach the last slot, the current record is full, add it to the record list and return
		if (termIndex >= terms.size()) {
			// Each branch owns its copy, so the record can be stored as is.
			records.add(currentRecord); // those records are complete
			return;
		}

		// recursively adds the possible records
		if (slotsToUse[termIndex]) {
			// this slot is used for the linker, its value is replaced by the top term of each of
			// its links
			String term = terms.get(termIndex);
			List<List<LinkInfo>> paths = linkReader.getPathsToTop(term, genericLinkTypes);
			// if term does not have a top generic label, we still add the record, with the terms itself as the top term
			if (paths.isEmpty()) {
				// A self-link makes the term its own top term, and its path prints as
				// "[term-G->]".
				LinkInfo link = new LinkInfo(term, LinkType.HAS_GEN, term);
				List<LinkInfo> path = new ArrayList<LinkInfo>(1);
				path.add(link);
				paths.add(path);
			}
			for (List<LinkInfo> path : paths) {

				// The top term is the target of the last link on the path.
				LinkInfo lastLink = path.get(path.size() - 1);
				String topTerm = lastLink.getTargetTerm();
				// Only source terms and arrows appear. For example, apple HAS_GEN fruit
				// HAS_GEN_SEM food gives "[apple-G->,fruit-S->]".
				String pathStringWithoutTop = linkPathToString(path);

				TextLinkLinkerRecord nextRecord = new TextLinkLinkerRecord(currentRecord);
				nextRecord.topTerms.add(topTerm);
				nextRecord.paths.add(pathStringWithoutTop);

				makeInputRecordsForTL(linkReader, slotsToUse, terms, termIndex + 1, types, nextRecord, records);
			}
		} else {
			// the value is replaced by its value type (for unused variables)
			TextLinkLinkerRecord nextRecord = new TextLinkLinkerRecord(currentRecord);
			String type = types.get(termIndex);
			String typeName = type;
			// The padding type "<>" must not be wrapped twice, so it becomes "<>" rather than
			// "<<>>".
			if (type.equals("<>")) {
				typeName = "";
			}
			nextRecord.topTerms.add("<" + typeName + ">");
			nextRecord.paths.add(" "); // space needed for reading the schema on writing to csv

			makeInputRecordsForTL(linkReader, slotsToUse, terms, termIndex + 1, types, nextRecord, records);
		}
	}


	private static String linkPathToString(List<LinkInfo> path) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		int i = 0;
		for(LinkInfo link: path) {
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
