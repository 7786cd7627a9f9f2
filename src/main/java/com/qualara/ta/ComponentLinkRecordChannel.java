/*
 * Feeds component-link records to a pull-based record consumer in one of two modes, chosen by
 * which constructor ran. In map mode, every part file under a folder is chained into one stream
 * and parsed as binary records. Each record is rebuilt as a word normalizer record, expanded by
 * the supplied normalizer into word links, and each link is emitted as a component link record. In
 * reduce mode, an in-memory list of word links is emitted directly. getRecordIterator tells the
 * two modes apart by whether the records path is null.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizer_MR;
import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.ComponentLinkMRRecord;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MapReduce input source channel for component links
 */
public class ComponentLinkRecordChannel implements RecordChannel {
	static private final Logger log = LogManager
			.getLogger(ComponentLinkRecordChannel.class);

	/**
	 * Parser iterator over the word normalizer records, set only by the map-phase constructor;
	 * every iterator this channel hands out reads from this same cursor.
	 */
	private Iterator<Record> itRec = null;
	/**
	 * Concatenation of all part files, kept so the map iterator can close it once the records run
	 * out.
	 */
	private InputStream inputStream = null;
	/**
	 * Left null by the reduce constructor, and that null is what selects the reduce iterator in
	 * getRecordIterator.
	 */
	private Path wordNormalizerRecordsPath = null;
	private WordNormalizer_MR wordNormalizerMR = null;

	/**
	 * Reduce-phase input; both of these fields stay null in map mode.
	 */
	List<WordLink> lwordlink = null;
	Iterator<WordLink> itwordlink = null;

	/**
	 * Constructor for phase 1
	 * 
	 * @param wordNormalizerRecordsPath
	 * @param dm
	 * @param wordNormalizerMR
	 */
	public ComponentLinkRecordChannel(Path wordNormalizerRecordsPath,
			Dictionary dm, WordNormalizer_MR wordNormalizerMR)
			throws GrouperException {
		this.wordNormalizerRecordsPath = wordNormalizerRecordsPath;

		this.wordNormalizerMR = wordNormalizerMR;
		// create the parser here as it is done once per file.
		AsbfParser binParser = new AsbfParser();
		Properties properties = new Properties();
		// The stream is opened before init because the parser is handed it, and itRec is taken
		// only from the initialized parser.
		inputStream = getWordNormalizerRecords(this.wordNormalizerRecordsPath);
		binParser.init(inputStream, properties);
		itRec = binParser.iterator();

	}

	/**
	 * Constructor used for reduce phase
	 * 
	 * @param lwordlink
	 * @param dm
	 */
	public ComponentLinkRecordChannel(List<WordLink> lwordlink, Dictionary dm) {
		this.lwordlink = lwordlink;
		itwordlink = lwordlink.iterator();
	}

	/**
	 * Get the DataModel for component link records
	 * 
	 */
	public DataModel getDataModel() {
		return ComponentLinkMRRecord.getDataModel();
	}

	public String getName() {
		return "ComponentLink";
	}

	/**
	 * record iterator for WordNormalizerRecord_MR : used also for component link
	 * records
	 * 
	 */
	public RecordIterator getRecordIterator() {
		// Reduce mode: the path is null only when the list constructor ran.
		if (wordNormalizerRecordsPath == null) // reduce case
		{

			return new RecordIterator() {

				public boolean hasNext() {
					return itwordlink.hasNext();
				}

				/**
				 * get one LninkRecord and converts it back to the IBDM
				 * standard
				 */
				public Record next() {

					// Each link maps one-to-one to a record of source form, link type and target
					// form, so the list size is the record count.
					WordLink link = itwordlink.next();

					return new ComponentLinkMRRecord(link.getSourceForm(),
							link.getLinkType(), link.getTargetForm());
				}

				// Progress is reported as 0 in both modes.
				public float getProgress() {
					return 0;
				}
			};
		} else // mapping phase
		{
			// for mapping phase, we are parsing Word Normalizer records
			return new RecordIterator() {

				// One input record can yield zero, one or several links, so hasNext fills this
				// buffer and next drains it.
				Queue<ComponentLinkMRRecord> links = new LinkedList<ComponentLinkMRRecord>();
				int nbrec = 0;
				int nblinks_spellcorrector = 0;
				int nblinks_componentlinker = 0;
				int nblinks_compoundanalyser = 0;

				public boolean hasNext() {
					// Links still buffered from an earlier record are served before any more input
					// is read.
					if (!links.isEmpty())
						return true;

					// we still need more links => goes through the all set of
					// indexes
					if (!itRec.hasNext()) {
						if (log.isEnabled(Level.INFO))
							log.info("component link initialisation completed");
						return false; // all done
					}

					// Reads records until one yields at least one link or the input ends, so
					// records without links are passed over; if three records give 0, 0 and 2
					// links, this loop reads all three and queues two.
					do {
						Record rec = itRec.next();
						nbrec++;

						// Progress is logged on every 100,000th record read.
						if (nbrec % 100000 == 0) {
							if (log.isEnabled(Level.INFO))
								log.info("component link generation: links spellcorrector="
										+ nblinks_spellcorrector
										+ " componentlinker="
										+ nblinks_componentlinker
										+ " coumpoundanalyzer="
										+ nblinks_compoundanalyser);
						}

						// Fields are read by position and cast, so each record must hold, in
						// order: key, source word, occurrence count, path, targets, term flag,
						// record type and record status, and the last two must name enum constants
						// or valueOf throws.
						String key = ((StringVal) rec.getField(0)).getVal();
						String sourceWord = ((StringVal) rec.getField(1))
								.getVal();
						long nbOcc = ((IntVal) rec.getField(2)).getVal();
						String pathString = ((StringVal) rec.getField(3))
								.getVal();
						String targetsString = ((StringVal) rec.getField(4))
								.getVal();
						boolean isTerm = Boolean
								.parseBoolean(((StringVal) rec.getField(5))
										.getVal());
						WordNormalizerRecord_MR.RecordType recordType = WordNormalizerRecord_MR.RecordType
								.valueOf(((StringVal) rec.getField(6)).getVal());
						WordNormalizerRecord_MR.RecordStatus recordStatus = WordNormalizerRecord_MR.RecordStatus
								.valueOf(((StringVal) rec.getField(7)).getVal());

						WordNormalizerRecord_MR wordNormalizerRecord = new WordNormalizerRecord_MR(
								key, sourceWord, nbOcc, pathString,
								targetsString, isTerm, recordType, recordStatus);
						// The normalizer passed to the constructor decides which links a record
						// yields.
						List<WordLink> wordLinks = wordNormalizerMR
								.makeLinks(wordNormalizerRecord);

						for (WordLink wordLink : wordLinks) {
							ComponentLinkMRRecord componentLinkRecord = new ComponentLinkMRRecord(
									wordLink.getSourceForm(),
									wordLink.getLinkType(),
									wordLink.getTargetForm());
							links.add(componentLinkRecord);
						}
					} while (links.isEmpty() && itRec.hasNext());
					// if we did not found any link it's finished

					if (!links.isEmpty())
						return true;
					// clean the inputStream
					try {
						// Reached when the input ended without queuing a link, so the chained part
						// streams are released here.
						inputStream.close();
					} catch (IOException e) {
						if (log.isEnabled(Level.WARN))
							log.warn("error while closing "
									+ wordNormalizerRecordsPath);
					}

					return false;
				}

				/**
				 * get one linkRecord and converts it back to the IBDM standard
				 */
				public Record next() {
					// poll returns null on an empty queue, so next must follow a hasNext that
					// returned true.
					ComponentLinkMRRecord rec = links.poll();
					return rec;
				}

				public float getProgress() {
					return 0;
				}

			};
		}
	}

	/**
	 * get the WordNormalizerFile
	 * 
	 * @param wordNormalizerRecordsPath
	 * @throws GrouperException
	 */
	private InputStream getWordNormalizerRecords(
			Path wordNormalizerRecordsPath) throws GrouperException {
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(
				FileSystemProvider.class);

		String fileName = wordNormalizerRecordsPath.asString();
		if (fileName != null) {
			Vector<InputStream> lparts = new Vector<InputStream>();
			// The path names a folder; each entry listed in it is opened and appended in listing
			// order, so record order follows the order readFolder returns.
			List<Path> lpath = fs.readFolder(new Path(fileName));
			for (Path path : lpath)
				lparts.add(fs.readFile(new Path(fileName).appendPart(path
						.asString())));
			return new SequenceInputStream(lparts.elements());

		}
		// A null path string yields no stream.
		return null;
	}

}
