/*
 * Supplies ComponentLink records to a pull-based analytic framework from one of two sources: a
 * given list of WordLink objects, or a folder of binary part files parsed record by record. In
 * file mode, the iterator's hasNext decodes each binary record into a WordNormalizerRecord_MR,
 * asks the WordNormalizer_MR for its links and buffers them in a queue, while next only polls that
 * queue, so hasNext must come before each next. Which mode is used depends only on whether the
 * path field is null, and only the list constructor leaves it null. Iterators from one channel
 * share the same parser iterator or list iterator, so a second iterator carries on from where the
 * first stopped.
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ComponentLinkRecordChannel implements RecordChannel {

	/** logger */
	private static final Logger log = Logger.getLogger(ComponentLinkRecordChannel.class);
	
	// Member variables
	private Iterator<Record> itRec = null;
	/**
	 * Holds all part files chained into one stream, and is kept so the file-mode iterator can
	 * close it when parsing ends.
	 */
	private InputStream inputStream = null;
	private Path wordNormalizerRecordsPath = null;
	private WordNormalizer_MR wordNormalizerMR = null;
	/**
	 * Set only by the list constructor; the list-mode iterator consumes itwordlink directly.
	 */
	List<WordLink> lwordlink = null;
	Iterator<WordLink> itwordlink = null;
	
	
	public ComponentLinkRecordChannel(Path wordNormalizerRecordsPath , Dictionary dictionary, WordNormalizer_MR wordNormalizerMR) throws GrouperException {
		this.wordNormalizerRecordsPath = wordNormalizerRecordsPath;
		this.wordNormalizerMR = wordNormalizerMR;
		
		// The parser reads the chained stream with empty properties and yields records lazily
		// through itRec, so no record is decoded until hasNext asks for one.
		AsbfParser binParser = new AsbfParser();
		Properties properties = new Properties();
		this.inputStream = getWordNormalizerRecords(wordNormalizerRecordsPath);
		binParser.init(this.inputStream, properties);
		
		itRec = binParser.iterator();	
	}
	

	/**
	 * Leaves wordNormalizerRecordsPath null, which makes getRecordIterator use list mode.
	 */
	public ComponentLinkRecordChannel(List<WordLink> lwordlink, Dictionary dictionary ) {
		this.lwordlink = lwordlink;
		itwordlink = lwordlink.iterator();
	}


	@Override
	public DataModel getDataModel() {
		return ComponentLinkMRRecord.getDataModel();
	}
	
	
	public String getName() {
		return "ComponentLink";
	}

	
	@Override
	public RecordIterator getRecordIterator() {
		
		if ( this.wordNormalizerRecordsPath == null ) {
			
			return new RecordIterator() {
				public float getProgress() {
					return 0;
				}

				@Override
				public boolean hasNext() {
					return itwordlink.hasNext();
				}

				@Override
				public Record next() {
					// Each WordLink maps one-to-one onto a record, and the list iterator throws
					// NoSuchElementException once the list is exhausted.
					WordLink link = itwordlink.next();
					return new ComponentLinkMRRecord(link.getSourceForm(), link.getLinkType(), link.getTargetForm());
				}
			};

		}
		
		return new RecordIterator() {
			
			// Buffers the links made from one or more records; nbrec counts the records taken from
			// the shared parser iterator.
			Queue<ComponentLinkMRRecord> links = new LinkedList<ComponentLinkMRRecord>();
			int nbrec = 0;
			int nblinks_spellcorrector = 0;
			int nblinks_componentlinker = 0;
			int nblinks_compoundanalyser = 0;

			public float getProgress() {
				return 0;
			}

			@Override
			public boolean hasNext() {
				
				// Links still queued are handed out before any further record is read.
				if ( ! links.isEmpty() ) {
					return true;
				}
				
				// queue is empty, search for next records
				if ( ! itRec.hasNext() ) {
					if (log.isEnabledFor(Level.INFO)) {
						log.info("component link initialisation completed");
					}
					return false;
				}
				
				
				// queue is empty, it is necessary to parse the records
				do {
					
					// Records are read until one yields links or the input ends; for example, if
					// three records yield nothing and the fourth yields two links, one hasNext
					// call reads four records and queues two links.
					Record rec = itRec.next();
					nbrec++;
					
					// Logs progress once every 100000 records read.
					if ( nbrec % 100000 == 0 ) {
						if (log.isEnabledFor(Level.INFO)) {
							log.info("component link generation: links spellcorrector="+nblinks_spellcorrector+" componentlinker="+nblinks_componentlinker+" coumpoundanalyzer="+nblinks_compoundanalyser);
						}
					}
					
					// transform the binary record into a WordNormalizerRecord_MR record
	        		String key = ((StringVal)rec.getField(0)).getVal();
	        		// Fields 0, 1, 3 to 7 must be StringVal and field 2 IntVal, or the cast throws
	        		// ClassCastException; fields 6 and 7 must name existing enum constants, or
	        		// valueOf throws IllegalArgumentException.
	        		String sourceWord = ((StringVal)rec.getField(1)).getVal();
	        		long nbOcc = ((IntVal)rec.getField(2)).getVal();
	        		String pathString = ((StringVal)rec.getField(3)).getVal();
	        		String targetsString = ((StringVal)rec.getField(4)).getVal();
	        		// parseBoolean yields true only for "true" in any case; anything else is
	        		// false.
	        		boolean isTerm = Boolean.parseBoolean(((StringVal)rec.getField(5)).getVal());
	        		WordNormalizerRecord_MR.RecordType recordType = WordNormalizerRecord_MR.RecordType.valueOf(((StringVal)rec.getField(6)).getVal());
	        		WordNormalizerRecord_MR.RecordStatus recordStatus = WordNormalizerRecord_MR.RecordStatus.valueOf(((StringVal)rec.getField(7)).getVal());
					
	        		// create a WordNormalizerRecord_MR for this record
	        		WordNormalizerRecord_MR wordNormalizerRecord = new WordNormalizerRecord_MR(key, sourceWord, nbOcc, pathString, targetsString, isTerm, recordType, recordStatus);
	        		 
	        		// apply the wordNormalizerMR to generate the equivalence links from this record
					List<WordLink> wordLinks = wordNormalizerMR.makeLinks(wordNormalizerRecord);
			        
					
					for (WordLink wordLink : wordLinks) {
						// create a ComponentLinkMRRecord
						ComponentLinkMRRecord componentLinkRecord = new ComponentLinkMRRecord(wordLink.getSourceForm(), wordLink.getLinkType(), wordLink.getTargetForm());
						
						// add the ComponentLinkMRRecord to the queue
						links.add(componentLinkRecord);
					}
				
				} while ( links.isEmpty() && itRec.hasNext() );

				if ( ! links.isEmpty() ) {
					return true;
				}
				
				// Reached only when a parsing pass ends with no links left, and a failed close is
				// logged, not thrown.
				try {
					inputStream.close();
				} catch (IOException e) {
					if (log.isEnabledFor(Level.WARN)) {
						log.warn("error while closing " + wordNormalizerRecordsPath);
					}
				}
				
				return false;
				
			}

			@Override
			public Record next() {
				// poll returns null when the queue is empty, so calling next without a true
				// hasNext gives null.
				return links.poll();
			}
		};
		

	}
	
	
 
	/**
	 * Opens every entry of the folder as a file under that folder and chains them in readFolder's
	 * order, so the parser sees one continuous stream; it returns null when the path string is
	 * null.
	 */
	private InputStream getWordNormalizerRecords(Path wordNormalizerRecordsPath) throws GrouperException {
  
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
	    InputStream inWordNormalizer = null;
		String fileName = wordNormalizerRecordsPath.asString();

		if(fileName!=null){
	  		Vector<InputStream> lparts = new Vector<InputStream>();

			List<Path> lpath = fs.readFolder(new Path(fileName));
	  		for (Path path : lpath) {
	  			lparts.add(fs.readFile(new Path(fileName).appendPart(path.asString())));
			}
	  	
			inWordNormalizer = new SequenceInputStream(lparts.elements());
			
		}
		
		return inWordNormalizer;
	}

		

}
