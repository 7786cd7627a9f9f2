/*
 * Sets up a map task for text-analytics grouping. During init it reads the mapper execution stream
 * from the job properties and starts the engine. It then builds a Dictionary, a TermNormalizer and
 * a SynoRulesManager from a grouping SPSSML file and two shared data paths. The order matters: the
 * dictionary is built first because the normalizer is constructed with it, and the normalizer is
 * built before the synonym rules, which are initialised from it. getCustomContextInfo hands the
 * normalizer and rules manager on to the base class. drainChannel emits every record the stream
 * produces, keyed by a DualKey that pairs the record's key, or "out", with this task's id.
 */
package com.qualara.ta.job.grouping;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.extractor.NormalizedNonLing;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.ae.filesystem.FileSystemMeta;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.DualKey;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.PollMapperBase;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TAGroupingMapper extends PollMapperBase<BinRecord, BinRecord> {
	private static final Logger log = Logger.getLogger(TAGroupingMapper.class);

	private ExecutionStream exec;
	private Dictionary myDictionary = null;
	private TermNormalizer myTermNormalizer = null;
	private SynoRulesManager mySynoRulesManager = null;

	@Override
	public void init(TaskContext context) {
		try {
			final Date date = new Date();
			if (log.isEnabledFor(Level.INFO)) {
				log.info("TA Grouping Mapper initialisation started");
			}
			// Must come first, since jobProperties and fs are inherited fields that are used right
			// after it to read the execution stream.
			super.init(context);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug(jobProperties);
			}
			exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.mapper", fs);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Computting mapper E-XML: " + exec.toXmlString());
			}

			// fs is replaced by the registered provider only after the execution stream has been
			// read with the inherited value.
			fs = ServiceRegistrar.get().getService(FileSystemProvider.class);

			MapReduceHelpers.initEngine(context);

			// The language comes from the first component that carries a template_language
			// parameter.
			initDictionary(Language.valueOf(getLanguage(exec)));
			initTermNormalizer();

			if (log.isEnabledFor(Level.INFO)) {
				log.info("TA Grouping Mapper initialisation completed " + TimeUtil.getElapsedTime(date));
			}
		} catch (Exception e) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Fail starting execution ", e);
			}
			// Any failure, checked or not, aborts the task as an IllegalStateException rather than
			// leaving the task with null grouping resources.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Init the dictionary so TermNormalizer can be initialised for Normalizing terms.
	 * 
	 * @throws GrouperException
	 */
	private void initDictionary(Language language) throws GrouperException {
		this.myDictionary = new Dictionary(language);
		// Go words are loaded before the user resources from the SPSSML file.
		this.myDictionary.loadGoWords();
		String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(exec);
		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		// <<<<<<<<<< Reading resources from a SPSSML
		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
		this.myDictionary.loadUserResourceFromSpssml(inputSpssmlStream);
		IOUtils.close(inputSpssmlStream);
	}

	/**
	 * Initialize TermNormalizer with Spssml, component links, normalized nonlings
	 */
	private void initTermNormalizer() throws GrouperException, SPSSMLHelperException {
		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		String groupingInputSpssmlLocation = getGroupingInputSpssmlLocation(exec);
		// <<<<<<<<<< Reading resources from a SPSSML
		InputStream inputSpssmlStreamForTermNormalizer = new BufferedInputStream(fs.readFile(new Path(
				groupingInputSpssmlLocation)));
		// The SPSSML file is opened three times in all: here, in initDictionary, and for the raw
		// bean below. Each consumer gets its own fresh stream.
		this.myTermNormalizer = new TermNormalizer(this.myDictionary, inputSpssmlStreamForTermNormalizer);
		IOUtils.close(inputSpssmlStreamForTermNormalizer);

		String componentLinkRecordsPath = null;
		String normalizedNonLingsPath = null;
		// Each path stays null when its job property is absent.
		if (jobProperties.get("COMPONENTLINK_MAPPER_SHARED_DATA_PATH") != null) {
			componentLinkRecordsPath = jobProperties.get("COMPONENTLINK_MAPPER_SHARED_DATA_PATH");
		}
		if (jobProperties.get("NORMALIZED_NONLING_MAPPER_SHARED_DATA_PATH") != null) {
			normalizedNonLingsPath = jobProperties.get("NORMALIZED_NONLING_MAPPER_SHARED_DATA_PATH");
		}

		String lang = getLanguage(exec);
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Grouping initialisation with language : " + lang);
		}

		if (log.isEnabledFor(Level.INFO)) {
			log.info("Load component link records from : " + componentLinkRecordsPath);
		}
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Load normalized non ling records from : " + normalizedNonLingsPath);
		}
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Load spssml from : " + groupingInputSpssmlLocation);
		}

		// Add component links
		this.myTermNormalizer.load(createComponentLinksIterator(new Path(componentLinkRecordsPath)));

		// This stream stays open until the synonym rules manager has been built from the bean.
		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));

		SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(inputSpssmlStream);

		// Add normalized non ling
		Iterable<NormalizedNonLing> normalizedNonLingIterator = createNormalizedNonLingIterator(new Path(
				normalizedNonLingsPath));
		// add synorules
		initSynonymRulesManager(bean, this.myTermNormalizer, normalizedNonLingIterator);

		IOUtils.close(inputSpssmlStream);
	}

	/**
	 * Map component link records to an iterator.
	 * 
	 * @param componentLinkRecordsPath
	 * @return
	 * @throws GrouperException
	 */
	private Iterable<WordLink> createComponentLinksIterator(Path componentLinkRecordsPath) throws GrouperException {
		AsbfParser binParser = new AsbfParser();

		Properties properties = new Properties();
		// For a directory, the stream is the concatenation of its numbered part files, as built by
		// getComponentLinkRecords.
		final InputStream inputStream = new BufferedInputStream(getComponentLinkRecords(componentLinkRecordsPath));
		binParser.init(inputStream, properties);

		final Iterator<Record> itRec = binParser.iterator();

		// Every iterator() call wraps the same underlying record iterator and counter. A second
		// iteration therefore continues from where the first stopped instead of starting over.
		return new Iterable<WordLink>() {
			int nbrec = 0;

			@Override
			public Iterator<WordLink> iterator() {
				return new Iterator<WordLink>() {
					@Override
					public boolean hasNext() {
						// Reaching the end logs the count and closes the underlying stream.
						boolean bHasNext = itRec.hasNext();
						if (!bHasNext) {
							if (log.isEnabledFor(Level.INFO))
								log.info("Number of Component Links loaded = " + nbrec);
							try {
								inputStream.close();
							} catch (IOException e) {
								throw new RuntimeException("error while closing input stream");
							}
						}
						return bHasNext;
					}

					@Override
					public WordLink next() {
						Record rec = itRec.next();

						// Each record carries three string fields: source form, link-type name and
						// target form. Field 1 is converted with LinkType.valueOf, so it must name
						// a LinkType constant.
						String sourceForm = ((StringVal) rec.getField(0)).getVal();
						LinkType linkType = LinkType.valueOf(((StringVal) rec.getField(1)).getVal());
						String targetForm = ((StringVal) rec.getField(2)).getVal();

						WordLink link = new WordLink(sourceForm, linkType, targetForm);
						nbrec++;
						return link;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("Not implemented");
					}
				};
			}
		};
	}

	/**
	 * Map CSV normalized non ling to an iterator.
	 * 
	 * @param normalizedNonLingsPath
	 * @return
	 */
	private Iterable<NormalizedNonLing> createNormalizedNonLingIterator(Path normalizedNonLingsPath) {
		ASGrouperEnvirProvider grouperEnvProvider = new ASGrouperEnvirProvider();
		grouperEnvProvider.setNormalizedNonLingsPath(normalizedNonLingsPath.asString());

		final CSVParser csvParser = new CSVParser();
		try {
			// The CSV source is opened as soon as the Iterable is created, not when it is
			// iterated. Open failures become RuntimeException, which init rethrows as
			// IllegalStateException.
			InputStream inputStream = new BufferedInputStream(grouperEnvProvider.getNormalizedNonLingsPath());
			csvParser.open(inputStream);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (GrouperException e) {
			throw new RuntimeException(e);
		}
		return new Iterable<NormalizedNonLing>() {

			// hasNext reads the next line into this shared field and next only builds from it.
			// Callers must therefore alternate exactly one hasNext with one next: a second hasNext
			// skips a line, and next without hasNext reuses the previous line.
			List<String> csvLine;
			int nbrec = 0;

			@Override
			public Iterator<NormalizedNonLing> iterator() {
				return new Iterator<NormalizedNonLing>() {

					@Override
					public boolean hasNext() {
						try {
							csvLine = csvParser.next();
							if (csvLine != null) {
								return true;
							} else {
								// The parser is closed once the data runs out, so the file is
								// released by simply draining the iterator.
								csvParser.close();
								if (log.isEnabledFor(Level.INFO))
									log.info("Number of NormalizedNonLing loaded = " + nbrec);
								return false;
							}
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}

					@Override
					public NormalizedNonLing next() {
						nbrec++;
						// Columns 0, 1 and 2 give the first, second and language arguments, and
						// -1, -1 fill the last two. For example, a line with columns "x", "y",
						// "ENGLISH" yields new NormalizedNonLing("x", "y",
						// Language.valueOf("ENGLISH"), -1, -1). Any column past the third is
						// ignored.
						return new NormalizedNonLing(csvLine.get(0), csvLine.get(1), Language.valueOf(csvLine.get(2)),
								-1, -1);
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("Not implemented");
					}
				};
			}
		};
	}

	/**
	 * Return an InputStream on the records path; a folder is read as its part-r-N files in order. Returns null if the
	 * path does not exist.
	 * 
	 * @param componentLinkRecordsPath
	 * @return InputStream
	 * @throws GrouperException
	 */
	private InputStream getComponentLinkRecords(Path componentLinkRecordsPath) throws GrouperException {
		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		if (fs.exists(componentLinkRecordsPath)) {
			FileSystemMeta metaData = fs.getMetaData(componentLinkRecordsPath);
			if (metaData.isDir()) {
				// Parts are probed from part-r-0 upward and the scan stops at the first missing
				// number. With part-r-0, part-r-1 and part-r-3 present, only the first two are
				// read. Every part is opened up front. A directory with no part-r-0 gives an empty
				// stream.
				Vector<InputStream> lparts = new Vector<InputStream>();
				int i = 0;
				Path filePartPath = new Path(componentLinkRecordsPath.toString() + "/part-r-" + Integer.toString(i));
				while (fs.exists(filePartPath)) {
					lparts.add(fs.readFile(filePartPath));
					filePartPath = new Path(componentLinkRecordsPath.toString() + "/part-r-" + Integer.toString(++i));
				}
				// SequenceInputStream reads the parts back to back in numeric order, so the parser
				// sees one continuous record stream.
				return new SequenceInputStream(lparts.elements());
			} else {
				return fs.readFile(componentLinkRecordsPath);
			}

		}
		return null;
	}

	@Override
	protected Map<String, Object> getCustomContextInfo() {
		// Both values are null if this runs before init has completed.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("spssTextTermNormalizer", myTermNormalizer);
		map.put("spssTextSynoRulesManager", mySynoRulesManager);
		return map;
	}

	@Override
	protected ExecutionStream getStream() {
		return exec;
	}

	@Override
	protected void drainChannel(RecordChannel channel) {
		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			Record r = it.next();
			// Keyed records keep their own key; all other records go under the fixed key "out".
			// Both kinds are paired with this task's id.
			if (r instanceof KeyedRecord) {
				KeyedRecord kRec = (KeyedRecord) r;
				outputEmitter.emit(new DualKey(kRec.getKey(), taskId), new BinRecord(kRec));
			} else {
				outputEmitter.emit(new DualKey("out", taskId), new BinRecord(r));
			}
		}
	}

	/**
	 * Returns the value of the first "groupingInputSpssmlLocation" parameter found in the stream components, or null.
	 */
	private String getGroupingInputSpssmlLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter groupingResourceLocation =  sc.getParameters().getParameter("groupingInputSpssmlLocation");
			if (groupingResourceLocation != null) {
				// Only the first matching component counts; the value is read through its
				// StringParamValue form.
				return ((StringParamValue) groupingResourceLocation.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

	/**
	 * Returns the value of the first "template_language" parameter found in the stream components, or null.
	 */
	private String getLanguage(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter language = sc.getParameters().getParameter("template_language");
			if (language != null) {
				return ((StringParamValue) language.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

	/**
	 * Init the synorule manager from the SPSSML and the termnormalizer, then add the normalized nonlings as simple
	 * rules.
	 * 
	 * @param bean
	 * @throws GrouperException
	 */
	private void initSynonymRulesManager(SPSSMLRawBean bean, TermNormalizer termNormalizer,
			Iterable<NormalizedNonLing> normalizedNonLingIterator) throws GrouperException {
		this.mySynoRulesManager = new SynoRulesManager();
		// Rules from the SPSSML bean come first. Each CSV line then adds a simple rule from its
		// original form to its normalized form.
		this.mySynoRulesManager.initFromSPSSML(bean, termNormalizer);
		Iterator<NormalizedNonLing> it = normalizedNonLingIterator.iterator();
		// Draining this loop to its end is what closes the CSV parser.
		while (it.hasNext()) {
			NormalizedNonLing nonling = it.next();
			this.mySynoRulesManager.addSimpleRule(nonling.getOriginalForm(), nonling.getNormalizedForm());
		}
	}
}
