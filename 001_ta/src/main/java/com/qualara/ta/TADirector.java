/*
 * Drives a multi-round text-analytics job. The framework asks getExecutionPlan for the plan of the
 * current round, runs it, and passes its results to postAnalyze, which advances the shared
 * iteration counter that finished also reads. With extraction on, the rounds are extraction
 * (FirstPlan), index update and merge (SecondPlan), then category and link building (ThirdPlan);
 * when co-occurrence links are requested, a similarity sort (FourthPlan) follows. Without
 * extraction only ThirdPlan runs. When compilation is on, setContainers must supply the SPSSML
 * container before init, which converts it to AQL artefacts, uploads them under the HDFS
 * repository path and records the paths the plans read.
 */
package com.qualara.ta;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.frequency.ConceptModelBuilder;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterSettings;
import com.ibm.spss.textanalytics.tla.TLADetailWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAIndexWriterLucene;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsOutputStream;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.Connections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.PostAnalysisRecordWriter;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.NamedExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.SortExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.SharedResourcesPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.analyticframework.directorapi.plans.ta.CategoryBuilderPlan;
import com.qualara.analyticframework.directorapi.plans.ta.TextAnalyticsPlan;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.ta.common.AsHdfsLuceneDirectory;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.common.TASummary;
import com.qualara.ta.common.TaCommonUtils;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The director for launching and configuring the
 * analysis plans for Text Analytics (TA).
 * 
 */
public class TADirector implements IterativeExecutionDirector,

ContainerConsumerDirector, PostAnalysisRecordWriter {
	static {
		// Runs once when the class is loaded, so the component framework hosting is initialised
		// before any director instance exists or any plan stream is built.
		ComponentFrameworkHostingApplication.initialize();
	}

	/**
	 * Orders paths by plain string comparison of their full form, so "part-10" sorts before
	 * "part-2". finalizeRepository and SecondPlan both sort folder listings with it, which gives
	 * the same merge and grouping order for the same listing.
	 */
	public class PathCompare implements Comparator<Path> {
		@Override
		public int compare(final Path o1, final Path o2) {
			return o1.asString().compareTo(o2.asString());
		}
	}

	/**
	 * Every director instance returns the same statically created descriptor object.
	 */
	public DirectorDescriptor getDescriptor() {
		return DESC;
	}

	/** The logger */
	private static final Logger log = Logger.getLogger(TADirector.class);
	/**
	 * Round counter shared by getExecutionPlan, postAnalyze and finished. Only postAnalyze
	 * advances it, in a finally block, so the counter has moved on even when a round's
	 * post-analysis throws.
	 */
	private int iteration = 0;
	/**
	 * Set in init only on the extraction path. postAnalyseThirdPlan uses it to run writer streams,
	 * and the categories-only path never reaches that method.
	 */
	private StreamExecutorService streamExecutorService;
	private static final TADescriptor DESC = new TADescriptor();

	/**
	 * Result wrapper that only offers a record channel view. The input stream and container
	 * channel views are null, and close does nothing, so closing the result leaves the wrapped
	 * channel open.
	 */
	public class TlaNodeResults extends DirectorExecutionResults.Result {
		private RecordChannel rc = null;

		public TlaNodeResults(final RecordChannel rc) {
			super();
			this.rc = rc;
		}

		public void close() throws IOException {
		}

		public InputStream asInputStream() {
			return null;
		}

		@Override
		public RecordChannel asRecordChannel() {
			return this.rc;
		}

		public ContainerChannel asContainerChannel() {
			return null;
		}
	}
	/**
	 * Holds the init parameters until SecondPlan builds its streams; each of SecondPlan's stream
	 * getters replaces this field with its own short parameter list.
	 */
	private Parameters parameters = null;
	private ReadableContainer spssml = null;
	private ReadableContainer tads = null;
	/**
	 * Set to the HDFS repository path in init. tads_ready.zip and the spssml.xml copy are uploaded
	 * directly beneath it, and FirstPlan passes this folder to its mapper streams.
	 */
	private String tadsReadyZipHdfsPath = null;
	private String talanguages = "en";
	private String template_language = "en";
	/**
	 * When true, finished and getNumIterationsHint both stop the job after the first round, so
	 * only FirstPlan runs.
	 */
	private boolean bCompilAndloadGraphOnly = false;
	/**
	 * Default compilation mode name. init hands it to CompilationMode.valueOf unless the
	 * taAqlCompil parameter overrides it, and FirstPlan forwards it as the mode parameter.
	 */
	private String tamode = "concept";
	private boolean bDebugMode = false;
	/**
	 * These four paragraph and threshold settings start at these defaults and are replaced in init
	 * by values read from the SPSSML extraction settings; FirstPlan's map stream forwards them.
	 */
	private boolean bParagraphMode = false;
	private int iMinCharInParagraph = 1;
	private int iMaxCharInParagraph = 300;
	private int iNbOccsThreshold = 1;
	private boolean bDoFullPartialGroupingOnPerson = false;
	private String input_field_name_id = null;
	private String input_field_name_text = null;
	private String input_field_name_language = null;
	private boolean bSaveResultInRepository = true;
	private DirectorContext context;
	/**
	 * Local temporary root. Each session gets its own tadirector-tads-<session> folder under it
	 * for the SPSSML copy, the model file and the tads zip.
	 */
	private final String sessionRootAbsolutePath = TAProperties.LOCAL_FS_TEMP_DIR;
	private String sessionUUID;
	private String currentSessionAbsolutePath;
	private String currentSessionTadsAbsolutePath;
	private String localInputSpssmlPath;
	private String localModelAbsolutePath;
	/**
	 * HDFS path of the uploaded SPSSML copy. It stays null until init has uploaded the file;
	 * FirstPlan's streams and SecondPlan's map stream pass it on.
	 */
	private String groupingInputSpssmlResolvedHdfsPath = null;
	private Boolean buildLinksInclusion = false;
	private String hdfsRepositoryPath = null;
	private String localFinalRepositoryPath = null;
	private String serializedIndexesOutputDir = null;
	/**
	 * Selects what postAnalyseThirdPlan produces. It is compared ignoring case with tlanode and
	 * non_interactive_model, and init overwrites this default from the outputFormat parameter.
	 */
	private String outputFormat = "tlanode";
	private String outputContainerName;
	private List<String> summary = new ArrayList<String>();
	/**
	 * secondPlanTime is stamped when round 0 is post-analysed and overallTime when init starts the
	 * extraction path; round 1 reports the elapsed time from each.
	 */
	private Date secondPlanTime = null;
	private Date overallTime = null;
	private CategoryBuilderAPI.CategoryParams categoryParams = null;
	private boolean bPerformExtraction = true;
	/**
	 * Writer settings from setWriterInfo. The tlanode and co-occurrence branches of
	 * postAnalyseThirdPlan use them to build their writer component and to fetch its result, so
	 * they must be set before round 2.
	 */
	private WriterInfo info;
	/**
	 * Adds a fourth round. postAnalyseThirdPlan writes pre-sort link records, FourthPlan sorts
	 * them, and round 3 stores them in the local repository.
	 */
	private boolean buildCoocLinks = false;

	/**
	 * Category and link building plan. Each getter returns a one-component stream whose component,
	 * id 0, is wired to the application input. Getters read director fields only when called, so
	 * the category settings and local repository path must be set by then. The term link streams
	 * also open the local repository through getMinNbDoc.
	 */
	public class ThirdPlan implements CategoryBuilderPlan, NamedExecutionPlan {
		public ExecutionStream getMapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computeTermLinkMapperRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					// minNbDocs is derived from the local repository each time this stream is
					// built, so the repository must exist and be readable at that point.
					params.add(Parameter.makeIntParam("minNbDocs", TADirector.this.getMinNbDoc()));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getReduceStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computeTermLinkReducerRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					params.add(Parameter.makeStringParam("languages", TADirector.this.talanguages));
					params.add(Parameter.makeStringParam("template_language", TADirector.this.template_language));
					// The mapper and reducer each call getMinNbDoc separately, so both open the
					// repository; for the same repository content they receive the same threshold.
					params.add(Parameter.makeIntParam("minNbDocs", TADirector.this.getMinNbDoc()));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getTextLinkLinksMapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computeTLLinkMapperRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getTextLinkLinksReduceStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computeTLLinkReducerRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getCategoryBuilderMapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computeCategoriesMapperRecords";
					this.moduleId = "ta";
					this.id = "0";
					// The category settings parsed in init are converted back into parameters, and
					// the local final repository path is added under the TAProperties key; the
					// three other category and descriptor streams below build the same list.
					final List<Parameter> params = TaCommonUtils.convertPropertiesToParameters(TADirector.this.categoryParams
					        .toProperties());
					params.add(Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH,
					        TADirector.this.localFinalRepositoryPath));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getCategoryBuilderReduceStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computeCategoriesReducerRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = TaCommonUtils.convertPropertiesToParameters(TADirector.this.categoryParams
					        .toProperties());
					params.add(Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH,
					        TADirector.this.localFinalRepositoryPath));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getAssignMPDescriptorToTopTermMapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "assignMPDescriptorMapperRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = TaCommonUtils.convertPropertiesToParameters(TADirector.this.categoryParams
					        .toProperties());
					params.add(Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH,
					        TADirector.this.localFinalRepositoryPath));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getAssignMPDescriptorToTopTermReduceStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "AssignMPDescriptorReducerRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = TaCommonUtils.convertPropertiesToParameters(TADirector.this.categoryParams
					        .toProperties());
					params.add(Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH,
					        TADirector.this.localFinalRepositoryPath));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		/** {@inheritDoc} */
		public String getName() {
			return "CategoryBuilderJob";
		}
	}

	/**
	 * Sort-only plan. It has no map or reduce stream, sorts by the similarity field in descending
	 * order with no secondary key, and points its input at iteration 2, whose post-analysis writes
	 * the pre-sort link records when co-occurrence links are on.
	 */
	public class FourthPlan implements SortExecutionPlan, IterationDataPointer {
		public Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields() {
			return null;
		}

		public Set<Tuple2<String, SortSpec.Direction>> getSortingFields() {
			// LinkedHashSet keeps keys in insertion order, which fixes the sort key priority once
			// more than one key is added.
			final LinkedHashSet<Tuple2<String, SortSpec.Direction>> sortFields = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();
			sortFields.add(new Tuple2<String, SortSpec.Direction>("similarity", SortSpec.Direction.DESC));
			return sortFields;
		}

		public ExecutionStream getMapStream() {
			return null;
		}

		public ExecutionStream getReduceStream() {
			return null;
		}

		public Source[] readDataFromInputs() {
			return new Source[] { new IterationSource() {
				public int get() {
					return 2;
				}
			} };
		}
	}

	/** {@inheritDoc} */
	public DirectorExecutionResults postAnalyze(final DirectorExecutionResults previousResults) {
		// Dispatches on the round just executed. Round 0 either stamps the start of the
		// update-index round or, for categories only, finalises the run. Round 1 merges the HDFS
		// parts and records repository statistics. Round 2 produces the requested output and, with
		// co-occurrence links on, link statistics. Round 3 stores the sorted links. Rounds 0 and 3
		// return null; rounds 1 and 2 return what their helpers give back.
		DirectorExecutionResults results = null;
		try {
			if (this.iteration == 0) {
				if (this.bPerformExtraction) {
					// Only a timestamp here; the elapsed time for the update-index round is
					// reported during round 1's post-analysis.
					this.secondPlanTime = new Date();
				} else {
					// POST ANALYSE AFTER PERFORM CATEGORY BUILDING ONLY
					this.postAnalyseBuildCategoriesOnly();
				}
			} else if (this.iteration == 1) {
				// POST ANALYSE SECOND PLAN
				this.summary.add("Update Index MR Job completed in " + TimeUtil.getElapsedTime(this.secondPlanTime));
				if (TADirector.log.isEnabledFor(Level.INFO)) {
					TADirector.log.info(this.summary.get(this.summary.size() - 1));
				}
				// The merge must complete before the statistics below are read, because they come
				// from the merged local repository and not from the HDFS parts.
				results = this.postAnalyseSecondPlan(previousResults);
				this.summary.add("Overall time is " + TimeUtil.getElapsedTime(this.overallTime));
				if (TADirector.log.isEnabledFor(Level.INFO)) {
					TADirector.log.info(this.summary.get(this.summary.size() - 1));
				}

				// Opened on the merged local repository only to count terms, documents and matches
				// for the summary. It is closed before the summary is appended to the repository.
				final ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
				extractionReader.setStoragePath(this.localFinalRepositoryPath);
				extractionReader.open();
				String repositoryStatus = "";
				// Document and match counts are reported only when results were saved in the
				// repository; the lead plus forced term total is reported in every case.
				if (this.bSaveResultInRepository) {
					repositoryStatus += "Repository status:\n" + extractionReader.getLeadTermNbDoc() + " docs having "
					        + extractionReader.getNbLeadTerms() + " matched lead terms\n";
				}
				repositoryStatus += "Total of lead + forced terms is " + extractionReader.getNbLeadAndForcedTerms() + "\n";
				if (this.bSaveResultInRepository) {
					repositoryStatus += "Total of matches is " + extractionReader.getSumTotalTermFreq() + "\n";
					// Guards the average against a division by zero when no lead term matched any
					// document.
					if (extractionReader.getNbLeadTerms() > 0) {
						repositoryStatus += "Average matches per lead terms is " + extractionReader.getSumTotalTermFreq()
						        / extractionReader.getNbLeadTerms() + "\n";
					}
					repositoryStatus += "Lead/Follow mapping table created (" + extractionReader.getNbFollowTerms()
					        + " follow terms. Ratio Lead/Total is " + (float) extractionReader.getLeadTermNbDoc()
					        / extractionReader.getLeadTermNbDoc() + extractionReader.getNbFollowTerms() + ")\n";
				}
				this.summary.add(repositoryStatus);
				extractionReader.close();
				// Summary lines are appended to the repository and the list is cleared, so later
				// rounds do not write them again.
				TASummary.addSummary(this.summary, this.localFinalRepositoryPath);
				this.summary.clear();
			} else if (this.iteration == 2) {
				// POST ANALYSE THIRD PLAN

				results = this.postAnalyseThirdPlan(previousResults);
				// Link statistics are read from two link stores of the local repository, the
				// default store and tl_tl_link. Each is printed as a total followed by "key:
				// value" pairs; for example, a total of 5 with one entry x=5 prints "Total of
				// links is 5( x: 5 )".
				if (this.buildCoocLinks) {
					final LinkReaderLucene linkReader = new LinkReaderLucene(this.localFinalRepositoryPath);
					linkReader.open();
					String repositoryStatus = "";
					repositoryStatus += "Total of links is " + linkReader.getNbLinks() + "(";

					final Map<String, Integer> linkStats = linkReader.getStatistics();
					for (final String key : linkStats.keySet()) {
						repositoryStatus += " " + key + ": " + linkStats.get(key);
					}
					repositoryStatus += " )\n";
					linkReader.close();
					final LinkReaderLucene tllinkReader = new LinkReaderLucene(this.localFinalRepositoryPath, "tl_tl_link");
					tllinkReader.open();
					repositoryStatus += "Total of TextLink links is " + tllinkReader.getNbLinks() + "(";
					final Map<String, Integer> tllinkStats = tllinkReader.getStatistics();
					for (final String key : tllinkStats.keySet()) {
						repositoryStatus += " " + key + ": " + tllinkStats.get(key);
					}
					repositoryStatus += " )\n";
					this.summary.add(repositoryStatus);
					tllinkReader.close();
					TASummary.addSummary(this.summary, this.localFinalRepositoryPath);
					this.summary.clear();
				}

			} else if (this.iteration == 3) {
				// Round 3 follows FourthPlan, so the previous results hold the sorted
				// co-occurrence links; only the first result is consumed.
				final Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
				this.updateLuceneWithTermLinkMRJobResult(it, this.localFinalRepositoryPath);
			}
		} catch (final StorageException e1) {
			// Storage errors are rethrown unchecked; the finally block below has advanced the
			// round before the exception leaves.
			throw new RuntimeException(e1);
		} finally {
			this.iteration++;
		}
		return results;
	}

	/**
	 * Reads the per-term document count from the local final repository and maps it through
	 * TAProperties.calculateMinNbDoc. The int result widens to long for Parameter.makeIntParam. A
	 * storage error while opening or reading comes out as a RuntimeException, which fails
	 * ThirdPlan's stream building.
	 */
	private long getMinNbDoc() {
		int minNbDocs;
		try {
			final ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(this.localFinalRepositoryPath);
			extractionReader.open();
			final int termNbDocs = extractionReader.getTermNbDoc();
			extractionReader.close();

			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info("calculateMinNbDocs with extractionReader.getTermNbDoc() = "
				        + extractionReader.getTermNbDoc());
			}
			// The threshold depends only on the repository's term document count, so it is the
			// same for every stream built from an unchanged repository.
			minNbDocs = TAProperties.calculateMinNbDoc(termNbDocs);
			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info("calculateMinNbDocs result = " + minNbDocs);
			}
		} catch (final StorageException e) {
			throw new RuntimeException(e);
		}
		return minNbDocs;
	}

	/**
	 * Merge the repository parts produced by the update index job into the
	 * local final repository.
	 * 
	 * @param previousResults
	 *            the results of the previous plan
	 * @return the given results, unchanged
	 */
	private DirectorExecutionResults postAnalyseSecondPlan(final DirectorExecutionResults previousResults) {
		// Timestamp for the merge duration written to the summary once finalizeRepository returns.
		final Date date = new Date();
		if (TADirector.log.isEnabledFor(Level.INFO)) {
			TADirector.log.info("Perform final merge of repository from " + this.hdfsRepositoryPath + " to "
			        + this.localFinalRepositoryPath);
		}
		// Merge repository parts from M/R job into a single local index
		this.finalizeRepository(this.hdfsRepositoryPath, this.localFinalRepositoryPath);
		this.summary.add("Final merge of repository completed in " + TimeUtil.getElapsedTime(date));
		if (TADirector.log.isEnabledFor(Level.INFO)) {
			TADirector.log.info(this.summary.get(this.summary.size() - 1));
		}
		return previousResults;
	}

	/**
	 * Merges each update-index reducer part from HDFS into five local stores: lead terms, types,
	 * lead details, lead-term patterns and type patterns. It then deletes the reducer folder and
	 * the serialized index folder. The writers stay open for the whole loop and are closed after
	 * the last part, before anything is deleted, so a failure during the merge leaves the HDFS
	 * inputs in place.
	 */
	private void finalizeRepository(final String hdfsRepositoryPath, final String localFinalRepositoryPath) {
		final FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		try {
			// Prepare local repository to finalize update index map reduce job
			final StorageManagerLucene storageEnv = new StorageManagerLucene();
			// All five writers share this storage manager, so they all write into the one local
			// repository path.
			storageEnv.setStoragePath(localFinalRepositoryPath);

			// Open final repository
			final ExtractionIndexWriterLucene extractionLeadTermIndexMerger = new ExtractionIndexWriterLucene(storageEnv,
			        "leadterm");
			// Writers are opened before the parts are listed, so they are opened even when the
			// reducer folder holds no parts.
			extractionLeadTermIndexMerger.open();
			final ExtractionIndexWriterLucene extractionTypeIndexMerger = new ExtractionIndexWriterLucene(storageEnv,
			        "type");
			extractionTypeIndexMerger.open();
			final TLADetailWriterLucene tlaIndex = new TLADetailWriterLucene(storageEnv, "tlalead");
			tlaIndex.open();
			final TLAIndexWriterLucene termPatternIndex = new TLAIndexWriterLucene(storageEnv, "leadtermpattern");
			termPatternIndex.open();
			final TLAIndexWriterLucene typePatternIndex = new TLAIndexWriterLucene(storageEnv, "typepattern");
			typePatternIndex.open();

			// List reducer part from hdfs repository
			final List<Path> lHfdsRepositoryPartPaths = fs.readFolder(new Path(hdfsRepositoryPath)
			        .appendPart("updateIndex-reducer"));
			// Sorted with PathCompare so parts are merged in the same lexical order on every run,
			// e.g. part-0, part-1, part-10, part-2.
			Collections.sort(lHfdsRepositoryPartPaths, new PathCompare());

			for (final Path hfdsRepositoryPartPath : lHfdsRepositoryPartPaths) {
				// Merge partial repository from the hdfs repository part to the
				// final repository
				final Path leadtermInputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer")
				        .appendPart(hfdsRepositoryPartPath.appendPart("leadterm").asString());
				// Each index path is built from the reducer folder plus the listed part path with
				// the index name appended, then wrapped as a Lucene directory backed by the file
				// system provider so the local writer can merge it without a local copy.
				final AsHdfsLuceneDirectory hdfsLuceneDirectoryLeadTerm = new AsHdfsLuceneDirectory(
				        leadtermInputDir.asString(), fs);
				extractionLeadTermIndexMerger.merge(hdfsLuceneDirectoryLeadTerm);
				final Path typeInputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer").appendPart(
				        hfdsRepositoryPartPath.appendPart("type").asString());
				final AsHdfsLuceneDirectory hdfsLuceneDirectoryType = new AsHdfsLuceneDirectory(typeInputDir.asString(), fs);
				extractionTypeIndexMerger.merge(hdfsLuceneDirectoryType);

				final Path tlaIndexInputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer").appendPart(
				        hfdsRepositoryPartPath.appendPart("tlalead").asString());
				final AsHdfsLuceneDirectory hdfsLuceneDirectoryTla = new AsHdfsLuceneDirectory(tlaIndexInputDir.asString(), fs);
				tlaIndex.merge(hdfsLuceneDirectoryTla);
				final Path leadtermPatternIndexInputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer")
				        .appendPart(hfdsRepositoryPartPath.appendPart("leadtermpattern").asString());
				final AsHdfsLuceneDirectory hdfsLuceneDirectoryLeadtermPattern = new AsHdfsLuceneDirectory(
				        leadtermPatternIndexInputDir.asString(), fs);
				termPatternIndex.merge(hdfsLuceneDirectoryLeadtermPattern);
				final Path typePatternIndexInputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer")
				        .appendPart(hfdsRepositoryPartPath.appendPart("typepattern").asString());
				final AsHdfsLuceneDirectory hdfsLuceneDirectoryTypePattern = new AsHdfsLuceneDirectory(
				        typePatternIndexInputDir.asString(), fs);
				typePatternIndex.merge(hdfsLuceneDirectoryTypePattern);

			}
			// Closing finishes every merged store before the source parts are deleted below.
			extractionLeadTermIndexMerger.close();
			extractionTypeIndexMerger.close();
			tlaIndex.close();
			termPatternIndex.close();
			typePatternIndex.close();

			// delete the merged hdfs parts and the serialized indexes
			fs.delete(new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer"));
			// Also removes the serialized index folder that SecondPlan listed to build its mapper
			// instructions.
			fs.delete(new Path(this.serializedIndexesOutputDir));
		} catch (final FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (final IOException e) {
			throw new RuntimeException(e);
		} catch (final StorageException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds round 2's output according to outputFormat. It is a TLA node record stream, or an
	 * SPSSML concept model in a container. For any other format with co-occurrence links on, it is
	 * the pre-sort link records that FourthPlan sorts. The branches are tested in that order and
	 * only one runs; when none applies the previous results come back unchanged.
	 */
	private DirectorExecutionResults postAnalyseThirdPlan(final DirectorExecutionResults previousResults) {
		if (TADirector.log.isEnabledFor(Level.INFO)) {
			TADirector.log.info("TADirector Post analyze using repository: " + this.localFinalRepositoryPath);
		}

		if (this.outputFormat.equalsIgnoreCase("tlanode")) {
			final Date date = new Date();
			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info("Preparing output for TLA Node...");
			}
			// The channel reads the merged local repository and is fed as application input id 0
			// to a one-component stream made from the configured writer.
			final RecordChannel rc = new TlaNodeRecordChannel(this.localFinalRepositoryPath);

			// create a stream to write tla output depending current repository
			final StreamComponent write = new StreamComponent(this.info.writerComponent()) {
				{
					// The writer descriptor is copied and given id 0 so the data connection below
					// wires it to the application input.
					this.id = "0";
				}
			};

			// call analytic framework and execute this stream
			final StreamExecutor af = this.streamExecutorService.build(new ExecutionStream.Builder()
			        .setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>() {
				        {
					        // The single channel is wrapped as the traversable input registered
					        // under id 0.
					        this.mapId("0", AFUtils.toTraversableBuilder(new RecordChannel[] { rc }));
				        }
			        }).setComponents(new Components(new StreamComponent[] { write }))
			        .setDataConnections(new DataConnections(new Connections().connect("0", "application"))).build());
			// The writer's result is only fetched after execute has returned, through
			// info.resultFromWriter.
			af.execute();
			this.summary.add("output preparation for TLA Node completed in " + TimeUtil.getElapsedTime(date));
			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info(this.summary.get(this.summary.size() - 1));
			}

			// The writer result replaces the previous results as this round's output.
			return new DirectorExecutionResults(new DirectorExecutionResults.Result[] { this.info.resultFromWriter() });
		} else if (this.outputFormat.equalsIgnoreCase("non_interactive_model")) {
			try {
				// The model is built from the merged repository and the local SPSSML copy made in
				// init. It is written to localModelAbsolutePath, then read back and stored as a
				// container entry.
				final ConceptModelBuilder builder = new ConceptModelBuilder(this.localFinalRepositoryPath);
				final InputStream parameters = new FileInputStream(this.localInputSpssmlPath);
				final OutputStream modelOutputStream = new BufferedOutputStream(new FileOutputStream(
				        this.localModelAbsolutePath));
				builder.build(parameters, modelOutputStream);
				// Closing the buffered stream flushes the model bytes before the file is reopened
				// for reading, so the read-back sees the whole model.
				modelOutputStream.close();
				final FileInputStream modelInputStream = new FileInputStream(this.localModelAbsolutePath);
				final ReadableContainer readableContainer = this.writeSPSSMLIntoContainer(modelInputStream,
				        this.outputContainerName);
				// writeSPSSMLIntoContainer signals failure with null, which is turned into an
				// IOException here and then into a RuntimeException below.
				if (readableContainer == null) {
					throw new IOException("Unable to write the model into container " + this.outputContainerName);
				}
				// Container-type result named spssmlOutputContainer. Its channel yields the single
				// written container; the record and stream views are null.
				final DirectorExecutionResults.Result spssmlModelContainerResult = new DirectorExecutionResults.Result(
				        "spssmlOutputContainer") {
					{
						this.resultType = DirectorExecutionResults.Result.ResultType.CONTAINER;
					}

					public void close() throws IOException {
					}

					@Override
					public RecordChannel asRecordChannel() {
						return null;
					}

					public ContainerChannel asContainerChannel() {
						return new ContainerChannel() {

							public String getName() {
								return TADirector.this.outputContainerName;
							}

							@Override
							public ContainerIterator getContainerIterator() {
								// One-shot iterator: hasNext is true until next has been called
								// once, and every call to next returns the same container.
								return new ContainerIterator() {
									boolean done = false;

									@Override
									public boolean hasNext() {
										return !this.done;
									}

									@Override
									public ReadableContainer next() {
										this.done = true;
										return readableContainer;
									}

									public float getProgress() {
										return 0;
									}
								};
							}

						};
					}

					public InputStream asInputStream() {
						return null;
					}
				};
				return new DirectorExecutionResults(new DirectorExecutionResults.Result[] { spssmlModelContainerResult });
			} catch (final CategoryBuilderException e) {
				throw new RuntimeException(e);
			} catch (final FileNotFoundException e) {
				throw new RuntimeException(e);
			} catch (final IOException e) {
				throw new RuntimeException(e);
			} catch (final StorageException e) {
				throw new RuntimeException(e);
			}
		} else if (this.buildCoocLinks) {
			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info("Preparing input data for Sort Cooc Links MR job ...");
			}
			final Date date = new Date();
			// Same writer pattern as the TLA branch, but over link records read from the local
			// repository, with the stream named PreSortLink.
			final RecordChannel rc = new PreSortLinkRecordChannel(this.localFinalRepositoryPath);

			// create a stream to write the link records of the current repository
			final StreamComponent write = new StreamComponent(this.info.writerComponent()) {
				{
					this.id = "0";
				}
			};
			// call analytic framework and execute this stream
			final StreamExecutor af = this.streamExecutorService.build(new ExecutionStream.Builder()
			        .setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>() {
				        {
					        this.mapId("0", AFUtils.toTraversableBuilder(new RecordChannel[] { rc }));
				        }
			        }).setComponents(new Components(new StreamComponent[] { write }))
			        .setDataConnections(new DataConnections(new Connections().connect("0", "application")))
			        .setName("PreSortLink").build());
			// The written link records become this round's output; FourthPlan, pointed at
			// iteration 2, sorts them by similarity.
			af.execute();
			this.summary.add("Data preparation for Sort Cooc Links MR job completed in " + TimeUtil.getElapsedTime(date));
			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info(this.summary.get(this.summary.size() - 1));
			}

			return new DirectorExecutionResults(new DirectorExecutionResults.Result[] { this.info.resultFromWriter() });
		}
		return previousResults;
	}

	/**
	 * Only logs a message. On the categories-only path no merge, summary or output step runs after
	 * ThirdPlan.
	 */
	private void postAnalyseBuildCategoriesOnly() {
		if (TADirector.log.isEnabledFor(Level.INFO)) {
			TADirector.log.info("Finalize Category Bulding");
		}
	}

	/**
	 * Write the given model into the output container as a MAIN entry.
	 * 
	 * @param inputSpssml
	 *            the model as an InputStream object
	 * @param containerName
	 *            the name of the output container
	 * @return the written container, or null if writing failed
	 */
	private ReadableContainer writeSPSSMLIntoContainer(final InputStream inputSpssml, final String containerName) {
		// The container carries containerName both as its name and in a name metadata entry; the
		// model becomes its single MAIN entry.
		final WritableContainer outContainer = this.context.getContainerService().buildContainer(containerName,
		        new MetaData(new Tuple2("name", containerName)));
		// Records whether the container was closed on the normal path; otherwise the finally block
		// closes it and returns null.
		boolean isClose = false;

		try {
			// Open for writing to the output container
			outContainer.open();
			// The entry name MAIN is fixed, so a reader of the container must look the model up
			// under that name.
			final ContainerEntry dataModelEntry = new ContainerEntry("MAIN");
			final OutputStream dataModelOutputStream = new BufferedOutputStream(outContainer.createEntry(dataModelEntry));

			// Copies in chunks of the configured read.buffer.size, 1024 bytes when unset.
			IOUtils.copyStream(inputSpssml, dataModelOutputStream, Config.getInt("read.buffer.size", 1024), true);
			// Input, entry stream and container are closed in that order, so the entry is complete
			// before the container is finished and turned readable.
			inputSpssml.close();
			dataModelOutputStream.close();
			outContainer.close();

			isClose = true;

			// Debug only
			final ReadableContainer readableContainer = outContainer.asReadableContainer();
			// The readable view opened here is only used to open and close one stream; a fresh
			// view is returned on the next line.
			final InputStream containerInputStream = readableContainer.asInputStream();
			containerInputStream.close();
			return outContainer.asReadableContainer();
		} catch (final IOException ioEx) {
			// IO errors are only logged at error level; the finally block then closes the
			// container and the method returns null.
			if (TADirector.log.isEnabledFor(Level.ERROR)) {
				if (TADirector.log.isEnabledFor(Level.ERROR)) {
					TADirector.log.error(ioEx);
				}
			}
		} finally {
			if (!isClose) {
				IOUtils.close(outContainer);
				return null;
			}
		}
		return null;
	}

	/**
	 * Get the containers from the ContainerChannel object into their variables.
	 * 
	 * @param c
	 *            the ContainerChannel object to retrieve the containers from.
	 */
	public void setContainers(final ContainerChannel c) {
		// Named containers are matched by name: spssmlContainerLocation and tadsContainerLocation;
		// any other name is ignored. Unnamed containers are matched by arrival order. For example,
		// unnamed A, then B named tadsContainerLocation, then unnamed C sets spssml to A and tads
		// first to B and then to C.
		final ContainerIterator it = c.getContainerIterator();
		// Counts only unnamed containers, so named ones do not shift the positions; a third or
		// later unnamed container is ignored.
		int i = 0;

		while (it.hasNext()) {
			final ReadableContainer container = it.next();

			final String name = container.getName();

			if (TADirector.log.isEnabledFor(Level.DEBUG)) {
				TADirector.log.debug(name);
			}

			if (container.getName() != null) {
				if (container.getName().equals("spssmlContainerLocation")) {
					this.spssml = container;
				} else if (container.getName().equals("tadsContainerLocation")) {
					this.tads = container;
				}
			} else {
				if (i == 0) {
					this.spssml = container;
				} else if (i == 1) {
					this.tads = container;
				}
				i++;
			}
		}
	}

	/** {@inheritDoc} */
	public boolean finished() {
		// Rounds required: 1 without extraction or in compile-and-load-only mode, 3 with
		// extraction, and 4 when co-occurrence links add the FourthPlan sort. Extraction off is
		// checked first and wins over both flags. The counts must stay in step with
		// getExecutionPlan and with the rounds handled in postAnalyze.
		if (!this.bPerformExtraction)
			return this.iteration >= 1;
		else if (this.bCompilAndloadGraphOnly)
			return this.iteration >= 1;
		else if (buildCoocLinks) {
			return this.iteration >= 4;
		} else {
			return this.iteration >= 3;
		}
	}

	/** {@inheritDoc} */
	public int getNumIterationsHint() {
		// Mirrors finished case by case, so the hint equals the number of rounds finished waits
		// for.
		if (!this.bPerformExtraction)
			return 1;
		else if (this.bCompilAndloadGraphOnly)
			return 1;
		else if (buildCoocLinks) {
			return 4;
		} else {
			return 3;
		}
	}

	/** {@inheritDoc} */
	public void setWriterInfo(final WriterInfo info) {
		// Must be called before round 2 when the output is tlanode or co-occurrence links are
		// built, since both branches dereference it.
		this.info = info;
	}

	/** {@inheritDoc} */
	public void init(final Parameters parameters, final DirectorContext context) {
		// Only performExtraction, LocalFinalRepositoryPath and the category settings are read
		// before the early return, so a categories-only run needs nothing else.
		this.parameters = parameters;
		this.context = context;
		if (parameters.getParameter("performExtraction") != null
		        && parameters.getParameter("performExtraction").hasValue()) {
			this.bPerformExtraction = (Boolean) ((BoolParamValue) parameters
			        .getParameter("performExtraction").getValue()).getValue();
		}
		// LocalFinalRepositoryPath is read without a presence check, so every run must supply it.
		this.localFinalRepositoryPath = (String) ((StringParamValue) parameters
		        .getParameter("LocalFinalRepositoryPath").getValue()).getValue();

		// All parameters are converted to properties, from which CategoryParams takes the category
		// settings that ThirdPlan's streams later convert back to parameters.
		final Properties pcategoryParams = TaCommonUtils.convertParametersToProperties(parameters);
		this.categoryParams = new CategoryBuilderAPI.CategoryParams(pcategoryParams);

		// CHECK IF BUILD CATEGORIES ONLY
		if (!this.bPerformExtraction) {
			// Categories-only runs skip session setup, SPSSML conversion and uploads;
			// streamExecutorService and the HDFS paths stay unset.
			return;
		}
		// THEN, CATEGORY NOT ONLY.... START TO INITIALISE TA PLANS
		this.overallTime = new Date();
		// Times init alone; overallTime, set just before it, spans the whole run up to round 1's
		// post-analysis.
		final Date date = new Date();

		try {
			this.streamExecutorService = context.getStreamExecutorService();
			// Optional input field names stay null when absent and are forwarded as they are to
			// FirstPlan's map stream.
			if ((parameters.getParameter("inputFieldNameForId") != null)
			        && parameters.getParameter("inputFieldNameForId").hasValue()) {
				this.input_field_name_id = (String) ((StringParamValue) parameters
				        .getParameter("inputFieldNameForId").getValue()).getValue();
			}
			if ((parameters.getParameter("inputFieldNameForText") != null)
			        && parameters.getParameter("inputFieldNameForText").hasValue()) {
				this.input_field_name_text = (String) ((StringParamValue) parameters
				        .getParameter("inputFieldNameForText").getValue()).getValue();
			}
			if ((parameters.getParameter("inputFieldNameForLanguage") != null)
			        && parameters.getParameter("inputFieldNameForLanguage").hasValue()) {
				this.input_field_name_language = (String) ((StringParamValue) parameters
				        .getParameter("inputFieldNameForLanguage").getValue()).getValue();
			}

			if ((parameters.getParameter("debugMode") != null)
			        && parameters.getParameter("debugMode").hasValue()) {
				this.bDebugMode = (Boolean) ((BoolParamValue) parameters
				        .getParameter("debugMode").getValue()).getValue();
			}

			if ((parameters.getParameter("saveResultInRepository") != null)
			        && parameters.getParameter("saveResultInRepository").hasValue()) {
				this.bSaveResultInRepository = (Boolean) ((BoolParamValue) parameters
				        .getParameter("saveResultInRepository").getValue()).getValue();
			}

			// languages, template_language, mode and buildLinksCooccurence are fetched without a
			// null check, so the parameter set must declare them even when they carry no value.
			if (parameters.getParameter("languages").hasValue()) {
				this.talanguages = (String) ((StringParamValue) parameters.getParameter("languages")
				        .getValue()).getValue();
			}
			if (parameters.getParameter("template_language").hasValue()) {
				this.template_language = (String) ((StringParamValue) parameters
				        .getParameter("template_language").getValue()).getValue();
			}

			if ((parameters.getParameter("compilAndloadGraphOnly") != null)
			        && parameters.getParameter("compilAndloadGraphOnly").hasValue()) {
				// This flag arrives as a string; Boolean.valueOf yields true only for "true"
				// ignoring case, so "yes" or "1" count as false.
				final String sval = (String) ((StringParamValue) parameters.getParameter(
				        "compilAndloadGraphOnly").getValue()).getValue();
				this.bCompilAndloadGraphOnly = Boolean.valueOf(sval).booleanValue();
			}

			if (parameters.getParameter("mode").hasValue()) {
				this.tamode = (String) ((StringParamValue) parameters.getParameter("mode").getValue())
				        .getValue();
			}

			if (parameters.getParameter("buildLinksCooccurence").hasValue()) {
				this.buildCoocLinks = (Boolean) ((BoolParamValue) parameters.getParameter(
				        "buildLinksCooccurence").getValue()).getValue();
			}

			String taSessionName = "";

			if ((parameters.getParameter("sessionName") != null) && parameters.getParameter("sessionName").hasValue()) {
				taSessionName = (String) ((StringParamValue) parameters.getParameter("sessionName").getValue()).getValue();
			}
			// A missing or empty sessionName gives a random UUID, so sessions without a name get
			// separate local folders.
			if (taSessionName.isEmpty()) {
				this.sessionUUID = UUID.randomUUID().toString();
			} else {
				this.sessionUUID = taSessionName;
			}

			this.hdfsRepositoryPath = (String) ((StringParamValue) parameters
			        .getParameter("HdfsRepositoryPath").getValue()).getValue();
			// The tads zip and the SPSSML copy for grouping go directly under the repository path,
			// next to the repository data itself.
			this.tadsReadyZipHdfsPath = this.hdfsRepositoryPath;

			// Example: repository path /repo gives /repo/spssml.xml here and /repo/tads_ready.zip
			// for the zip upload below.
			final String groupingInputSpssmlHdfsPath = new Path(this.tadsReadyZipHdfsPath).appendPart("spssml.xml")
			        .asString();
			this.serializedIndexesOutputDir = (String) ((StringParamValue) parameters
			        .getParameter("serializedIndexOutputDir").getValue()).getValue();
			// Creates the local repository folder and missing parents; an existing folder is left
			// as it is.
			new File(this.localFinalRepositoryPath).mkdirs();

			if (parameters.getParameter("spssmlModelOutputContainerName") != null
			        && parameters.getParameter("spssmlModelOutputContainerName").hasValue()) {
				this.outputContainerName = (String) ((StringParamValue) parameters
				        .getParameter("spssmlModelOutputContainerName").getValue()).getValue();
			}

			// Example: session name s1 gives <temp>/tadirector-tads-s1/tads/spssml.xml and
			// model.xml, and the zip at <temp>/tadirector-tads-s1/tads_ready.zip.
			this.currentSessionAbsolutePath = this.sessionRootAbsolutePath + "/tadirector-tads-" + this.sessionUUID;
			this.currentSessionTadsAbsolutePath = this.currentSessionAbsolutePath + "/tads";
			this.localInputSpssmlPath = this.currentSessionTadsAbsolutePath + "/spssml.xml";
			this.localModelAbsolutePath = this.currentSessionTadsAbsolutePath + "/model.xml";
			final String tadsReadyLocalZipLocation = this.currentSessionAbsolutePath + "/"
			        + "tads_ready.zip";

			// An unknown mode name makes valueOf throw IllegalArgumentException, which is not
			// among the exceptions wrapped below and leaves init as it is.
			SPSSTextExtractor.CompilationMode taCompilMode = SPSSTextExtractor.CompilationMode.valueOf(this.tamode);
			if ((parameters.getParameter("taAqlCompil") != null)
			        && parameters.getParameter("taAqlCompil").hasValue()) {
				taCompilMode = SPSSTextExtractor.CompilationMode.valueOf((String) ((StringParamValue) parameters.getParameter(
				        "taAqlCompil").getValue()).getValue());
			}

			// With mode none nothing is copied or converted, so the uploads below need
			// tads_ready.zip and spssml.xml to already exist in the session folder.
			if (taCompilMode != SPSSTextExtractor.CompilationMode.none) {
				InputStream spssmlInputStream = null;
				// A missing SPSSML container is fatal for every compiling mode; setContainers must
				// have run before init.
				if (this.spssml == null) {
					if (TADirector.log.isEnabledFor(Level.WARN)) {
						TADirector.log.warn("NO SPSSML INPUT PROVIDED !!");
					}
					throw new RuntimeException("NO SPSSML INPUT PROVIDED !!");
				}
				this.spssml.open();
				// Each entry's data stream is fetched in turn and only the last is kept, so with
				// several entries only the last one in iteration order is copied.
				for (final String entry : this.spssml.getEntriesSet()) {
					spssmlInputStream = this.spssml.getEntry(entry).getData();
				}

				// The tads folder must exist before the SPSSML copy is written into it.
				new File(this.currentSessionTadsAbsolutePath).mkdirs();

				// Copy Input Spssml from input container to a local file
				final File spssmlFile = new File(this.localInputSpssmlPath);
				spssmlFile.createNewFile();
				final OutputStream spssmlFileOutputStream = new BufferedOutputStream(new FileOutputStream(
				        this.localInputSpssmlPath));
				// Copies in read.buffer.size chunks; the container is closed only after the local
				// copy is complete.
				IOUtils.copyStream(spssmlInputStream, spssmlFileOutputStream, Config.getInt("read.buffer.size", 1024),
				        true);
				spssmlFileOutputStream.close();
				this.spssml.close();

				// Retrieve AQL generation parameters from spssml input
				spssmlInputStream = new FileInputStream(this.localInputSpssmlPath);
				// The settings are parsed from a fresh local stream because the container stream
				// was consumed and closed by the copy above.
				final ExtractionSettingsHelper xtrSettingsHelper = new ExtractionSettingsHelper();
				xtrSettingsHelper.loadFromSpssml(spssmlInputStream);
				spssmlInputStream.close();

				// The comma-separated value is split, so "en,fr" gives the converter two
				// languages.
				final String[] languages = ((String) ((StringParamValue) parameters.getParameter(
				        "languages").getValue()).getValue()).split(",");

				// Typing defaults to on and is switched off only by an explicit typing_enabled
				// parameter.
				boolean typingEnabled = true;
				if ((parameters.getParameter("typing_enabled") != null)
				        && parameters.getParameter("typing_enabled").hasValue()) {
					typingEnabled = (Boolean) ((BoolParamValue) parameters.getParameter(
					        "typing_enabled").getValue()).getValue();
				}

				// Each of these extraction flags defaults to true and becomes true only when the
				// SPSSML setting is exactly "1"; for example, Normalization "0" turns off
				// punctuation accommodation.
				boolean accomodatePunctuationError = true;
				if (xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.Normalization) != null) {
					accomodatePunctuationError = xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.Normalization)
					        .equals("1");
				}
				boolean extractNonLing = true;
				if (xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.ExtractNonLingEntities) != null) {
					extractNonLing = xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.ExtractNonLingEntities)
					        .equals("1");
				}
				boolean extractUniterm = true;
				if (xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.ExtractUniterms) != null) {
					extractUniterm = xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.ExtractUniterms).equals(
					        "1");
				}
				boolean extractUppercase = true;
				if (xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.UpperCase) != null) {
					extractUppercase = xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.UpperCase).equals("1");
				}
				// Paragraph mode uses the reverse encoding: a TextualUnity of "0" switches it on
				// and any other value switches it off.
				if (xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.TextualUnity) != null) {
					this.bParagraphMode = xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.TextualUnity).equals(
					        "0");
				}
				// Numeric settings go through Integer.parseInt, so a non-numeric value throws
				// NumberFormatException out of init unwrapped.
				if (xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.MinCharPerExtract) != null) {
					this.iMinCharInParagraph = Integer.parseInt(xtrSettingsHelper
					        .getParam(ExtractionSettingsHelper.ParamName.MinCharPerExtract));
				}
				if (xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.MaxCharPerExtract) != null) {
					this.iMaxCharInParagraph = Integer.parseInt(xtrSettingsHelper
					        .getParam(ExtractionSettingsHelper.ParamName.MaxCharPerExtract));
				}
				if (xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.FrequencyThresHold) != null) {
					this.iNbOccsThreshold = Integer.parseInt(xtrSettingsHelper
					        .getParam(ExtractionSettingsHelper.ParamName.FrequencyThresHold));
				}
				if (xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.PersonGrouping) != null) {
					this.bDoFullPartialGroupingOnPerson = xtrSettingsHelper
					        .getParam(ExtractionSettingsHelper.ParamName.PersonGrouping).equals("1");
				}

				// Prepare AQL artefacts (generate / compile if
				// necessary) for further
				// MR on Hadoop cluster if specified.
				if (TADirector.log.isEnabledFor(Level.INFO)) {
					TADirector.log.info("Convert SPSSML into AQL...");
				}

				if (TADirector.log.isEnabledFor(Level.INFO)) {
					TADirector.log.info("Input SPSSML: " + this.localInputSpssmlPath);
				}
				if (TADirector.log.isEnabledFor(Level.INFO)) {
					TADirector.log.info("AQL Destination: " + this.currentSessionTadsAbsolutePath);
				}

				// TLA conversion is requested for the tla, tla_only and all modes; other compiling
				// modes convert without it.
				final boolean convertTLA = (taCompilMode == SPSSTextExtractor.CompilationMode.tla)
				        || (taCompilMode == SPSSTextExtractor.CompilationMode.tla_only)
				        || (taCompilMode == SPSSTextExtractor.CompilationMode.all);
				final ConverterSettings converterSettings = new ConverterSettings(languages, convertTLA, typingEnabled,
				        extractNonLing, extractUniterm, extractUppercase, accomodatePunctuationError);
				// Receives the tads folder and the local zip path, and the upload below reads the
				// zip from that path.
				TADSUtils.prepareTads(taCompilMode, this.localInputSpssmlPath, converterSettings,
				        this.currentSessionTadsAbsolutePath, tadsReadyLocalZipLocation);
			}

			// The same file system provider serves all HDFS reads, writes and deletes in this
			// class.
			final FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);

			fs.createFolder(new Path(this.tadsReadyZipHdfsPath), true);
			final String tadsReadyZipHdfsLocation = this.tadsReadyZipHdfsPath + "/"
			        + "tads_ready.zip";

			// The zip is uploaded as <repository>/tads_ready.zip; FirstPlan passes the enclosing
			// folder, not this file path, as tadsReadyZipHdfsLocation.
			final FsOutputStream out = fs.createFile(new Path(tadsReadyZipHdfsLocation), true);
			final InputStream taEnvInputStream = new FileInputStream(tadsReadyLocalZipLocation);
			IOUtils.copyStream(taEnvInputStream, out, Config.getInt("read.buffer.size", 1024), true);
			IOUtils.close(out);
			IOUtils.close(taEnvInputStream);

			// The local SPSSML copy is uploaded beside the zip. Its HDFS path is stored only after
			// the copy and then passed by FirstPlan's streams and SecondPlan's map stream.
			final FsOutputStream fsGroupingInputSpssmlHdfsLocation = fs.createFile(new Path(groupingInputSpssmlHdfsPath),
			        true);
			final InputStream groupingInputSpssmlLocalPath = new FileInputStream(this.localInputSpssmlPath);
			IOUtils.copyStream(groupingInputSpssmlLocalPath, fsGroupingInputSpssmlHdfsLocation, Config.getInt(
			        "read.buffer.size", 1024), true);
			IOUtils.close(fsGroupingInputSpssmlHdfsLocation);
			IOUtils.close(groupingInputSpssmlLocalPath);
			this.groupingInputSpssmlResolvedHdfsPath = groupingInputSpssmlHdfsPath;

			// Both are read without presence checks and only on the extraction path;
			// buildLinksInclusion reaches the FirstPlan grouping mapper and outputFormat drives
			// postAnalyseThirdPlan.
			this.buildLinksInclusion = (Boolean) ((BoolParamValue) parameters.getParameter("buildLinksInclusion")
			        .getValue()).getValue();
			this.outputFormat = (String) ((StringParamValue) parameters.getParameter("outputFormat").getValue())
			        .getValue();

			// Init duration goes straight into the repository summary, and the list is cleared for
			// the rounds that follow.
			this.summary.add("TADirector initialisation (AQL generation + compilation) completed in "
			        + TimeUtil.getElapsedTime(date));
			TASummary.addSummary(this.summary, this.localFinalRepositoryPath);
			this.summary.clear();
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (final ExtractorException e) {
			throw new RuntimeException(e);
		} catch (final IOException e) {
			throw new RuntimeException(e);
		} catch (final ConverterException e) {
			throw new RuntimeException(e);
		} catch (final SPSSMLHelperException e) {
			throw new RuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	public ExecutionPlan getExecutionPlan() {
		// Round 0 gives FirstPlan with extraction or ThirdPlan for categories only; round 1 gives
		// SecondPlan, round 2 ThirdPlan, and any later round FourthPlan. A new plan object is
		// built on each call, and its streams read director fields when requested.
		if (this.iteration == 0) {
			if (this.bPerformExtraction) {
				return new FirstPlan();
			} else {
				return new ThirdPlan();
			}
		} else if (this.iteration == 1) {
			return new SecondPlan();
		} else if (this.iteration == 2) {
			return new ThirdPlan();
		} else {
			return new FourthPlan();
		}
	}

	/**
	 * The SecondPlan updates and merges the serialized indexes.
	 * 
	 */
	public class SecondPlan implements TaskParallelPlan, SharedResourcesPlan {
		/** {@inheritDoc} */
		public ExecutionStream getMapStream() {
			// Builds the updateindex mapper's parameters: template language, SPSSML and serialized
			// index locations, and both repository paths.
			final List<Parameter> params = new ArrayList<Parameter>();
			params.add(Parameter.makeStringParam("template_language", TADirector.this.template_language));
			params.add(Parameter.makeStringParam("groupingInputSpssmlLocation",
			        TADirector.this.groupingInputSpssmlResolvedHdfsPath));
			params.add(Parameter.makeStringParam("serializedIndexOutputDir", TADirector.this.serializedIndexesOutputDir));
			params.add(Parameter.makeStringParam("HdfsRepositoryPath", TADirector.this.hdfsRepositoryPath));
			params.add(Parameter.makeStringParam(TAProperties.LOCAL_FINAL_REPOSITORY_PATH,
			        TADirector.this.localFinalRepositoryPath));
			// Overwrites the director's shared parameters field, so the init parameters are no
			// longer held after this call.
			TADirector.this.parameters = new Parameters(params);

			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log
				        .info("TADirector: provide serialized index output dir to updateIndex mapper :"
				                + TADirector.this.serializedIndexesOutputDir);
			}
			// The single component has id Iddm1, and the data connection wires that same id to the
			// application input.
			return new ExecutionStream.Builder()
			        .setComponents(
			                new Components(
			                        new StreamComponent[] { new StreamComponent.Builder().setId("Iddm1").setModuleId("ta")
			                                .setComponentId("updateindex").setParameters(TADirector.this.parameters).build() }))
			        .setDataConnections(new DataConnections(new Connections().connect("Iddm1", "application"))).build();
		}


		/** {@inheritDoc} */
		public ExecutionStream getReduceStream() {
			final List<Parameter> params = new ArrayList<Parameter>();
			params.add(Parameter.makeStringParam("HdfsRepositoryPath", TADirector.this.hdfsRepositoryPath));
			// Also overwrites the shared parameters field, this time with only the repository path
			// for the mergeindex reducer.
			TADirector.this.parameters = new Parameters(params);
			return new ExecutionStream.Builder()
			        .setComponents(
			                new Components(
			                        new StreamComponent[] { new StreamComponent.Builder().setId("TA_mergeIndex")
			                                .setModuleId("ta").setComponentId("mergeindex")
			                                .setParameters(TADirector.this.parameters).build() }))
			        .setDataConnections(new DataConnections(new Connections().connect("TA_mergeIndex", "application"))).build();
		}

		/**
		 * Groups the sorted serialized index paths into semicolon-joined instructions of max(1,
		 * count/4) paths, each encoded as a UTF-8 byte stream. Example: 9 paths give 2 per
		 * instruction and 5 instructions, the last holding one path and one placeholder; 10 paths
		 * give 5 full instructions; 3 paths give 1 per instruction and 3 instructions; no paths
		 * give none.
		 */
		public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
			final List<InputStream> streams = new ArrayList<InputStream>();
			final List<Path> lpathes = getSerializedIndexesPathes(TADirector.this.serializedIndexesOutputDir);
			int nbIndexesPerInstruction;
			// Integer division rounds down, so fewer than 4 paths gives 0, corrected to 1 below.
			nbIndexesPerInstruction = lpathes.size() / 4;
			if (nbIndexesPerInstruction == 0) {
				nbIndexesPerInstruction = 1;
			}
			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info("TADirector: dispatche " + lpathes.size() + " indexes");
			}
			final int nbIndexes = lpathes.size();
			int i = 0;
			while (i < nbIndexes) {
				int j = 0;
				String spathes = "";
				for (; (j < nbIndexesPerInstruction) && (i < nbIndexes); i++, j++) {
					final Path path = lpathes.get(i);
					if (!spathes.isEmpty()) {
						spathes = spathes + ";";
					}
					spathes = spathes + path.asString();
				}
				// pad the last instruction with empty index names
				if (i == nbIndexes) {
					for (; j < nbIndexesPerInstruction; j++) {
						if (!spathes.isEmpty()) {
							spathes = spathes + ";";
						}
						spathes = spathes + StorageUpdaterLucene.IndexName.INDEX_EMPTY______ + "-taskId_" + "XXXXX"
						        + "_xxxxxxxx";
					}
				}
				// A null stream from buildCustomInputStream would be added as it is.
				streams.add(this.buildCustomInputStream(spathes));
			}
			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info("TADirector: UpdateIndex Mapper nb intructions = " + streams.size() + " with "
				        + nbIndexesPerInstruction + " index(es) per instructions");
			}
			// The instruction streams are returned under the name StreamsName.
			return new Tuple2<String, Collection<InputStream>>("StreamsName", streams);
		}

		/**
		 * Lists the serialized index folder and sorts it with PathCompare; getMapperInstructions
		 * and getNumberOfTargets each list it again.
		 */
		private List<Path> getSerializedIndexesPathes(final String serializedIndexesOutputDir) {
			final FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
			final List<Path> lPaths = fs.readFolder(new Path(serializedIndexesOutputDir));
			Collections.sort(lPaths, new PathCompare());
			return lPaths;
		}

		/**
		 * Convert string to byte stream.
		 * 
		 * @param path
		 *            the string to be converted
		 * @return converted byte stream
		 */
		private InputStream buildCustomInputStream(final String path) {
			try {
				// Encodes the semicolon-joined path text as UTF-8; if that encoding is reported
				// unsupported, the stack trace is printed and null is returned.
				return new ByteArrayInputStream(new String(path).getBytes("UTF-8"));
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}


		/** {@inheritDoc} */
		public int getNumberOfTargets() {
			// Returns the number of listed serialized index entries, e.g. 9 for nine entries,
			// while getMapperInstructions builds 5 instructions from the same nine.
			final List<Path> lpathes = getSerializedIndexesPathes(TADirector.this.serializedIndexesOutputDir);
			int nbInstructions;
			nbInstructions = lpathes.size();
			return nbInstructions;
		}

		public Collection<String> getSharedResources() {
			// The lead-term mapping zip under the repository path is the only shared resource the
			// update-index tasks receive.
			final String leadTermMappingZipHdfsLocation = TADirector.this.hdfsRepositoryPath + File.separator
			        + "leadterm_mapping.zip";
			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info(leadTermMappingZipHdfsLocation);
			}
			return Arrays.asList(new String[] { leadTermMappingZipHdfsLocation });
		}
	}

	/**
	 * The FirstPlan defines a plan to parallelize the relation extraction using
	 * MapReduce.
	 * 
	 */
	public class FirstPlan implements TextAnalyticsPlan, NamedExecutionPlan {
		/**
		 * Overriding method to return map stream.
		 * 
		 * @return The map stream for concept and word computation
		 * @see com.qualara.analyticframework.directorapi.plans.ta.TextAnalyticsPlan#getMapStream()
		 */
		public ExecutionStream getMapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computeconceptandword";
					this.moduleId = "ta";
					this.id = "0";
					// Carries every extraction setting gathered in init, including the values
					// derived from the SPSSML and input field names that may be null.
					final List<Parameter> params = new ArrayList<Parameter>();
					params.add(Parameter.makeStringParam("tadsReadyZipHdfsLocation", TADirector.this.tadsReadyZipHdfsPath));
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation",
					        TADirector.this.groupingInputSpssmlResolvedHdfsPath));
					params.add(Parameter.makeStringParam("languages", TADirector.this.talanguages));
					params.add(Parameter.makeStringParam("template_language", TADirector.this.template_language));
					// Passed as the string form of the flag, "true" or "false", to match how init
					// read it.
					params.add(Parameter.makeStringParam("compilAndloadGraphOnly",
					        Boolean.toString(TADirector.this.bCompilAndloadGraphOnly)));
					params.add(Parameter.makeStringParam("mode", TADirector.this.tamode));
					params.add(Parameter.makeBoolParam("debugMode", TADirector.this.bDebugMode));
					params.add(Parameter.makeBoolParam("paragraphMode", TADirector.this.bParagraphMode));
					params.add(Parameter.makeIntParam("minCharInParagraph", TADirector.this.iMinCharInParagraph));
					params.add(Parameter.makeIntParam("maxCharInParagraph", TADirector.this.iMaxCharInParagraph));
					params.add(Parameter.makeIntParam("nbOccsThreshold", TADirector.this.iNbOccsThreshold));
					params.add(Parameter.makeStringParam("inputFieldNameForId", TADirector.this.input_field_name_id));
					params.add(Parameter.makeStringParam("inputFieldNameForText", TADirector.this.input_field_name_text));
					params.add(Parameter
					        .makeStringParam("inputFieldNameForLanguage", TADirector.this.input_field_name_language));
					params.add(Parameter.makeBoolParam("saveResultInRepository", TADirector.this.bSaveResultInRepository));
					params.add(Parameter.makeStringParam("serializedIndexOutputDir", TADirector.this.serializedIndexesOutputDir));
					this.parameters = new Parameters(params);
					if (TADirector.log.isEnabledFor(Level.DEBUG)) {
						TADirector.log.debug(this.parameters);
					}
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getReduceStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computesum";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					// The computesum reducer gets the HDFS repository path and the SPSSML copy
					// location.
					params.add(Parameter.makeStringParam("HdfsRepositoryPath", TADirector.this.hdfsRepositoryPath));
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation",
					        TADirector.this.groupingInputSpssmlResolvedHdfsPath));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		/**
		 * Overriding method to return word normalization map stream.
		 * 
		 * @return The map stream for word normalization mapping
		 * @see com.qualara.analyticframework.directorapi.plans.ta.TextAnalyticsPlan#getWordNormalizerMapStream()
		 */
		public ExecutionStream getWordNormalizerMapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computeWordNormalizerMapperRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					// The word normalizer mapper and reducer receive the same three parameters.
					params.add(Parameter.makeStringParam("languages", TADirector.this.talanguages));
					params.add(Parameter.makeStringParam("template_language", TADirector.this.template_language));
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation",
					        TADirector.this.groupingInputSpssmlResolvedHdfsPath));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		/**
		 * Overriding method to return word normalization reduce stream.
		 * 
		 * @return The reduce stream for word normalization mapping
		 * @see com.qualara.analyticframework.directorapi.plans.ta.TextAnalyticsPlan#getWordNormalizerReducerStream()
		 */
		public ExecutionStream getWordNormalizerReducerStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computeWordNormalizerReducerRecords";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					params.add(Parameter.makeStringParam("languages", TADirector.this.talanguages));
					params.add(Parameter.makeStringParam("template_language", TADirector.this.template_language));
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation",
					        TADirector.this.groupingInputSpssmlResolvedHdfsPath));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		/**
		 * Overriding method to return grouping map stream.
		 * 
		 * @return The grouping map stream
		 * @see com.qualara.analyticframework.directorapi.plans.ta.TextAnalyticsPlan#getGroupingMapStream()
		 */
		public ExecutionStream getGroupingMapStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computegroupingkey";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					// The grouping mapper receives the repository folder holding tads_ready.zip,
					// the languages, the SPSSML location and the inclusion-link flag.
					params.add(Parameter.makeStringParam("tadsReadyZipHdfsLocation", TADirector.this.tadsReadyZipHdfsPath));
					params.add(Parameter.makeStringParam("languages", TADirector.this.talanguages));
					params.add(Parameter.makeStringParam("template_language", TADirector.this.template_language));
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation",
					        TADirector.this.groupingInputSpssmlResolvedHdfsPath));
					params.add(Parameter.makeBoolParam("buildLinksInclusion", TADirector.this.buildLinksInclusion));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		/**
		 * Overriding method to return grouping reduce stream.
		 * 
		 * @return The grouping reduce stream
		 * @see com.qualara.analyticframework.directorapi.plans.ta.TextAnalyticsPlan#getGroupingReduceStream()
		 */
		public ExecutionStream getGroupingReduceStream() {
			return new ExecutionStream(new Components(new StreamComponent[] { new StreamComponent() {
				{
					this.componentId = "computelead";
					this.moduleId = "ta";
					this.id = "0";
					final List<Parameter> params = new ArrayList<Parameter>();
					params.add(Parameter.makeStringParam("template_language", TADirector.this.template_language));
					// Person grouping comes from the PersonGrouping setting of the SPSSML, "1"
					// meaning on.
					params.add(Parameter.makeBoolParam("doFullPartialGroupingOnPerson",
					        TADirector.this.bDoFullPartialGroupingOnPerson));
					params.add(Parameter.makeStringParam("groupingInputSpssmlLocation",
					        TADirector.this.groupingInputSpssmlResolvedHdfsPath));
					this.parameters = new Parameters(params);
				}
			} }), new DataConnections().connect("0", "application"), null);
		}

		/** {@inheritDoc} */
		public String getName() {
			return "TextAnalyticsJob";
		}
	}

	/**
	 * Opens a link writer on the sorted_cooc_link store of the local repository and writes one
	 * HAS_COOC link per record of the first result. With no result the store is still opened and
	 * closed.
	 */
	private void updateLuceneWithTermLinkMRJobResult(final Iterator<DirectorExecutionResults.Result> itCoocResult,
	        final String localFinalRepositoryPath) throws StorageException {
		final LinkWriterLucene linkWriterLucene = new LinkWriterLucene(localFinalRepositoryPath, "sorted_cooc_link");
		linkWriterLucene.open();

		// Update lucene with cooccurrence links
		if (itCoocResult.hasNext()) {
			// Any results after the first one are left unread.
			final DirectorExecutionResults.Result coocResult = itCoocResult.next();
			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info("Save Sorted Cooc Links" + coocResult.toString());
			}
			Record r;
			final RecordChannel rc_grp = coocResult.asRecordChannel();
			final RecordIterator rec = rc_grp.getRecordIterator();
			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info("Add Links (Cooc, Inclusion, Generalize) into lucene repository...");
			}
			while (rec.hasNext()) {
				r = rec.next();
				// Field 0 is skipped; fields 1, 2, 5 and 6 are read as strings and fields 3 and 4
				// as ints. A field of another type makes the cast throw ClassCastException.
				linkWriterLucene.write(((StringVal) r.getField(1)).getVal(), ((StringVal) r.getField(2)).getVal(),
				        LinkType.HAS_COOC, (int) ((IntVal) r.getField(3)).getVal(), (int) ((IntVal) r.getField(4)).getVal(),
				        ((StringVal) r.getField(5)).getVal(), ((StringVal) r.getField(6)).getVal());
			}

			if (TADirector.log.isEnabledFor(Level.INFO)) {
				TADirector.log.info("Add Links (Cooc, Inclusion, Generalize) into lucene repository completed");
			}
		}

		// Closed after all records are written, so the sorted links are only complete once this
		// returns.
		linkWriterLucene.close();
	}
}
