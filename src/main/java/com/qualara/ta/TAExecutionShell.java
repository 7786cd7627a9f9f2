/*
 * Runs a text-analysis extraction for a director execution. The runner it hands out reads the
 * execution's parameters, clears earlier local results, then runs an extraction job. When grouping
 * is requested it goes on to word normalization, three chained grouping jobs and a lead term
 * mapping index, which is zipped and uploaded to the repository path. In the two-pass solution, a
 * first extraction with grouping yields concepts; these are filtered by occurrence thresholds,
 * joined with forced terms from spssml.xml and written as external dictionaries, and a second
 * extraction without grouping is then pruned against the same threshold. Each stage appends a
 * timing line to a shared summary list, and a cancel flag checked between stages ends the run
 * early.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.InfoCacheManager;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingWriterLucene;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextManager;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParams;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerParamsSupplier;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizer_MR;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizer_SQ;
import com.ibm.spss.textanalytics.indexing.spsstoaqlconverter.SPSSIndexingToAQLConverter;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ExcludeDictsManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.UserTermsManager;
import com.ibm.spss.textanalytics.tla.TLAIndexWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.ibm.spss.textanalytics.utils.ZipUtils;
import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.ExecutionCode;
import com.qualara.ae.executionshelldef.ExecutionShell;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.executionshelldef.ShellContext;
import com.qualara.ae.executionshelldef.ShellRunner;
import com.qualara.ae.executionshelldef.ShellSpecs;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.orchestrator.director.DirectorShellBase;
import com.qualara.ae.orchestrator.shell.local.LocalExecutionConfig;
import com.qualara.ae.orchestrator.utils.OrchestratorUtils;
import com.qualara.ae.pathservice.PathService;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.Connections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.MapReduceExecutionPlan;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.ta.asl.TAFunction;
import com.qualara.ta.common.LeadTermMappingMRRecord;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.common.TASummary;
import com.qualara.ta.job.grouping.ASGrouperEnvirProvider;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.Directory;

/**
 * Supplies one shared specs object, a new director runner on each getRunner call, and the ASL
 * functions of the shell.
 */
public class TAExecutionShell implements ExecutionShell {
	/**
	 * Every info and debug message below is guarded by isEnabled, so the string concatenation is
	 * skipped when that level is off.
	 */
	private static final Logger log = LogManager
			.getLogger(TAExecutionShell.class);
	/**
	 * A single static instance, so every shell and every getSpecs call returns the same specs
	 * object.
	 */
	private static final TAShellSpecs SPECS = new TAShellSpecs();

	/**
	 * Timing and progress lines that each stage appends and then logs through
	 * summary.get(summary.size() - 1). The list belongs to the shell, not the runner, so every
	 * runner this shell creates appends to it, and invoke hands it to TASummary once a run
	 * finishes.
	 */
	List<String> summary = new ArrayList<String>();
	public ShellSpecs getSpecs() {
		return SPECS;
	}

	/**
	 * Each call builds a new runner bound to the registered FileSystemProvider; the cancel flag
	 * and current Cancelable are per runner, while the summary list is shared through the
	 * enclosing shell.
	 */
	public ShellRunner getRunner() {
		return new DirectorShellBase(ServiceRegistrar.get().getService(
				FileSystemProvider.class)) {

			@SuppressWarnings("unchecked")
			@Override
			public void init(ShellContext setting) {
				// The cast assumes the context always carries DirectorCode with Parameters; any
				// other ExecutionCode fails here with ClassCastException. The execution field set
				// here is what every helper below reads its parameters from.
				ExecutionCode ec = setting.getExecution();
				execution = (DirectorCode<Parameters>) ec;
				super.init(setting);
			}

			// Holds the Cancelable of the job being built, stored by the callback passed to each
			// job builder, so cancel can forward the request to that job; being volatile, a write
			// from the callback is visible to a cancel call on another thread.
			volatile Cancelable toCancel;
			// Set only by cancel and tested between stages; once true, invoke and
			// doExtractAndGrouping return at their next check without starting further jobs.
			private boolean fCanceled = false;

			// Always returns an empty DirectorOutput; the results are the indexes, dictionaries
			// and zip written to disk. Checked storage, grouping, SPSSML, IO and extractor
			// exceptions are rethrown wrapped in RuntimeException, so a failure in any stage
			// aborts the whole run.
			protected DirectorOutput invoke(ExecutionTracker tracker) {

				// A false performExtraction skips everything, including the deletion of earlier
				// results; when the parameter is absent, extraction runs.
				if (!isPerformExtraction(execution.getParameters())) {
					if (log.isEnabled(Level.INFO))
						log.info("Extraction Step skipped.");
					return new DirectorOutput();
				}
				try {
					// Folder holding the local Lucene indexes, from LocalFinalRepositoryPath; if
					// that parameter is absent the path is null and new File throws
					// NullPointerException.
					String localFinalRepositoryPath = getLocalFinalRepositoryPath(execution
							.getParameters());
					File localRepository = new File(localFinalRepositoryPath);
					// Earlier results are cleared only when the folder exists: first the six local
					// indexes, then the externalDicts folder under the repository path, then the
					// InfoCache cache files, so a rerun starts from none of the old outputs.
					if (localRepository.exists()) {
						deletePreviousExtraction(localFinalRepositoryPath);
						cleanConceptsDictAboveNbOccThreshold();
						InfoCacheManager
								.deleteCacheFiles(localFinalRepositoryPath);
					}

					// the threshold and solution the director resolved (call or SPSSML), as the FirstPlan's component has them
					Parameters firstPlanParameters = ((MapReduceExecutionPlan) execution
							.getExecutionPlan()).getMapStream().getComponents()
							.iterator().next().getParameters();
					// Falls back to 1 when the plan component has no nbOccsThreshold, and the
					// solution below falls back to "auto".
					int nbOccsThreshold = getNbOccsThreshold(firstPlanParameters);
					String sDesiredXtrSolution = getExtractionSolution(firstPlanParameters);
					// The mode defaults to "concept"; the modes tla, tla_only and all count as
					// TLA. The TLA flag, threshold and structured-text flag are all inputs to
					// TAProperties.getExtractionSolution, which picks the path taken below.
					boolean isTLA = isTLAMode(getTAMode(execution
							.getParameters()));
					boolean bStructuredTextMode = getIsStructuredTextMode(execution
							.getParameters());

					// An empty string when sessionName is absent, which later means the pruning
					// step is not skipped.
					String taSessionName = getTaSessionName(execution
							.getParameters());
					if (log.isEnabled(Level.INFO))
						log.info("TA Session Name=" + taSessionName);
					// Only the do2pass result selects the two-pass path below; any other solution
					// runs one extraction with grouping.
					TAProperties.ExtractionSolution xtrSolution = TAProperties
							.getExtractionSolution(sDesiredXtrSolution, isTLA,
									nbOccsThreshold, bStructuredTextMode);

					// First cancel check, placed before any job starts.
					if (fCanceled) {
						if (log.isEnabled(Level.INFO))
							log.info("execution canceled");
						return new DirectorOutput();
					}

					// Both collections live across the two passes: forced terms are read in pass
					// one and reused when pruning after pass two, and conceptsToRemove carries the
					// concepts dropped by structured-text thresholds from the dictionary step to
					// the pruning step.
					HashMap<String, ArrayList<String>> mapTypeToForcedTerms = new HashMap<String, ArrayList<String>>();
					Set<String> conceptsToRemove = new HashSet<String>();

					// Pass one extracts and groups, producing the lead term mapping index whose
					// concepts and counts feed the external dictionaries.
					if (xtrSolution == TAProperties.ExtractionSolution.do2pass) {
						summary.add("Perform extraction to get concepts (nbOccs threshold="
								+ nbOccsThreshold
								+ ")");
						if (log.isEnabled(Level.INFO))
							log.info(summary.get(summary.size() - 1));
						doExtractAndGrouping(tracker, xtrSolution, true); 
						// Only the first comma-separated language is used, and the languages
						// parameter must be present, since getTaLanguages returns null without it.
						String lang = getTaLanguages(execution.getParameters())[0]; 
						getForcedTermsFromSPSSML(mapTypeToForcedTerms, lang);
						// Reads pass one's lead term mapping from the local repository, so it must
						// run after the grouping call above.
						prepareConceptsDictAboveNbOccThreshold(execution,
								tracker, nbOccsThreshold,
								mapTypeToForcedTerms, conceptsToRemove);
					} 

					if (fCanceled) {
						if (log.isEnabled(Level.INFO))
							log.info("execution canceled");
						return new DirectorOutput();
					}

					// Pass two reruns extraction without grouping, so the lead term mapping
					// written by pass one is kept and then pruned in place.
					if (xtrSolution == TAProperties.ExtractionSolution.do2pass) {
						doExtractAndGrouping(tracker, xtrSolution, false);
						// With the default empty session name the pruning runs; for example
						// sessionName "TRRGetToken" keeps every record.
						boolean skipCleaning =  taSessionName.equals("TLASimulation") ||
								taSessionName.equals("TRRGetToken");
						updateLeadTermMappingReaderWithNbOccsThreshold(
								localFinalRepositoryPath, nbOccsThreshold,
								mapTypeToForcedTerms, conceptsToRemove, skipCleaning);
					} else {
						doExtractAndGrouping(tracker, xtrSolution, true);
					}
					// Reached only when no stage was canceled; hands the accumulated summary lines
					// and the repository path to TASummary.
					TASummary.addSummary(summary, localFinalRepositoryPath);
				} catch (StorageException e) {
					throw new RuntimeException(e);
				} catch (GrouperException e) {
					throw new RuntimeException(e);
				} catch (SPSSMLHelperException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				} catch (ExtractorException e) {
					throw new RuntimeException(e);
				}
				return new DirectorOutput();
			}

			// Opens the lead term mapping index in the local repository and calls
			// deleteRecordsBelowNbOccsThreshold with the threshold, the forced terms flattened
			// across all types, and the concepts collected by structured-text filtering.
			private void updateLeadTermMappingReaderWithNbOccsThreshold(
					String localFinalRepositoryPath, int nbOccsThreshold,
					HashMap<String, ArrayList<String>> mapTypeToForcedTerms,
					Set<String> conceptsToRemove, boolean skipCleaning)
					throws StorageException , IOException {
				LeadTermMappingWriterLucene leadTermMappingWriter = new LeadTermMappingWriterLucene();
				leadTermMappingWriter.setStoragePath(localFinalRepositoryPath);
				leadTermMappingWriter.open(true); 

				// Flattening drops the type: for example {T1:[a,b], T2:[c]} becomes [a,b,c] in
				// HashMap iteration order, so a term forced under any type is passed for every
				// type.
				List<String> forcedTerms = new ArrayList<String>();
				for (ArrayList<String> lforcedterms : mapTypeToForcedTerms.values()) {
					for (String forcedterm : lforcedterms)
						forcedTerms.add(forcedterm);
				}

				// cleaning is skipped for TLA simulation and TLA token request sessions
				if (!skipCleaning) leadTermMappingWriter.deleteRecordsBelowNbOccsThreshold(nbOccsThreshold, forcedTerms, conceptsToRemove);
				// On the skip path the writer is still opened and closed, so the index is touched
				// even when nothing is deleted; an exception from the delete leaves it unclosed.
				leadTermMappingWriter.close();
			}

			// Runs one extraction job and, when doGrouping is true, the grouping chain after it:
			// word normalization, grouping steps one to three, then the lead term mapping index.
			// Each stage records its elapsed time in summary and checks the cancel flag before the
			// next stage begins.
			private void doExtractAndGrouping(ExecutionTracker tracker,
					TAProperties.ExtractionSolution xtrSolution, boolean doGrouping) throws SPSSMLHelperException,
					GrouperException, StorageException, IOException {
				// Used only at the end, as the upload folder for leadterm_mapping.zip.
				String hdfsRepositoryPath = getHdfsReposositoryPath(execution
						.getParameters());
				Date date = new Date();
				if (doGrouping) {
					if (log.isEnabled(Level.INFO))
						log.info("Starting Extraction MR Job... ");
				} else {
					if (log.isEnabled(Level.INFO))
						log.info("Starting Indexing MR Job... ");
				}
				/*
				 * --------------------------------------------- Extraction Job
				 * ---------------------------------------------
				 */
				ExtractionJobBuilder xtr = new ExtractionJobBuilder(
						new Function1Unit<Cancelable>() {
							public void apply(Cancelable t) {
								toCancel = t;
							}
						});				

				// The last argument is do1pass when grouping and do2pass when only indexing, so
				// pass one of the two-pass path still builds a one-pass extraction and only the
				// indexing call gets do2pass.
				ExtractionOutput xtrOutput = xtr
						.build(setting, fs, setting.getAslRuntime(), tracker, xtrSolution, doGrouping ? TAProperties.ExtractionSolution.do1pass : TAProperties.ExtractionSolution.do2pass);

				if (doGrouping) {
					summary.add("Extraction MR Job completed in "
							+ TimeUtil.getElapsedTime(date));
				} else {
					summary.add("Indexing MR Job completed in "
							+ TimeUtil.getElapsedTime(date));
				}

				if (log.isEnabled(Level.INFO))
					log.info(summary.get(summary.size() - 1));

				// Indexing-only calls end here, leaving the existing lead term mapping index as it
				// is.
				if (!doGrouping)
					return;
				/*
				 * --------------------------------------------- Grouping Job
				 * ---------------------------------------------
				 */

				boolean bCompilAndLoadGraphOnly = false;
				// compilAndloadGraphOnly is a string parsed with Boolean.valueOf, so only "true"
				// in any letter case sets it; then no normalization, grouping or lead term mapping
				// index follows.
				if ((execution.getParameters().getParameter(
						"compilAndloadGraphOnly") != null)
						&& execution.getParameters()
								.getParameter("compilAndloadGraphOnly")
								.hasValue())
					bCompilAndLoadGraphOnly = Boolean
							.valueOf((String) ((StringParamValue) execution
									.getParameters()
									.getParameter("compilAndloadGraphOnly")
									.getValue()).getValue());
				if (bCompilAndLoadGraphOnly) {
					return;
				}

				/*
				 * --------------------------------------------- Word Normalizer
				 * ---------------------------------------------
				 */
				if (fCanceled) {
					if (log.isEnabled(Level.INFO))
						log.info("execution canceled");
					return;
				}
				if (log.isEnabled(Level.INFO))
					log.info("Preparing input data for Word Normalizer MR job ...");
				date = new Date();

				// The extraction output paths are relative and are resolved against the project
				// context path.
				Path projectPath = setting.getExecutionInfo().getContextPath();
				Path wordsPath = projectPath.concat(xtrOutput.getWordsPath());
				Path conceptsPath = projectPath.concat(xtrOutput
						.getConceptsPath());

				ASGrouperEnvirProvider grouperEnvProvider = new ASGrouperEnvirProvider();
				if (log.isEnabled(Level.INFO))
					log.info("grouperEnvProvider.setGlobalWordList : "
							+ wordsPath.asString());
				// The provider holds the word and concept locations and later serves them as
				// streams to the sequential iterators and the MR data preparation.
				grouperEnvProvider.setGlobalWordList(wordsPath.asString());

				if (log.isEnabled(Level.INFO))
					log.info("grouperEnvProvider.setConceptsList : "
							+ conceptsPath.asString());
				grouperEnvProvider.setConceptsList(conceptsPath.asString());

				// spssml.xml lives under the HdfsRepositoryPath parameter; it is opened twice
				// here, once for the normalizer parameters and once for the dictionary, each time
				// on a new stream that is closed after use.
				String inputSpssmlPath = (String) ((StringParamValue) execution
						.getParameters().getParameter("HdfsRepositoryPath")
						.getValue()).getValue();
				Path inputSpssmlFullPath = new Path(inputSpssmlPath)
						.appendPart("spssml.xml");
				FileSystemProvider fs = ServiceRegistrar.get().getService(
						FileSystemProvider.class);
				InputStream inputSpssmlStream = new BufferedInputStream(
						fs.readFile(inputSpssmlFullPath));
				WordNormalizerParams wordNormalizerParams = null;

				// no concepts: only an empty lead term mapping index is created
				long conceptsSize = fs.getMetaData(conceptsPath)
						.getFolderSize();
				// An empty concepts folder ends the run here with an empty lead term mapping
				// index, so later readers find an index rather than none; the spssml stream opened
				// above is not read in this case.
				if (conceptsSize == 0) { 
					String localFinalRepositoryPath = getLocalFinalRepositoryPath(execution
							.getParameters());
					if (log.isEnabled(Level.INFO))
						log.info("create an empty lead term mapping index");
					LeadTermMappingWriterLucene leadTermMappingWriter = new LeadTermMappingWriterLucene();
					leadTermMappingWriter
							.setStoragePath(localFinalRepositoryPath);
					leadTermMappingWriter.open();
					leadTermMappingWriter.close(); 
					return;
				}

				// The words folder size picks both the parameter set below and the normalization
				// path further down.
				long wordsSize = fs.getMetaData(wordsPath).getFolderSize();

				String language = (String) ((StringParamValue) execution
						.getParameters().getParameter("template_language")
						.getValue()).getValue();
				// Example: a words folder size of 2,500,000 selects large-corpus parameters and MR
				// normalization; 999,999, or a missing words folder, selects small-corpus
				// parameters and the sequential path. The same test is repeated below, so
				// parameters and path always match.
				if ((fs.exists(wordsPath))
						&& (wordsSize >= 1000000L)) {
					wordNormalizerParams = WordNormalizerParamsSupplier
							.createLargeCorpusParams(Language
									.valueOf(language));
				} else {
					wordNormalizerParams = WordNormalizerParamsSupplier
							.createSmallCorpusParams(Language.valueOf(language));
				}

				// The spssml content refines whichever parameter set was chosen; the stream is
				// closed right after.
				wordNormalizerParams.initWithSPSSML(inputSpssmlStream);
				IOUtils.close(inputSpssmlStream);

				if (fCanceled) {
					if (log.isEnabled(Level.INFO))
						log.info("execution canceled");
					return;
				}

				// create a Dictionary that will store all the go-words
				Dictionary dictionary = new Dictionary(Language.valueOf(language));
				dictionary.loadGoWords();
				// add the user-specified resources to the Dictionary
				inputSpssmlStream = fs.readFile(inputSpssmlFullPath);
				dictionary.loadUserResourceFromSpssml(inputSpssmlStream);

				IOUtils.close(inputSpssmlStream);

				WordNormalizerOutput wordNormalizerInput = null;
				ComponentLinkOutput componentLinkInput = null;

				if (fCanceled) {
					if (log.isEnabled(Level.INFO))
						log.info("execution canceled");
					return;
				}
				if (log.isEnabled(Level.INFO))
					log.info("wordNormalizer params"
							+ wordNormalizerParams.toString());

				// MR path: the iterated normalizer output is wrapped, together with a
				// WordNormalizer_MR, in a ComponentLinkRecordChannel that is written out as
				// grouping input.
				if ((fs.exists(wordsPath))
						&& (wordsSize >= 1000000L)) {

					wordNormalizerInput = doWordNormalisationMR(dictionary,
							tracker, grouperEnvProvider, wordNormalizerParams);

					WordNormalizer_MR wordNormalizer = new WordNormalizer_MR(
							dictionary, wordNormalizerParams);
					ComponentLinkRecordChannel recordChannel = new ComponentLinkRecordChannel(
							wordNormalizerInput.getDataPath(), dictionary,
							wordNormalizer);
					componentLinkInput = prepareInputDataForGroupingMRJob(recordChannel);

				} else {
					// Sequential path: word links are computed in memory and wrapped directly in
					// the record channel, so both branches yield a ComponentLinkOutput in the same
					// format.
					date = new Date();
					if (log.isEnabled(Level.INFO))
						log.info("Starting WordNormalzer non-MR ...");

					List<WordLink> lwordlink = doWordNormalisationSequential(
							dictionary, grouperEnvProvider, wordNormalizerParams);
					summary.add("WordNormalzer non-MR completed in "
							+ TimeUtil.getElapsedTime(date));
					if (log.isEnabled(Level.INFO))
						log.info(summary.get(summary.size() - 1));
					ComponentLinkRecordChannel recordChannel = new ComponentLinkRecordChannel(
							lwordlink, dictionary);
					componentLinkInput = prepareInputDataForGroupingMRJob(recordChannel);
				}

				if (fCanceled) {
					if (log.isEnabled(Level.INFO))
						log.info("execution canceled");
					return;
				}

				/*
				 * --------------------------------------------- Grouping Job
				 * ---------------------------------------------
				 */

				date = new Date();
				if (log.isEnabled(Level.INFO))
					log.info("Starting Grouping Step1 MR Job...");

				// Step one is the only step that takes both the extraction output and the
				// component links; steps two and three each consume only the previous step's
				// output, so they must run in this order.
				GroupingJobBuilder grpStep1JobBuilder = new GroupingJobBuilder(
						xtrOutput, componentLinkInput, this,
						new Function1Unit<Cancelable>() {
							public void apply(Cancelable t) {
								toCancel = t;
							}
						});
				GroupingOutput grpStep1Output = grpStep1JobBuilder.build(setting,
						fs, setting.getAslRuntime(), tracker);
				summary.add("Grouping Step1 MR Job completed in "
						+ TimeUtil.getElapsedTime(date));
				if (log.isEnabled(Level.INFO))
					log.info(summary.get(summary.size() - 1));

				if (fCanceled) {
					if (log.isEnabled(Level.INFO))
						log.info("execution canceled");
					return;
				}

				date = new Date();
				if (log.isEnabled(Level.INFO))
					log.info("Starting Grouping Step2 MR Job...");
				GroupingStep2JobBuilder grpStep2 = new GroupingStep2JobBuilder(
						grpStep1Output, this, new Function1Unit<Cancelable>() {
							public void apply(Cancelable t) {
								toCancel = t;
							}
						});
				GroupingOutput grpStep2Output = grpStep2.build(setting, fs,
						setting.getAslRuntime(), tracker);
				summary.add("Grouping Step2 MR Job completed in "
						+ TimeUtil.getElapsedTime(date));
				if (log.isEnabled(Level.INFO))
					log.info(summary.get(summary.size() - 1));

				if (fCanceled) {
					if (log.isEnabled(Level.INFO))
						log.info("execution canceled");
					return;
				}

				date = new Date();
				if (log.isEnabled(Level.INFO))
					log.info("Starting Grouping Step3 MR Job...");

				GroupingStep3JobBuilder grpStep3 = new GroupingStep3JobBuilder(
						grpStep2Output, this, new Function1Unit<Cancelable>() {
							public void apply(Cancelable t) {
								toCancel = t;
							}
						});
				GroupingOutput grpStep3Output = grpStep3.build(setting, fs,
						setting.getAslRuntime(), tracker);
				summary.add("Grouping Step3 MR Job completed in "
						+ TimeUtil.getElapsedTime(date));
				if (log.isEnabled(Level.INFO))
					log.info(summary.get(summary.size() - 1));

				if (fCanceled) {
					if (log.isEnabled(Level.INFO))
						log.info("execution canceled");
					return;
				}

				date = new Date();
				if (log.isEnabled(Level.INFO))
					log.info("Create Leaderm mapping indexes...");
				// Only step three's output feeds the lead term mapping index.
				createLeadTermMappingIndex(hdfsRepositoryPath, grpStep3Output);
				summary.add("Create Leaderm mapping indexes completed in "
						+ TimeUtil.getElapsedTime(date));
				if (log.isEnabled(Level.INFO))
					log.info(summary.get(summary.size() - 1));

			}

			// Deletes the externalDicts folder under the repository path, used as the dictionary
			// location, so no dictionary from an earlier two-pass run remains before a new
			// extraction.
			private void cleanConceptsDictAboveNbOccThreshold() {
				String tadsReadyZipHdfsLocation = getTadsReadyZipHdfsLocation(execution
						.getParameters());
				Path hdfsdictsPath = new Path(tadsReadyZipHdfsLocation)
						.appendPart("externalDicts");
				if (fs.exists(hdfsdictsPath)) {
					if (log.isEnabled(Level.DEBUG))
						log.debug("delete directory " + hdfsdictsPath);
					fs.delete(hdfsdictsPath);
				}
			}

			// Builds the external dictionaries for pass two from pass one's lead term mapping:
			// concepts per type, filtered by structured-text thresholds and extended with forced
			// terms, plus abbreviation, excludes, follow-to-lead and lead-to-type tables. They are
			// written under the local externalDicts folder, and then the concept_ and core_
			// folders for the language are copied to the repository path.
			private void prepareConceptsDictAboveNbOccThreshold(
					DirectorCode<Parameters> execution,
					ExecutionTracker tracker, int nbOccsThreshold,
					HashMap<String, ArrayList<String>> mapTypeToForcedTerms,
					Set<String> conceptsToRemove)
					throws GrouperException, IOException, StorageException,
					SPSSMLHelperException, ExtractorException {
				String lang = getTaLanguages(execution.getParameters())[0]; 

				// read the lead term mapping index of the first extraction
				String localFinalRepositoryPath = getLocalFinalRepositoryPath(this.execution
						.getParameters());
				StorageManagerLucene storageManager = new StorageManagerLucene();
				storageManager.setStoragePath(localFinalRepositoryPath);
				LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(
						storageManager);
				leadTermMappingReader.open();

				SPSSIndexingToAQLConverter converter = new SPSSIndexingToAQLConverter(
						true);

				// Per-type concept lists the reader returns for the threshold; the lists are
				// changed in place by the filtering and the forced-term merge below.
				HashMap<String, ArrayList<String>> mapTypeToConcepts = leadTermMappingReader
						.getLeadFollowsNbOccsThreshold(nbOccsThreshold);

				// Structured-text filtering runs before forced terms are added, so no forced term
				// is removed by a per-type threshold in this method.
				filterConceptStructuredMode(mapTypeToConcepts, conceptsToRemove);

				addForcedTerms(mapTypeToConcepts, mapTypeToForcedTerms);

				Path localExtDictsPath = new Path(localFinalRepositoryPath)
						.appendPart("externalDicts");
				converter.createAbbrevDict(mapTypeToConcepts, lang,
						localExtDictsPath.asString());

				
				// The excludes dictionary goes into core_<lang>, which is one of the two folders
				// uploaded at the end.
				createExcludesDict(lang,
						localExtDictsPath.appendPart("core_" + lang).asString());

				converter.createExternalDicts(mapTypeToConcepts, lang,
						localExtDictsPath.asString());
				// Dropping the reference lets the concept map be collected before the
				// follow-to-lead map is loaded.
				mapTypeToConcepts = null;

				HashMap<String, String> mapFollowToLead = leadTermMappingReader
						.getFollowsToLeadMap(0); 
				converter.createFollowToLeadTable(mapFollowToLead, lang,
						localExtDictsPath.asString());
				mapFollowToLead = null;

				HashMap<String, String> mapLeadToTypeFromExraction = leadTermMappingReader
						.getLeadToTypeMap(0); 
				// The reader is closed only after both maps are read, since they come from the
				// same open index.
				leadTermMappingReader.close();

				if (log.isEnabled(Level.INFO))
					log.info("mapLeadToTypeFromExraction nb="
							+ mapLeadToTypeFromExraction.size());

				HashMap<String, String> mapLeadToTypeFromSPSSML = getLeadToTypeMapFromSPSSML(); 
				if (log.isEnabled(Level.INFO))
					log.info("mapLeadToTypeFromSPSSML nb="
							+ mapLeadToTypeFromSPSSML.size());

				// Entries from extraction overwrite SPSSML ones for the same lead: if SPSSML gives
				// lead x type A and extraction gives type B, the table records B.
				mapLeadToTypeFromSPSSML.putAll(mapLeadToTypeFromExraction); 

				converter.createLeadToTypeTable(mapLeadToTypeFromSPSSML, lang,
						localExtDictsPath.asString());

				String tadsReadyZipHdfsLocation = getTadsReadyZipHdfsLocation(execution
						.getParameters());
				// Only the concept_<lang> and core_<lang> subfolders are uploaded; other files
				// written under the local externalDicts folder stay local.
				Path hdfsExtDictsConceptPath = new Path(tadsReadyZipHdfsLocation)
						.appendPart("externalDicts").appendPart(
								"concept_" + lang);
				fs.createFolder(hdfsExtDictsConceptPath, true);
				fs.delete(hdfsExtDictsConceptPath);
				Path hdfsExtDictsCorePath = new Path(tadsReadyZipHdfsLocation)
						.appendPart("externalDicts").appendPart("core_" + lang);
				fs.createFolder(hdfsExtDictsCorePath, true);
				fs.delete(hdfsExtDictsCorePath);

				copyLocalDirectoryToHdfs(localExtDictsPath.appendPart("concept_"
						+ lang), hdfsExtDictsConceptPath);

				copyLocalDirectoryToHdfs(localExtDictsPath.appendPart("core_"
						+ lang), hdfsExtDictsCorePath);
			}

			// For each type that spssml.xml gives a structured-text threshold, removes the
			// concepts whose own occurrence count is below it from the type's list and records
			// them in conceptsToRemove. Types without a threshold, or without concepts, are left
			// unchanged.
			private void filterConceptStructuredMode(
					HashMap<String, ArrayList<String>> mapTypeToConcepts,
					Set<String> conceptsToRemove) throws SPSSMLHelperException,
					IOException, ExtractorException, StorageException {
				Map<String, Integer> mapType2Threshold = getStructuredTextModeTypeTheshold();
				// With no thresholds in spssml.xml, the index is not opened at all.
				if (!mapType2Threshold.isEmpty()) {
					String localFinalRepositoryPath = getLocalFinalRepositoryPath(execution
							.getParameters());
					StorageManagerLucene storageManager = new StorageManagerLucene();
					storageManager.setStoragePath(localFinalRepositoryPath);
					LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(
							storageManager);
					leadTermMappingReader.open();

					for (String typeName : mapType2Threshold.keySet()) {
						// Example: threshold 3 for a type; a concept with 2 own occurrences is
						// removed, one with 3 stays.
						int threshold = mapType2Threshold.get(typeName);
						ArrayList<String> lconcepts = mapTypeToConcepts.get(typeName);
						ArrayList<String> lconceptsTofilter = new ArrayList<String>();
						if (lconcepts != null) {
							for (String concept : lconcepts) {
								int nboccs = leadTermMappingReader.getLeadTermOwnNboccs(concept);
								if (nboccs < threshold) {
									lconceptsTofilter.add(concept);
								}
							}
							// Removal runs after the loop, since changing the list while iterating
							// over it would throw ConcurrentModificationException.
							lconcepts.removeAll(lconceptsTofilter);
							conceptsToRemove.addAll(lconceptsTofilter);
						}
					}

					leadTermMappingReader.close();
				}
			}

			// Loads spssml.xml from the repository path and has ExcludeDictsManager write the
			// exclude dictionary for the language into the folder given by asString.
			private void createExcludesDict(String lang, String asString)
					throws SPSSMLHelperException, IOException {
				String inputSpssmlPath = (String) ((StringParamValue) execution
						.getParameters().getParameter("HdfsRepositoryPath")
						.getValue()).getValue();
				Path inputSpssmlFullPath = new Path(inputSpssmlPath).appendPart("spssml.xml");
				FileSystemProvider fs = ServiceRegistrar.get().getService(
						FileSystemProvider.class);
				InputStream inputSpssmlStream = new BufferedInputStream(
						fs.readFile(inputSpssmlFullPath));
				SPSSMLRawBean spssmlBean = SPSSMLUtils
						.loadSPSSML(inputSpssmlStream);
				ExcludeDictsManager excludesDictManager = new ExcludeDictsManager();
				excludesDictManager.generateDictFromSPSSML(spssmlBean,
						lang,
						asString);
				IOUtils.close(inputSpssmlStream);
			}

			// Reads spssml.xml from the repository path and returns the per-type structured-text
			// thresholds StructuredTextManager finds in it.
			private Map<String, Integer> getStructuredTextModeTypeTheshold()
					throws SPSSMLHelperException, IOException,
					ExtractorException {
				String inputSpssmlPath = (String) ((StringParamValue) execution
						.getParameters().getParameter("HdfsRepositoryPath")
						.getValue()).getValue();
				Path inputSpssmlFullPath = new Path(inputSpssmlPath).appendPart("spssml.xml");
				FileSystemProvider fs = ServiceRegistrar.get().getService(
						FileSystemProvider.class);
				InputStream inputSpssmlStream = new BufferedInputStream(
						fs.readFile(inputSpssmlFullPath));
				StructuredTextManager structTextManager = new StructuredTextManager();
				Map<String, Integer> result = structTextManager.getTypeToThreshold(inputSpssmlStream);
				IOUtils.close(inputSpssmlStream);
				return result;
			}

			// Merges forced terms into the concept map: an existing type's list gets the forced
			// terms appended, so a term already present appears twice; a new type gets the forced
			// list object itself, shared by both maps.
			private void addForcedTerms(
					HashMap<String, ArrayList<String>> mapTypeToConcepts,
					HashMap<String, ArrayList<String>> mapTypeToForcedTerms) {
				// add forced terms
				for (String typeName : mapTypeToForcedTerms.keySet()) {
					if (mapTypeToConcepts.containsKey(typeName))
						mapTypeToConcepts.get(typeName).addAll(
								mapTypeToForcedTerms.get(typeName));
					else
						mapTypeToConcepts.put(typeName,
								mapTypeToForcedTerms.get(typeName));
				}
			}

			// Fills the given map, here the forced-terms map from invoke, with the forced terms
			// UserTermsManager reads from spssml.xml for the language.
			private void getForcedTermsFromSPSSML(
					HashMap<String, ArrayList<String>> mapTypeToConcepts,
					String lang) throws SPSSMLHelperException, GrouperException {
				String inputSpssmlPath = (String) ((StringParamValue) execution
						.getParameters().getParameter("HdfsRepositoryPath")
						.getValue()).getValue();
				Path inputSpssmlFullPath = new Path(inputSpssmlPath).appendPart("spssml.xml");
				FileSystemProvider fs = ServiceRegistrar.get().getService(
						FileSystemProvider.class);
				InputStream inputSpssmlStream = new BufferedInputStream(
						fs.readFile(inputSpssmlFullPath));
				SPSSMLRawBean spssmlBean = SPSSMLUtils
						.loadSPSSML(inputSpssmlStream);
				UserTermsManager userTermsManager = new UserTermsManager();
				userTermsManager.getForcedTermsFromSPSSML(mapTypeToConcepts,
						spssmlBean, lang);
				IOUtils.close(inputSpssmlStream);
			}

			// Returns the lead-to-type map SPSSMLUtils derives from spssml.xml; the caller then
			// overlays the extraction map onto it.
			private HashMap<String, String> getLeadToTypeMapFromSPSSML()
					throws SPSSMLHelperException {
				String inputSpssmlPath = (String) ((StringParamValue) execution
						.getParameters().getParameter("HdfsRepositoryPath")
						.getValue()).getValue();
				Path inputSpssmlFullPath = new Path(inputSpssmlPath).appendPart("spssml.xml");
				FileSystemProvider fs = ServiceRegistrar.get().getService(
						FileSystemProvider.class);
				InputStream inputSpssmlStream = new BufferedInputStream(
						fs.readFile(inputSpssmlFullPath));
				SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(inputSpssmlStream);
				HashMap<String, String> mapLead2Type = SPSSMLUtils
						.getLeadTypeMap(bean);
				IOUtils.close(inputSpssmlStream);
				return mapLead2Type;
			}

			// Copies each entry of a local folder, one level deep, into the target folder; entries
			// are treated as files.
			private void copyLocalDirectoryToHdfs(Path localdictsPath,
					Path tadsReadyZipHdfsLocation) throws IOException {
				File dir = new File(localdictsPath.asString());
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File directory, String fileName) {
						return true;
					}
				};
				// File.list returns null when the path is not a folder or cannot be read, and then
				// nothing is copied.
				String[] filenames = dir.list(filter);
				if (filenames == null)
					return;
				for (String filename : filenames) {
					Path localfilePath = new Path(localdictsPath + File.separator + filename);
					copyLocalFileToHdfs(localfilePath, tadsReadyZipHdfsLocation);
				}
			}

			// Streams one local file into the target folder under its own file name; the input
			// stream is closed after createFile returns.
			private void copyLocalFileToHdfs(Path localFilePath,
					Path tadsReadyZipHdfsLocation) throws IOException {
				File inputFile = new File(localFilePath.asString());
				FileInputStream finputStream = new FileInputStream(inputFile);
				if (log.isEnabled(Level.INFO))
					log.info("Copy " + inputFile.getAbsolutePath() + " to "
							+ tadsReadyZipHdfsLocation);
				Path outputFilePath = tadsReadyZipHdfsLocation
						.appendPart(localFilePath.lastPart());
				fs.createFile(finputStream, outputFilePath, true);

				finputStream.close();
			}

			// Returns null when HdfsRepositoryPath is absent; the dictionary location and the zip
			// upload both derive from this value.
			private String getHdfsReposositoryPath(Parameters parameters) {
				Parameter param = parameters.getParameter("HdfsRepositoryPath");
				if (param != null) {
					return ((StringParamValue) param
							.getValueAs(StringParamValue.class)).getValue();
				}

				return null;
			}

			// The dictionary location is the repository path itself, so externalDicts sits
			// directly under it.
			private String getTadsReadyZipHdfsLocation(Parameters parameters) {
				return getHdfsReposositoryPath(parameters);
			}

			private String getLocalFinalRepositoryPath(Parameters parameters) {
				Parameter param = parameters
						.getParameter("LocalFinalRepositoryPath");
				if (param != null) {
					return ((StringParamValue) param
							.getValueAs(StringParamValue.class)).getValue();
				}

				return null;
			}

			// Example: "en,fr" gives ["en","fr"]; the value is split on commas without trimming,
			// and absence returns null.
			private String[] getTaLanguages(Parameters parameters) {
				Parameter lang = parameters.getParameter("languages");
				if (lang != null) {
					return ((String) ((StringParamValue) lang
							.getValueAs(StringParamValue.class)).getValue())
							.split(",");
				}
				return null;
			}

			// Parsed with Integer.parseInt, so "5" gives 5 and a non-numeric value throws
			// NumberFormatException; absence gives 1.
			private int getNbOccsThreshold(Parameters parameters) {
				Parameter param = parameters.getParameter("nbOccsThreshold");
				if (param != null) {
					return Integer.parseInt(((StringParamValue) param
							.getValueAs(StringParamValue.class)).getValue());
				}
				return 1;
			}

			// "auto" when the parameter is absent; the string is interpreted by
			// TAProperties.getExtractionSolution.
			private String getExtractionSolution(Parameters parameters) {
				Parameter param = parameters.getParameter("extractionSolution");
				if (param != null) {
					return ((StringParamValue) param
							.getValueAs(StringParamValue.class)).getValue();
				}
				return "auto";
			}

			// Absence means structured-text mode is off.
			private boolean getIsStructuredTextMode(Parameters parameters) {
				Parameter param = parameters.getParameter("StructuredTextMode");
				if (param != null) {
					return (Boolean) ((BoolParamValue) param
							.getValueAs(BoolParamValue.class)).getValue();
				}
				return false;
			}

			// Its value decides only whether pruning is skipped after pass two.
			private String getTaSessionName(Parameters parameters) {
				Parameter param = parameters.getParameter("sessionName");
				if (param != null) {
					return ((StringParamValue) param.getValueAs(StringParamValue.class)).getValue();
				}
				return "";
			}

			// "concept" when absent; the value must be a name CompilationMode.valueOf accepts.
			private String getTAMode(Parameters parameters) {
				Parameter param = parameters.getParameter("mode");
				if (param != null) {
					return ((StringParamValue) param
							.getValueAs(StringParamValue.class)).getValue();
				}
				return "concept";
			}

			// A mode name valueOf does not accept fails here rather than counting as non-TLA.
			private boolean isTLAMode(String taMode) {

				SPSSTextExtractor.CompilationMode taCompilMode = SPSSTextExtractor.CompilationMode
						.valueOf(taMode);
				boolean isTLA = taCompilMode == SPSSTextExtractor.CompilationMode.tla
						|| taCompilMode == SPSSTextExtractor.CompilationMode.tla_only
						|| taCompilMode == SPSSTextExtractor.CompilationMode.all;
				return isTLA;

			}

			// Absence means extraction runs.
			private boolean isPerformExtraction(Parameters parameters) {
				Parameter param = parameters.getParameter("performExtraction");
				if (param != null) {
					return (Boolean) ((BoolParamValue) param
							.getValueAs(BoolParamValue.class)).getValue();
				}
				return true;
			}

			// Deletes the six stores under the local repository path, each through its own writer
			// object without opening it; the leadterm, leadtermpattern and tlalead indexes share
			// one storage manager.
			private void deletePreviousExtraction(String localFinalRepositoryPath)
					throws StorageException, IOException {
				// remove 'leadterm mapping index'
				LeadTermMappingWriterLucene leadTermMappingIndexLucene = new LeadTermMappingWriterLucene();
				leadTermMappingIndexLucene
						.setStoragePath(localFinalRepositoryPath);
				leadTermMappingIndexLucene.delete();

				// remove extraction index
				ExtractionWriterLucene extractionIndexer = new ExtractionWriterLucene();
				extractionIndexer.setStoragePath(localFinalRepositoryPath);
				extractionIndexer.delete();

				// remove tla index
				TLAWriterLucene tlaIndexer = new TLAWriterLucene();
				tlaIndexer.setStoragePath(localFinalRepositoryPath);
				tlaIndexer.delete();

				// remove leadterm index
				StorageManagerLucene storageEnv = new StorageManagerLucene();
				storageEnv.setStoragePath(localFinalRepositoryPath);
				ExtractionIndexWriterLucene leadtermIndexWriter = new ExtractionIndexWriterLucene(
						storageEnv, "leadterm");
				leadtermIndexWriter.delete();

				// remove leadtermpattern index
				ExtractionIndexWriterLucene leadtermPatternIndexWriter = new ExtractionIndexWriterLucene(
						storageEnv,
						"leadtermpattern");
				leadtermPatternIndexWriter.delete();

				// remove tlaLead index
				TLAIndexWriterLucene tlaleadWriter = new TLAIndexWriterLucene(
						storageEnv, "tlalead");
				tlaleadWriter.delete();

			}

			// Sequential normalization: loads the global word list and the term list only when the
			// normalizer asks for them, then returns the word links from run.
			private List<WordLink> doWordNormalisationSequential(
					Dictionary dictionary,
					ASGrouperEnvirProvider grouperEnvProvider,
					WordNormalizerParams wordNormalizerParams)
					throws GrouperException {

				WordNormalizer_SQ wordNormalizer = new WordNormalizer_SQ(
						dictionary, wordNormalizerParams);
				if (wordNormalizer.doLoadGlobalWordList()) {
					Date date = new Date();
					Iterator<WordNormalizerRecord_MR> iter = createGlobalWordListIterator(grouperEnvProvider);
					wordNormalizer.loadGlobalWordList(iter);
					if (log.isEnabled(Level.INFO)) {
						log.info("Global word list loaded in "
								+ TimeUtil.getElapsedTime(date));
					}
				}
				if (wordNormalizer.doLoadTermList()) {
					Date date = new Date();
					Iterator<WordNormalizerRecord_MR> iter = createConceptListIterator(grouperEnvProvider);
					wordNormalizer.loadTermList(iter);
					if (log.isEnabled(Level.INFO)) {
						log.info("term list loaded in "
								+ TimeUtil.getElapsedTime(date));
					}
				}
				List<WordLink> wordLinks = wordNormalizer.run();
				return wordLinks;
			}

			// Returns an iterator over the global word list CSV, one normalizer record per line,
			// reading lazily from the parser opened here.
			private Iterator<WordNormalizerRecord_MR> createGlobalWordListIterator(
					ASGrouperEnvirProvider grouperEnvProvider)
					throws GrouperException {
				final CSVParser csvParser = new CSVParser();
				try {
					InputStream inputStream = grouperEnvProvider
							.getGlobalWordList();
					// A missing stream throws RuntimeException, while file-not-found and encoding
					// errors from opening it become GrouperException.
					if (inputStream == null) {
						if (log.isEnabled(Level.WARN))
							log
									.warn("grouping: no global word list to load");
						throw new RuntimeException(
								"grouping: no global word list to load");
					}
					csvParser.open(inputStream);
				} catch (FileNotFoundException e) {
					throw new GrouperException(e);
				} catch (UnsupportedEncodingException e) {
					throw new GrouperException(e);
				}

				Iterator<WordNormalizerRecord_MR> it = new Iterator<WordNormalizerRecord_MR>() {

					List<String> csvLine = null;
					int nbrec = 0;

					// Each call reads the next line, so calls must alternate with next: two
					// hasNext calls in a row skip a line. At the end it logs the count and closes
					// the parser.
					public boolean hasNext() {
						try {
							csvLine = csvParser.next();
							if (csvLine != null)
								return true;
							else {
								if (log.isEnabled(Level.INFO)) {
									log
											.info("Number of Words loaded by WordNormalizer = "
													+ nbrec);
								}
								csvParser.close();
								return false;
							}
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}

					// Columns are word, optional count and optional term flag: "apple, 12, 1"
					// gives apple, 12, true; "pear" alone gives pear, 1, false. Only "1" counts as
					// a term.
					public WordNormalizerRecord_MR next() {
						String word = csvLine.get(0).trim();
						int nbOccs = 1;
						boolean isTerm = false;
						if (csvLine.size() > 1)
							nbOccs = Integer.parseInt(csvLine.get(1).trim());
						if (csvLine.size() > 2)
							isTerm = csvLine.get(2).trim().equals("1");
						nbrec++;
						return new WordNormalizerRecord_MR(word, nbOccs,
								isTerm, WordNormalizerRecord_MR.RecordStatus.WORD);
					}

					public void remove() {
						throw new UnsupportedOperationException("Not implemented");
					}
				};
				return it;
			}

			// Like the word list iterator, but over the concepts CSV: rows whose type is in
			// setTypeNamesNonLing are skipped, and every record is marked as a term.
			private Iterator<WordNormalizerRecord_MR> createConceptListIterator(
					ASGrouperEnvirProvider grouperEnvProvider)
					throws GrouperException {
				final CSVParser csvParser = new CSVParser();
				try {
					InputStream inputStream = grouperEnvProvider
							.getConceptsList();
					if (inputStream == null) {
						if (log.isEnabled(Level.WARN))
							log
									.warn("grouping: no concept list to load");
						throw new RuntimeException(
								"grouping: no concept list to load");
					}
					csvParser.open(inputStream);
				} catch (FileNotFoundException e) {
					throw new GrouperException(e);
				} catch (UnsupportedEncodingException e) {
					throw new GrouperException(e);
				}

				Iterator<WordNormalizerRecord_MR> it = new Iterator<WordNormalizerRecord_MR>() {

					int nbrec = 0;
					List<String> csvLine = null;

					public boolean hasNext() {
						try {
							// Loops so that skipped rows are not returned; each row needs at least
							// six columns, or get(5) throws IndexOutOfBoundsException.
							while (true) {
								csvLine = csvParser.next();
								if (csvLine != null) {
									String typeForm = csvLine.get(5);									
									if (TAProperties.setTypeNamesNonLing
											.contains(typeForm))
										continue;
									else
										return true;
								} else {
									if (log.isEnabled(Level.INFO)) {
										log
												.info("Number of Concepts loaded by WordNormalizer = "
														+ nbrec);
									}
									csvParser.close();
									return false;
								}
							}
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}

					public WordNormalizerRecord_MR next() {
						// Column 0 is the concept form and column 4 its count: a row whose column
						// 4 is "7" and whose type is outside setTypeNamesNonLing gives a term
						// record with 7 occurrences.
						String conceptForm = csvLine.get(0);
						long conceptNbOccs = Integer.parseInt(csvLine.get(4));
						nbrec++;
						return new WordNormalizerRecord_MR(conceptForm,
								conceptNbOccs, true, WordNormalizerRecord_MR.RecordStatus.WORD);
					}

					public void remove() {
						throw new UnsupportedOperationException("Not implemented");
					}
				};
				return it;
			}

			// Writes the normalizer input once, then runs the MR normalizer five times, each run
			// reading the previous run's reducer records, and returns the last output's location.
			private WordNormalizerOutput doWordNormalisationMR(
					Dictionary dictionary, ExecutionTracker tracker,
					ASGrouperEnvirProvider grouperEnvProvider,
					WordNormalizerParams wordNormalizerParams)
					throws GrouperException {

				/*
				 * --------------------------------------------- Data
				 * preparation for Word Normalizer
				 * ---------------------------------------------
				 */

				Date date = new Date();
				summary.add("Data preparation for Word Normalizer MR Job config= "
						+ wordNormalizerParams);
				if (log.isEnabled(Level.INFO))
					log.info(summary.get(summary.size() - 1));

				// input data preparation
				WordNormalizerOutput wordNormalizerInput = prepareInputDataForWordNormalizerMRJob(
						dictionary, grouperEnvProvider, wordNormalizerParams);
				summary
						.add("Data preparation for Word Normalizer MR Job completed in "
								+ TimeUtil.getElapsedTime(date));
				if (log.isEnabled(Level.INFO))
					log.info(summary.get(summary.size() - 1));

				boolean stopWordNormalizer = false;
				// The counter also tells the job builder which iteration it is building.
				int numIter = 1;

				/*
				 * --------------------------------------------- Word Normalizer
				 * ---------------------------------------------
				 */

				do {
					date = new Date();
					if (log.isEnabled(Level.INFO))
						log.info("Starting Word Normalizer MR Job...");

					if (log.isEnabled(Level.DEBUG))
						log.debug("input data for Word Normalizer: " + wordNormalizerInput.toString());
						
					WordNormalizerJobBuilder wordNormalizer = new WordNormalizerJobBuilder(
							wordNormalizerInput, this,
							new Function1Unit<Cancelable>() {
								public void apply(Cancelable t) {
									toCancel = t;
								}
							});
					WordNormalizerOutput wordNormalizerOutput = wordNormalizer
							.build(setting, fs, setting.getAslRuntime(),
									tracker, numIter);
					summary.add("Word Normalizer MR Job completed in "
							+ TimeUtil.getElapsedTime(date));
					if (log.isEnabled(Level.INFO))
						log.info(summary.get(summary.size() - 1));

					// Iterations run with numIter 1, 2, 3, 4 and 5; after the fifth the flag stops
					// the loop, so exactly five jobs run.
					if (numIter >= 5)
						stopWordNormalizer = true;
					else
						numIter++;
					// The next input is the reducer records folder of this output, while the data
					// model path stays the one written during data preparation.
					wordNormalizerInput = new WordNormalizerOutput(
							wordNormalizerOutput.getDataPath().concat(
									new Path("WordNormalizerReducerRecords")),
							wordNormalizerInput.getDataModelPath());
				} while (stopWordNormalizer == false);

				return wordNormalizerInput;
			}

			// Writes the records of a WordNormalizerRecordChannel to an asbf file and data model
			// under the temp location named from the execution id plus "-preWordNormalizer", by
			// running a one-component local stream, and returns those two paths.
			private WordNormalizerOutput prepareInputDataForWordNormalizerMRJob(
					Dictionary dictionary,
					ASGrouperEnvirProvider grouperEnvProvider,
					WordNormalizerParams wordNormalizerParams)
					throws GrouperException {

				PathService ps = ServiceRegistrar.get().getService(
						PathService.class);

				WordNormalizerRecordChannel recordChannel = new WordNormalizerRecordChannel(
						dictionary, grouperEnvProvider, wordNormalizerParams);

				Path projectPath = setting.getExecutionInfo().getContextPath();

				WordNormalizerOutput wordNormalizerOutput = new WordNormalizerOutput(
						projectPath.concat(ps.getProjectTempDataLocation(
								executionId + "-preWordNormalizer").appendPart(
								"PreWordNormalizer.asbf")),
						projectPath.concat(ps.getProjectTempDataLocation(
								executionId + "-preWordNormalizer").appendPart(
								"PreWordNormalizer.datamodel")));

				// Creates the temp folder and its "out" subfolder before the stream runs, so they
				// exist when the job writes.
				Path preWordNormalizerFullTempLocation = OrchestratorUtils
						.makeFullTempLocation(setting.getExecutionInfo()
								.getContextPath(), executionId
								+ "-preWordNormalizer");
				fs.createFolder(preWordNormalizerFullTempLocation, true);
				fs.createFolder(new Path(preWordNormalizerFullTempLocation
						.asString()).appendPart("out"), true);

				final ShellContext fsetting = setting;

				// The writer class name comes from the asbf writer that IODataService creates, so
				// the datawrite component uses that writer.
				Parameter clasParam = new Parameter("class",
						new StringParamValue(ServiceRegistrar.get()
								.getService(IODataService.class).createWriter(
										"asbf").getClass()
								.getName()));

				Parameter configParam = new Parameter("config",
						new StructParamValue(new Parameter[] {}));
				@SuppressWarnings("rawtypes")
				Parameter writerParam = new Parameter("writer",
						new StructParamValue(new Parameter[] { clasParam,
								configParam }));

				StreamComponent st = new StreamComponent.Builder()
						.setComponentId("datawrite").setModuleId("datawrite")
						.setId("0").setParameters(
								new Parameters(new Parameter[] {
										Parameter.makeStringParam(
												"dataDestination",
												wordNormalizerOutput
														.getDataPath().asUri()),
										Parameter.makeStringParam(
												"dataModelDestination",
												wordNormalizerOutput
														.getDataModelPath()
														.asUri()), writerParam }))
						.build();

				// Maps application input "0" to the record channel and connects it to the
				// datawrite component, so every channel record goes to the destination paths
				// above.
				StreamExecutor af = StreamExecutor.newExecutor(
						new ExecutionStream.Builder().setApplicationInputData(
								new IdMapping<TraversableBuilder<RecordChannel>>() {
									{
										mapId(
												"0",
												AFUtils
														.toTraversableBuilder(recordChannel));
									}
								}).setComponents(new Components(st))
								.setDataConnections(
										new DataConnections(new Connections()
												.connect("0", "application")))
								.build(), new ExecutionContext() {
							public int getContextSeed() {
								return fsetting.getContextSeed();
							}

							// The suffix separates this stream's execution id from the director's
							// own.
							public String getExecutionId() {
								return fsetting.getExecutionInfo()
										.getExecutionId()
										+ "-preWordNormalizer";
							}

							// Relative paths are resolved against the project context path, like
							// the output paths above.
							public String resolvePath(String path) {
								Path contextPath = fsetting.getExecutionInfo()
										.getContextPath();
								return contextPath.concat(new Path(path))
										.asString();
							}

							// Adds the user's FileSystemProvider instance to the properties only
							// when one exists for that user.
							public ContextProperties getProperties() {
								ContextProperties p = new ContextProperties();
								FileSystemProvider fs = ServiceRegistrar
										.get().getService(
												FileSystemProvider.class)
										.getInstance(
												fsetting.getExecutionInfo()
														.getUser());
								if (fs != null)
									p.put(FileSystemProvider.class.getName(),
											fs);
								return p;
							}
						}, new LocalExecutionConfig());

				af.execute();

				// The channel summary is logged once execute has returned.
				if (log.isEnabled(Level.INFO))
					log
							.info("Data preparation for Word Normalizer MR Job summary: "
									+ recordChannel.getSummary());

				return wordNormalizerOutput;
			}

			// Writes the component link records to an asbf file and data model, using the same
			// one-component local stream as the word normalizer preparation; the output paths use
			// the fixed temp name 0-componentLink, and the returned paths become grouping step
			// one's input.
			private ComponentLinkOutput prepareInputDataForGroupingMRJob(
					ComponentLinkRecordChannel recordChannel)
					throws GrouperException {

				PathService ps = ServiceRegistrar.get().getService(
						PathService.class);

				Path projectPath = setting.getExecutionInfo().getContextPath();

				ComponentLinkOutput componentLinkOutput = new ComponentLinkOutput(
						projectPath.concat(ps.getProjectTempDataLocation(
								"0-componentLink").appendPart(
								"ComponentLink.asbf")),
						projectPath.concat(ps.getProjectTempDataLocation(
								"0-componentLink").appendPart(
								"ComponentLink.datamodel")));

				Path componentLinkFullTempLocation = OrchestratorUtils
						.makeFullTempLocation(setting.getExecutionInfo()
								.getContextPath(), executionId
								+ "-componentLink");
				fs.createFolder(componentLinkFullTempLocation, true);
				fs.createFolder(new Path(componentLinkFullTempLocation
						.asString()).appendPart("out"), true);

				final ShellContext fsetting = setting;

				Parameter clasParam = new Parameter("class",
						new StringParamValue(ServiceRegistrar.get()
								.getService(IODataService.class).createWriter(
										"asbf").getClass()
								.getName()));

				Parameter configParam = new Parameter("config",
						new StructParamValue(new Parameter[] {}));
				@SuppressWarnings("rawtypes")
				Parameter writerParam = new Parameter("writer",
						new StructParamValue(new Parameter[] { clasParam,
								configParam }));

				StreamComponent st = new StreamComponent.Builder()
						.setComponentId("datawrite").setModuleId("datawrite")
						.setId("0").setParameters(
								new Parameters(new Parameter[] {
										Parameter.makeStringParam(
												"dataDestination",
												componentLinkOutput
														.getDataPath().asUri()),
										Parameter.makeStringParam(
												"dataModelDestination",
												componentLinkOutput
														.getDataModelPath()
														.asUri()), writerParam }))
						.build();

				StreamExecutor af = StreamExecutor.newExecutor(
						new ExecutionStream.Builder().setApplicationInputData(
								new IdMapping<TraversableBuilder<RecordChannel>>() {
									{
										mapId(
												"0",
												AFUtils
														.toTraversableBuilder(recordChannel));
									}
								}).setComponents(new Components(st))
								.setDataConnections(
										new DataConnections(new Connections()
												.connect("0", "application")))
								.build(), new ExecutionContext() {
							public int getContextSeed() {
								return fsetting.getContextSeed();
							}

							public String getExecutionId() {
								return fsetting.getExecutionInfo()
										.getExecutionId()
										+ "-componentLink";
							}

							public String resolvePath(String path) {
								Path contextPath = fsetting.getExecutionInfo()
										.getContextPath();
								return contextPath.concat(new Path(path))
										.asString();
							}

							public ContextProperties getProperties() {
								ContextProperties p = new ContextProperties();
								FileSystemProvider fs = ServiceRegistrar
										.get().getService(
												FileSystemProvider.class)
										.getInstance(
												fsetting.getExecutionInfo()
														.getUser());
								if (fs != null)
									p.put(FileSystemProvider.class.getName(),
											fs);
								return p;
							}
						}, new LocalExecutionConfig());

				af.execute();
				return componentLinkOutput;
			}

			@SuppressWarnings("unused")
			private void mergeLeadTermMappingIndex(String hdfsRepositoryPath,
					GroupingOutput grpOutput) throws StorageException {
				try {

					String localFinalRepositoryPath = getLocalFinalRepositoryPath(execution
							.getParameters());

					// 1. Merging lead term mapping indexes

					Path leadtermMappingOutputDirLocal = null;

					List<DirectorExecutionResults.Result> groupingResults = scanOutput(
							setting.getExecutionInfo().getUser(), grpOutput
									.getDataPath(), grpOutput.getDataModelPath(),
							null);
					Iterator<DirectorExecutionResults.Result> itGroupingResult = groupingResults
							.iterator();

					Directory luceneDirectory = null;
					// create the local lead term mapping index directory
					leadtermMappingOutputDirLocal = new Path(
							localFinalRepositoryPath)
							.appendPart(StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
					File file = new File(
							leadtermMappingOutputDirLocal.asString());
					file.mkdirs();
					if (log.isEnabled(Level.INFO))
						log
								.info("mergeLeadTermMappingIndex: Output LeadTerm Mapping index in "
										+ leadtermMappingOutputDirLocal);

					// merge the grouping index parts into the lead term mapping index
					LeadTermMappingWriterLucene leadTermMappingIndexMerger = new LeadTermMappingWriterLucene();
					leadTermMappingIndexMerger
							.setStoragePath(localFinalRepositoryPath);
					leadTermMappingIndexMerger.open();

					while (itGroupingResult.hasNext()) {
						DirectorExecutionResults.Result groupingResult = itGroupingResult
								.next();
						RecordChannel rc_grp = groupingResult
								.asRecordChannel();
						RecordIterator it = rc_grp.getRecordIterator();

						while (it.hasNext()) {
							Record r = it.next();
							String kind = ((StringVal) r.getField(0)).getVal();

							if (kind != null && kind.startsWith("INDEX_")) {
								InputStream inputStream = new BufferedInputStream(
										((OpaqueVal) r.getField(1))
												.asInputStream());
								byte[] bytes = IOUtils.toRawBytes(inputStream,
										true);
								if (log.isEnabled(Level.INFO))
									log.info("MERGE " + kind + ": "
											+ bytes.length);
								leadTermMappingIndexMerger.merge(bytes);
							}
						}
						groupingResult.close();
					}
					leadTermMappingIndexMerger.close();

					Date date = new Date();
					if (log.isEnabled(Level.INFO))
						log.info("Zipping lead term mapping in: "
								+ localFinalRepositoryPath);
					String localLeadTermMappingZipPath = localFinalRepositoryPath
							+ File.separator + "leadterm_mapping.zip";
					ZipUtils.doZip(
							leadtermMappingOutputDirLocal.asString(),
							localLeadTermMappingZipPath, "");
					if (log.isEnabled(Level.INFO))
						log
								.info("Lead term mapping zip file completed in "
										+ TimeUtil.getElapsedTime(date));
					FileSystemProvider fs = ServiceRegistrar.get().getService(
							FileSystemProvider.class);
					fs
							.createFolder(new Path(hdfsRepositoryPath),
									true);
					String LeadtermMappingZipHdfsLocation = new StringBuilder()
							.append(hdfsRepositoryPath).append("/").append(
									"leadterm_mapping.zip").toString();
					OutputStream out = new BufferedOutputStream(fs
							.createFile(new Path(
									LeadtermMappingZipHdfsLocation), true));
					InputStream taEnvInputStream = new FileInputStream(
							localLeadTermMappingZipPath);

					IOUtils
							.copyStream(taEnvInputStream, out, Config.getInt(
									"read.buffer.size",
									1024), true);

					IOUtils.close(out);
					IOUtils.close(taEnvInputStream);

				} catch (IOException e) {
					throw new StorageException(e);
				}
			}

			// Reads every record of the grouping output, indexes each as a LeadTermInfo into the
			// local lead term mapping index, zips that index folder as leadterm_mapping.zip beside
			// it, and uploads the zip to the repository path; IO failures come back as
			// StorageException.
			private void createLeadTermMappingIndex(String hdfsRepositoryPath,
					GroupingOutput grpOutput) throws StorageException {
				try {
					String localFinalRepositoryPath = getLocalFinalRepositoryPath(execution
							.getParameters());

					// 1. Building the lead term mapping index from the grouping results

					Path leadtermMappingOutputDirLocal = null;

					// dropLast scans the parent folder of the output data path rather than the
					// data path itself.
					List<DirectorExecutionResults.Result> groupingResults = scanOutput(
							setting.getExecutionInfo().getUser(), grpOutput
									.getDataPath().dropLast(), grpOutput.getDataModelPath(),
							null);
					Iterator<DirectorExecutionResults.Result> itGroupingResult = groupingResults
							.iterator();

					Directory luceneDirectory = null;
					// create the local lead term mapping index directory
					leadtermMappingOutputDirLocal = new Path(
							localFinalRepositoryPath)
							.appendPart(StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
					File file = new File(
							leadtermMappingOutputDirLocal.asString());
					// mkdirs creates the index folder and any missing parents, and does nothing if
					// it already exists.
					file.mkdirs();
					if (log.isEnabled(Level.INFO))
						log
								.info("mergeLeadTermMappingIndex: Output LeadTerm Mapping index in "
										+ leadtermMappingOutputDirLocal);
					if (log.isEnabled(Level.INFO))
						log.info("open leadTermMappingWriter");
					// index every grouping record into the lead term mapping index
					LeadTermMappingWriterLucene leadTermMappingWriter = new LeadTermMappingWriterLucene();
					leadTermMappingWriter
							.setStoragePath(localFinalRepositoryPath);
					leadTermMappingWriter.open();

					while (itGroupingResult.hasNext()) {
						DirectorExecutionResults.Result groupingResult = itGroupingResult
								.next();
						RecordChannel rc_grp = groupingResult
								.asRecordChannel();
						RecordIterator it = rc_grp.getRecordIterator();

						while (it.hasNext()) {
							Record r = it.next();
							LeadTermInfo leadtermInfo = LeadTermMappingMRRecord
									.createLeadTermInfo(r);
							// nbDocs takes the first value the docid set's iterator returns, or 0
							// when the set is null or empty.
							Set<Long> x = leadtermInfo.getDocidsAsLong();
							Long nbDocs = 0L;
							if (x != null && !x.isEmpty()) {
								Iterator<Long> xit = x.iterator();
								nbDocs = xit.next();
							}
							leadtermInfo.setNbDocs(nbDocs.intValue());
							leadTermMappingWriter.indexOneDoc(leadtermInfo);
						}
						// Each result is closed once all its records are indexed.
						groupingResult.close();
					}
					// Closing comes before zipping, since the zip is taken from the same folder
					// the writer fills.
					leadTermMappingWriter.close();

					Date date = new Date();
					if (log.isEnabled(Level.INFO))
						log.info("Zipping lead term mapping in: "
								+ localFinalRepositoryPath);
					String localLeadTermMappingZipPath = localFinalRepositoryPath
							+ File.separator + "leadterm_mapping.zip";
					ZipUtils.doZip(
							leadtermMappingOutputDirLocal.asString(),
							localLeadTermMappingZipPath, "");
					if (log.isEnabled(Level.INFO))
						log
								.info("Lead term mapping zip file completed in "
										+ TimeUtil.getElapsedTime(date));
					FileSystemProvider fs = ServiceRegistrar.get().getService(
							FileSystemProvider.class);
					fs
							.createFolder(new Path(hdfsRepositoryPath),
									true);
					// The zip always ends up at <repository path>/leadterm_mapping.zip.
					String LeadtermMappingZipHdfsLocation = new StringBuilder()
							.append(hdfsRepositoryPath).append("/").append(
									"leadterm_mapping.zip").toString();
					OutputStream out = new BufferedOutputStream(fs
							.createFile(new Path(
									LeadtermMappingZipHdfsLocation), true));
					InputStream taEnvInputStream = new FileInputStream(
							localLeadTermMappingZipPath);

					// The copy buffer size comes from the read.buffer.size setting, 1024 when
					// unset.
					IOUtils
							.copyStream(taEnvInputStream, out, Config.getInt(
									"read.buffer.size",
									1024), true);

					IOUtils.close(out);
					IOUtils.close(taEnvInputStream);

				} catch (IOException e) {
					throw new StorageException(e);
				}
			}

			// Sets the flag first, so the next stage check stops the run, then forwards the
			// request to the job whose Cancelable was last stored, if any.
			public void cancel() {
				if (log.isEnabled(Level.INFO))
					log.info("cancel request received");
				fCanceled = true;
				if (toCancel != null)
					toCancel.cancel();
			}
		
		};
	}

	/**
	 * Registers one ASL function, a TAFunction.
	 */
	public FunctionDef[] getAslFunctions() {
		return new FunctionDef[] { new TAFunction() };
	}
}
