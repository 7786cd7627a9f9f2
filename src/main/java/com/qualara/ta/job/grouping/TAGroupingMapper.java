/*
 * Runs a mapper over a text-analytics execution stream read from the job properties, and builds
 * the heavy grouping resources it needs once, as static fields shared by every instance of this
 * class. init counts attaching mappers under one lock, and only the first attacher loads the
 * dictionary, term normalizer, synonym rules manager and concept typing applier from the grouping
 * SPSSML file, the component link records and the normalized non-ling CSV. getCustomContextInfo
 * hands these shared objects to the stream under fixed keys, and drainChannel emits the stream's
 * output records keyed by DualKey. onComplete decrements the count and, at zero, drops the
 * dictionary, normalizer and rules manager unless the session name asks to keep them for later
 * mappers.
 */
package com.qualara.ta.job.grouping;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.extractor.NormalizedNonLing;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.synorules.SynoRulesManagerFactory;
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
import java.io.Closeable;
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//CHECKSTYLE:OFF
public class TAGroupingMapper extends PollMapperBase<BinRecord, BinRecord> {
	private static final Logger log = LogManager.getLogger(TAGroupingMapper.class);

	/** the execution stream to compute (from execution.xml.mapper) */
	private ExecutionStream exec;
	/**
	 * Number of mappers currently attached to the static resources below, guarded by
	 * mySynoRuleManagerLock. init increments it and onComplete decrements it, so the first
	 * attacher builds the resources and the last one may release them.
	 */
	private static int nbActiveThreadsUsingSharedResources = 0;
	/**
	 * Guards the attach counter and every static resource field, so that building, reading and
	 * clearing them do not interleave.
	 */
	private static final Object mySynoRuleManagerLock = new Object();
	/**
	 * These four fields are shared by all mapper instances of this class; they are filled in init
	 * by the first attacher and read through getCustomContextInfo.
	 */
	private static Dictionary myDictionary = null;
	private static TermNormalizer myTermNormalizer = null;
	private static SynoRulesManager mySynoRulesManager = null;
	private static ConceptTypingApplier myConceptTypingApplier = null;
	
	/**
	 * Read from the stream in init and checked in onComplete to decide whether the shared
	 * resources are kept.
	 */
	private String sessionName = null;

	@Override
	public void init(TaskContext context) {
		try {
			Date date = new Date();
			if (log.isEnabled(Level.INFO)) {
				log.info("TA Grouping Mapper initialisation started");
			}
			// The execution stream is read through the inherited fs field before that field is
			// replaced below with the registry's provider.
			super.init(context);
			if (log.isEnabled(Level.DEBUG)) {
				log.debug(jobProperties);
			}
			exec = PropertyUtils.readFileExecutionStream(
					jobProperties, "execution.xml.mapper", fs);
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Computting mapper E-XML: " + exec.toXmlString());
			}
			// The registry's provider stored here is the one initConceptTypingApplier reads from.
			fs = (FileSystemProvider) ServiceRegistrar.get().getService(
					FileSystemProvider.class);
			MapReduceHelpers.initEngine(context);
			// Returns null when no component sets taAqlCompil; null is not none, so that case goes
			// on to build resources. An unknown mode name makes valueOf throw, which is wrapped
			// below.
			SPSSTextExtractor.CompilationMode taCompilMode = getTaCompilMode(exec);
			sessionName = getSessionName(exec);
			synchronized (mySynoRuleManagerLock) {
				// The counter is raised before the none check, so a mapper that reuses resources
				// is still counted and its later onComplete decrement stays balanced.
				nbActiveThreadsUsingSharedResources++;
				if (log.isEnabled(Level.INFO)) {
					log.info("mapper attaches shared SynoRuleManager : total="
							+ nbActiveThreadsUsingSharedResources);
				}
				// With mode none nothing is built; the mapper relies on whatever the static fields
				// hold from an earlier mapper. Returning here also releases the lock and skips the
				// completion log.
				if (taCompilMode == SPSSTextExtractor.CompilationMode.none) {
					// reuse previous settings
					if (log.isEnabled(Level.INFO)) {
						log.info("reuse previous settings");
					}
					return;
				}
				// Only the first attacher builds. The dictionary must come before the term
				// normalizer, which is constructed from myDictionary. A missing template_language
				// makes Language.valueOf fail with a null argument, which the catch below wraps.
				if (nbActiveThreadsUsingSharedResources == 1) {
					initDictionary(Language.valueOf(this.getLanguage(exec)));
					initTermNormalizer();
					String inputSpssmlLocation = this.getGroupingInputSpssmlLocation(exec);
					String inputTypeBaseLocation = this.getTypeBaseLocation(exec);
					String inputTypeUserLocation = this.getTypeUserLocation(exec);
					String language = this.getLanguage(exec);
					this.initConceptTypingApplier(inputSpssmlLocation, inputTypeBaseLocation, inputTypeUserLocation, language);
				}
				if (log.isEnabled(Level.INFO)) {
					log.info("TA Grouping Mapper initialisation completed "
							+ TimeUtil.getElapsedTime(date));
				}
			}
		} catch (Exception e) {
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("Fail starting execution ", e);
			}
			// Any failure while reading the stream or loading resources stops the task as an
			// IllegalStateException, after a debug-level log only.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Detaches this mapper from the shared resources. When it is the last one, a null or other
	 * session name takes the release branch, because equals is called on the literal.
	 */
	public void onComplete() {
		synchronized (mySynoRuleManagerLock) {
			if (log.isEnabled(Level.INFO)) {
				log.info("TAGroupingMapper completed");
			}

			nbActiveThreadsUsingSharedResources--;
			if (log.isEnabled(Level.INFO)) {
				log.info("mapper detaches shared SynoRuleManager : total="
						+ nbActiveThreadsUsingSharedResources);
			}
			if (nbActiveThreadsUsingSharedResources == 0) {
				if ("TLASimulation".equals(sessionName) || "TRRGetToken".equals(sessionName)) {
					// keep everything for TLASimulation/TRRGetToken Speed improvement
					if (log.isEnabled(Level.INFO)) {
						log.info("keep everything for TLASimulation/TRRGetToken Speed improvement");
					}
				} else {
					if (log.isEnabled(Level.INFO)) {
						log.info("release SynoRuleManager shared by mappers");
					}
					myDictionary = null;
					myTermNormalizer = null;
					mySynoRulesManager = null;
				}
			}
		}
	}

	/**
	 * Builds the shared dictionary for the given language: go words first, then the user resources
	 * parsed from the grouping SPSSML file, read from a stream opened here and closed after
	 * loading.
	 */
	private void initDictionary(Language language)
			throws GrouperException {
		myDictionary = new Dictionary(language);
		myDictionary.loadGoWords();
		String groupingInputSpssmlLocation = this.getGroupingInputSpssmlLocation(exec);
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar
				.get().getService(FileSystemProvider.class);
		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
		Date date = new Date();
		myDictionary.loadUserResourceFromSpssml(inputSpssmlStream);
		if (log.isEnabled(Level.INFO)) {
			log.info("TA Grouping Mapper's dictionary initialisation completed in "
				+ TimeUtil.getElapsedTime(date));
		}
		IOUtils.close(new Closeable[]{inputSpssmlStream});
	}
	
	/**
	 * Builds the term normalizer and then the synonym rules manager. The SPSSML file is opened
	 * twice here, each consumer getting its own fresh stream since a stream can be read only once.
	 * The normalizer must be loaded with component links before initSynonymRulesManager receives
	 * it.
	 */
	private void initTermNormalizer() throws GrouperException,
			SPSSMLHelperException {
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get()
				.getService(FileSystemProvider.class);
		String groupingInputSpssmlLocation = this.getGroupingInputSpssmlLocation(exec);
		InputStream inputSpssmlStreamForTermNormalizer = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
		myTermNormalizer = new TermNormalizer(myDictionary, inputSpssmlStreamForTermNormalizer);
		IOUtils.close(new Closeable[]{inputSpssmlStreamForTermNormalizer});

		String componentLinkRecordsPath = null;
		String normalizedNonLingsPath = null;

		// Both data paths come from job properties; when a key is absent the path stays null and
		// is still passed to new Path below.
		if (this.jobProperties.get("COMPONENTLINK_MAPPER_SHARED_DATA_PATH") != null) {
			componentLinkRecordsPath = (String) this.jobProperties.get("COMPONENTLINK_MAPPER_SHARED_DATA_PATH");
		}
		if (this.jobProperties.get("NORMALIZED_NONLING_MAPPER_SHARED_DATA_PATH") != null) {
			normalizedNonLingsPath = (String) this.jobProperties.get("NORMALIZED_NONLING_MAPPER_SHARED_DATA_PATH");
		}

		String lang = this.getLanguage(exec);

		if (log.isEnabled(Level.INFO)) {
			log.info("Grouping initialisation with language : " + lang);
		}
		if (log.isEnabled(Level.INFO)) {
			log.info("Load component link records from : " + componentLinkRecordsPath);
		}
		if (log.isEnabled(Level.INFO)) {
			log.info("Load normalized non ling records from : " + normalizedNonLingsPath);
		}
		if (log.isEnabled(Level.INFO)) {
			log.info("Load spssml from : " + groupingInputSpssmlLocation);
		}
		Date date = new Date();
		// load consumes the single-pass iterable; its stream is closed when the iterator's hasNext
		// first returns false.
		myTermNormalizer.load(createComponentLinksIterator(new Path(
				componentLinkRecordsPath)));
		if (log.isEnabled(Level.INFO)) {
			log.info("TA Grouping Mapper's TermNomalizer initialisation completed in "
				+ TimeUtil.getElapsedTime(date));
		}

		// A parsed SPSSML bean is needed here for the synonym rules manager, apart from the raw
		// streams given to the dictionary and normalizer.
		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(groupingInputSpssmlLocation)));
		SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(inputSpssmlStream);
		if (log.isEnabled(Level.INFO)) {
			log.info("SynoRuleManager load NonLingNormalizer results from: " + normalizedNonLingsPath);
		}
		// Opens the CSV now; the returned iterable can be walked only once, and
		// initSynonymRulesManager does that walk.
		Iterable<NormalizedNonLing> normalizedNonLingIterator = createNormalizedNonLingIterator(
				new Path(normalizedNonLingsPath));
		date = new Date();
		initSynonymRulesManager(bean, myTermNormalizer, normalizedNonLingIterator);
		if (log.isEnabled(Level.INFO)) {
			log.info("TA Grouping Mapper's SynoRuleManager initialisation completed in "
					+ TimeUtil.getElapsedTime(date));
		}
		IOUtils.close(new Closeable[]{inputSpssmlStream});
	}
	
	/**
	 * Loads concept typing from the SPSSML file, the base type file and the user type file. Unlike
	 * the other loaders, it reads through the fs field set in init rather than looking the
	 * provider up again.
	 */
	private void initConceptTypingApplier(String inputSpssmlLocation,
			String inputTypeBaseLocation, String inputTypeUserLocation, String lang) {
		myConceptTypingApplier = new ConceptTypingApplier();

		InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(inputSpssmlLocation)));
		InputStream inputTypeBaseStream = new BufferedInputStream(fs.readFile(new Path(inputTypeBaseLocation)));
		InputStream inputTypeUserStream = new BufferedInputStream(fs.readFile(new Path(inputTypeUserLocation)));
		myConceptTypingApplier.initWithXtrEnvir(inputSpssmlStream, inputTypeBaseStream, inputTypeUserStream, lang);
		IOUtils.close(new Closeable[]{inputSpssmlStream});
		IOUtils.close(new Closeable[]{inputTypeBaseStream});
		IOUtils.close(new Closeable[]{inputTypeUserStream});
	}

	/**
	 * Create an iterator over component links records.
	 *
	 * @param componentLinkRecordsPath
	 *            the path to the component link records to read.
	 * @return an iterator over the component link records.
	 * @throws GrouperException
	 */
	public static Iterable<WordLink> createComponentLinksIterator(
			Path componentLinkRecordsPath) throws GrouperException {
		// The parser and its stream are opened at once, and every iterator returned by the
		// iterable reads the same itRec, so the links can be read in only one pass. A null stream
		// from getComponentLinkRecords, for a path that does not exist, is wrapped as is.
		AsbfParser binParser = new AsbfParser();
		Properties properties = new Properties();
		final InputStream inputStream = new BufferedInputStream(
				getComponentLinkRecords(componentLinkRecordsPath));
		binParser.init(inputStream, properties);
		final Iterator<Record> itRec = binParser.iterator();

		return new Iterable<WordLink>() {
			int nbrec = 0;

			@Override
			public Iterator<WordLink> iterator() {
				return new Iterator<WordLink>() {

					@Override
					public boolean hasNext() {
						// The end of the records is where the stream gets closed and the running
						// count logged, so a caller must drive hasNext to false for the close to
						// happen.
						boolean bHasNext = itRec.hasNext();
						if (!bHasNext) {
							if (log.isEnabled(Level.INFO)) {
								log.info("Number of Component Links loaded = "
										+ nbrec);
							}
							try {
								inputStream.close();
							} catch (IOException e) {
								throw new RuntimeException(
										"error while closing input stream");
							}
						}
						return bHasNext;
					}

					@Override
					public WordLink next() {
						// Each record holds three string fields: source form, link type name and
						// target form. A name that is not a LinkType constant makes valueOf throw
						// IllegalArgumentException.
						Record rec = itRec.next();
						String sourceForm = ((StringVal) rec.getField(0))
								.getVal();
						LinkType linkType = LinkType
								.valueOf(((StringVal) rec.getField(1)).getVal());
						String targetForm = ((StringVal) rec.getField(2))
								.getVal();
						WordLink link = new WordLink(sourceForm, linkType,
								targetForm);
						// nbrec lives on the iterable, so the logged total covers every link read
						// through any of its iterators.
						nbrec++;
						return link;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException(
								"Not implemented");
					}
				};
			}
		};
	}

	/**
	 * Create an iterator over NormalizedNonLings, you can iterate just once
	 * through it !
	 *
	 * @param normalizedNonLingsPath
	 *            the path to normalizedNonLings to read.
	 * @return an iterator over the NormalizedNonLings.
	 */
	private Iterable<NormalizedNonLing> createNormalizedNonLingIterator(
			Path normalizedNonLingsPath) {
		// The CSV is opened eagerly and its checked exceptions are rethrown unchecked, so a
		// missing file fails here rather than during iteration.
		ASGrouperEnvirProvider grouperEnvProvider = new ASGrouperEnvirProvider();
		grouperEnvProvider.setNormalizedNonLingsPath(normalizedNonLingsPath
				.asString());
		final CSVParser csvParser = new CSVParser();
		try {
			final InputStream inputStream = grouperEnvProvider
					.getNormalizedNonLingsPath();
			csvParser.open(inputStream);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (GrouperException e) {
			throw new RuntimeException(e);
		}

		return new Iterable<NormalizedNonLing>() {
			List<String> csvLine;
			int nbrec = 0;

			@Override
			public Iterator<NormalizedNonLing> iterator() {
				return new Iterator<NormalizedNonLing>() {

					@Override
					public boolean hasNext() {
						try {
							// hasNext itself reads the next line into csvLine, and next returns
							// that stored line. Each next must therefore follow exactly one
							// hasNext: a second hasNext skips a line, and next without hasNext
							// repeats the last line.
							csvLine = csvParser.next();
							if (csvLine != null) {
								return true;
							} else {
								// On the end of input the parser is closed and the count logged,
								// so the file stays open until hasNext returns false.
								csvParser.close();
								if (log.isEnabled(Level.INFO)) {
									log.info("Number of NormalizedNonLing loaded = "
											+ nbrec);
								}
								return false;
							}
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}

					@Override
					public NormalizedNonLing next() {
						nbrec++;
						// Columns are original form, normalized form and a Language constant name;
						// the last two constructor arguments are fixed at -1.
						return new NormalizedNonLing(csvLine.get(0),
								csvLine.get(1),
								Language.valueOf(csvLine.get(2)), -1, -1);
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException(
								"Not implemented");
					}
				};

			}
		};
	}

	/**
	 * Return an InputStream over component link records from the file system.
	 *
	 * @param componentLinkRecordsPath
	 *            the path of component link records
	 * @return an InputStream over component link records
	 * @throws GrouperException
	 */
	private static InputStream getComponentLinkRecords(
			Path componentLinkRecordsPath) throws GrouperException {
		// Resolves a path to one stream. For a directory it concatenates part-r-0, part-r-1 and so
		// on, stopping at the first missing index: with part-r-0 and part-r-1 present and part-r-2
		// absent, two streams are joined in that order, and any part after a gap is ignored. A
		// directory without part-r-0 yields an empty stream, and a path that does not exist yields
		// null.
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar
				.get().getService(FileSystemProvider.class);
		if (fs.exists(componentLinkRecordsPath)) {
			FileSystemMeta metaData = fs.getMetaData(componentLinkRecordsPath);
			if (metaData.isDir()) {
				Vector<InputStream> lparts = new Vector<InputStream>();
				int i = 0;
				Path filePartPath = new Path(
						componentLinkRecordsPath.toString() + "/part-r-"
								+ Integer.toString(i));
				while (fs.exists(filePartPath)) {
					lparts.add(fs.readFile(filePartPath));
					filePartPath = new Path(
							componentLinkRecordsPath.toString() + "/part-r-"
									+ Integer.toString(++i));
				}
				return new SequenceInputStream(lparts.elements());
			} else {
				return fs.readFile(componentLinkRecordsPath);
			}
		}
		return null;
	}

	/**
	 * Exposes the shared resources to the stream under fixed keys. Values are null when they were
	 * never built or were released by onComplete.
	 */
	protected Map<String, Object> getCustomContextInfo() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("spssTextTermNormalizer", myTermNormalizer);
		map.put("spssTextSynoRulesManager", mySynoRulesManager);
		map.put("spssConceptTypingApplier", myConceptTypingApplier);
		return map;
	}

	/**
	 * Get the AE execution stream for this mapper.
	 *
	 * @return the AE execution stream to run.
	 */
	protected ExecutionStream getStream() {
		return exec;
	}

	/**
	 * Emits the Records contained in the channel, keyed records using
	 * dualkey(key, taskid) and the others using dualkey('out', taskid).
	 */
	protected void drainChannel(RecordChannel channel) {
		// Drains the channel until the iterator is exhausted, emitting in iteration order; every
		// record, keyed or not, carries this task's id in its DualKey.
		RecordIterator it = channel.getRecordIterator();

		while (it.hasNext()) {
			Record r = it.next();
			if (r instanceof KeyedRecord) {
				KeyedRecord kRec = (KeyedRecord) r;
				outputEmitter.emit(new DualKey(kRec.getKey(), taskId),
						new BinRecord(kRec));
			} else {
				outputEmitter.emit(new DualKey("out", taskId), new BinRecord(r));
			}
		}
	}


	/**
	 * This and the following lookups scan the stream's components in order and return the first
	 * component's value for the named parameter, or null when no component defines it.
	 */
	private String getGroupingInputSpssmlLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter groupingResourceLocation = sc.getParameters()
					.getParameter("groupingInputSpssmlLocation");
			if (groupingResourceLocation != null) {
				return ((StringParamValue) groupingResourceLocation
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

	private String getLanguage(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter language = sc.getParameters().getParameter("template_language");
			if (language != null) {
				return ((StringParamValue) language
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}

	private String getTypeBaseLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter("typeBaseLocation");
			if (resourceLocation != null) {
				return ((StringParamValue) resourceLocation
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}
	
	private String getTypeUserLocation(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter("typeUserLocation");
			if (resourceLocation != null) {
				return ((StringParamValue) resourceLocation
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}
	
	/**
	 * The parameter text must match a CompilationMode constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	private SPSSTextExtractor.CompilationMode getTaCompilMode(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter resourceLocation = sc.getParameters().getParameter("taAqlCompil");
			if (resourceLocation != null) {
				return SPSSTextExtractor.CompilationMode.valueOf(((StringParamValue) resourceLocation
						.getValueAs(StringParamValue.class)).getValue());
			}
		}
		return null;
	}
	
	private String getSessionName(ExecutionStream exec) {
		for (StreamComponent sc : exec.getComponents()) {
			Parameter param = sc.getParameters().getParameter("sessionName");
			if (param != null) {
				return ((StringParamValue) param
						.getValueAs(StringParamValue.class)).getValue();
			}
		}
		return null;
	}
	
	/**
	 * Creates the shared synonym rules manager, seeds it with the rules in the SPSSML bean, then
	 * adds one simple rule per normalized non-ling mapping its original form to its normalized
	 * form. The SPSSML rules go in first, before the non-ling rules are added.
	 */
	private void initSynonymRulesManager(SPSSMLRawBean bean, TermNormalizer termNormalizer,
									Iterable<NormalizedNonLing> normalizedNonLingIterator)
									throws GrouperException {
		String language = this.getLanguage(exec);
		Language lang = Language.valueOf(language);
		// The base resource directory is the MODELERSERVER environment variable's directory plus a
		// nttdata part.
		String modelerinstalldir = System.getenv("MODELERSERVER");
		if (log.isEnabled(Level.DEBUG)) {
			log.debug("modelerinstalldir (ie MODELERSERVER): "
					+ modelerinstalldir);
		}
		String nttdataBaseDir = new Path(modelerinstalldir).appendPart(
				"nttdata").asString();
		if (log.isEnabled(Level.DEBUG)) {
			log.debug("nttdataBaseDir: " + nttdataBaseDir);
		}
		// The ini directory is the folder holding the grouping SPSSML file: for
		// /a/b/grouping.spssml, dropLast gives /a/b.
		String nttdataIniDir = new Path(getGroupingInputSpssmlLocation(exec))
				.dropLast().asString();
		if (log.isEnabled(Level.DEBUG)) {
			log.debug("nttdataIniDir: " + nttdataIniDir);
		}
		mySynoRulesManager = SynoRulesManagerFactory.createSynoRulesManager(
				lang, nttdataBaseDir, nttdataIniDir);
		mySynoRulesManager.initFromSPSSML(bean, termNormalizer);
		// This walk is the single pass the non-ling iterable allows, and reaching the end closes
		// the CSV parser.
		Iterator<NormalizedNonLing> it = normalizedNonLingIterator.iterator();
		while (it.hasNext()) {
			NormalizedNonLing nonling = it.next();
			mySynoRulesManager.addSimpleRule(nonling.getOriginalForm(),
					nonling.getNormalizedForm());
		}
	}
}
//CHECKSTYLE:ON
