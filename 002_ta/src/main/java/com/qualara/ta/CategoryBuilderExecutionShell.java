/*
 * Builds term links, text-link links and categories for a local Lucene text-analytics repository,
 * driven by boolean execution parameters. The runner's invoke method runs the link stage first and
 * the category stage second. Most steps follow one pattern: stream records read from the
 * repository into a temporary asbf file, hand that file to a job builder, then read the job's
 * output back with scanOutput and write it into a Lucene writer. The runner keeps the cast
 * DirectorCode in execution and uses the inherited setting, fs and executionId. Each job builder
 * stores its Cancelable in toCancel through a callback, so cancel() stops whichever job registered
 * last.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryStoreTools;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.grouping.lucene.TermComponentWriterLucene;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuildContext;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuilderException;
import com.ibm.spss.textanalytics.linkbuilder.SemanticsGraphBuilder;
import com.ibm.spss.textanalytics.utils.TimeUtil;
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
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TADualClassifierInputDataModel;
import com.qualara.ta.common.TASummary;
import com.qualara.ta.common.TaCommonUtils;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexWriterConfig;

/**
 * Shell entry point: exposes one static specs object and builds a new director-based runner on
 * each getRunner call. It contributes no ASL functions.
 */
public class CategoryBuilderExecutionShell implements ExecutionShell {

	private static final Logger log = Logger.getLogger(CategoryBuilderExecutionShell.class);
	/**
	 * Single shared specs instance; getSpecs returns this same object on every call.
	 */
	private static final CategoryBuilderShellSpecs SPECS = new CategoryBuilderShellSpecs();

	@Override
	public ShellSpecs getSpecs() {

		return SPECS;
	}

	/**
	 * Provides runner for the shell
	 * @return the shell runner
	 */
	@Override
	public ShellRunner getRunner() {
		// The anonymous runner receives the registered FileSystemProvider through the base
		// constructor, and the inherited fs field used below comes from there. Every helper method
		// is declared inside this anonymous class so that it can reach execution, setting, fs and
		// executionId directly.
		return new DirectorShellBase(ServiceRegistrar.get().getService(FileSystemProvider.class)) {
			// Written by the job-builder callbacks and read by cancel(). The field is volatile so
			// that a cancel call made on another thread sees the most recently registered job.
			volatile Cancelable toCancel;
			@Override
			public void init(ShellContext setting) {
				// The execution code must be a DirectorCode, otherwise the cast throws
				// ClassCastException. The field is assigned before super.init, so it is already
				// set while the base initialisation runs.
				ExecutionCode ec = setting.getExecution();
				execution = (DirectorCode) ec;
				super.init(setting);
			}

			// Cancels only the job whose Cancelable was stored last. Before the first job builder
			// has registered, toCancel is null and the call does nothing.
			public void cancel() {
				if (toCancel != null)
					toCancel.cancel();
			}

			// Runs the whole pipeline and returns an empty DirectorOutput, because every result is
			// written into the Lucene repository at localFinalRepositoryPath rather than returned.
			@Override
			protected DirectorOutput invoke(ExecutionTracker tracker) {
				// The four checked analytics exceptions are rethrown wrapped in RuntimeException.
				// Unchecked exceptions raised by casts or enum lookups pass through unchanged.
				try {
					Date date = new Date();
					// Collects one human-readable timing line per step. Each step appends its line
					// and then logs the last entry, which is why summary.get(summary.size() - 1)
					// recurs throughout.
					List<String> summary = new ArrayList<String>();

					// LocalFinalRepositoryPath must be present and hold a string value; every
					// later step reads from or writes to the repository at this path.
					String localFinalRepositoryPath = ((StringParamValue) execution.getParameters().getParameter("LocalFinalRepositoryPath").getValue()).getValue();

					//  BUILD LINKS
					if (isBuildLinks()) {
						// Generate precooc data for Links MR Job
						if (log.isEnabledFor(Level.INFO)) {
							log.info("Preparing input data for Links MR job ...");
						}
						date = new Date();
						// Returns null when inclusion, generalize and co-occurrence are all
						// disabled. In that case the term-links job is skipped entirely.
						ConceptAndNbDocsListPerDocOutput conceptAndNbDocsListPerDocOutput = prepareInputDataForTermLinksMRJob(localFinalRepositoryPath);
						summary.add("Data preparation for Links MR Job completed in " + TimeUtil.getElapsedTime(date));
						if (log.isEnabledFor(Level.INFO)) {
							log.info(summary.get(summary.size() - 1));
						}
						
						// Start Term Links MR Job
						TermLinksOutput termLinkOutput = null;

						// With a null input the job is never built, so termLinkOutput stays null
						// and the Lucene update below only opens and closes the link writer.
						if (conceptAndNbDocsListPerDocOutput != null) {
							date = new Date();
							if (log.isEnabledFor(Level.INFO)){
								log.info("Starting Term Links MR Job...");
							}
							// The callback lets the job builder hand back its Cancelable as soon
							// as it has one, so a concurrent cancel() can reach the running job.
							TermLinksJobBuilder cooc = new TermLinksJobBuilder(conceptAndNbDocsListPerDocOutput, this, new Function1Unit<Cancelable>() {

								@Override
								public void apply(Cancelable t) {
									toCancel = t;
								}
							});
							termLinkOutput = cooc.build(setting, fs, setting.getAslRuntime(), tracker);
							summary.add("Links MR Job in " + TimeUtil.getElapsedTime(date));
							if (log.isEnabledFor(Level.INFO)){
								log.info(summary.get(summary.size() - 1));
							}
						}
						
						// Update Lucene storage with Term Link MR Job Result
						date = new Date();
						// Runs even when no job ran; the method checks for a null output itself.
						// For example, if only buildLinksSemantic is on, isBuildLinks is true, the
						// preparation returns null and this call writes nothing.
						updateLuceneWithTermLinkMRJobResult(localFinalRepositoryPath, termLinkOutput);
						summary.add("Add Links (Cooc, Inclusion, Generalize)...completed in " + TimeUtil.getElapsedTime(date));
						if (log.isEnabledFor(Level.INFO)) {
							log.info(summary.get(summary.size()-1));
						}

						
						// BUILD SEMANTIC LINKS
						String language = Language.en.toString();
						// The language defaults to English and is overridden only when
						// template_language exists and has a value.
						if (execution.getParameters().getParameter("template_language") != null && execution.getParameters().getParameter("template_language").hasValue()) {
							language = ((StringParamValue) execution.getParameters().getParameter("template_language").getValue()).getValue();
						}
						// Semantic links are built only when the language resolves to Language.en
						// and buildLinksSemantic is true. Language.valueOf throws
						// IllegalArgumentException for a language string that names no enum
						// constant.
						if (Language.valueOf(language)==Language.en && execution.getParameters().getParameter("buildLinksSemantic") != null && execution.getParameters().getValueOf("buildLinksSemantic", BoolParamValue.class).getValue()) {

							date = new Date();

							if (log.isEnabledFor(Level.INFO)) {
								log.info("Build Semantic Links ...");
							}

							// Runs after the term-link update, so the semantic builder sees a
							// repository that already holds the co-occurrence, inclusion and
							// generalize links.
							updateLuceneWithSemLinks(Language.valueOf(language), localFinalRepositoryPath);

							summary.add("Build Semantic Links completed in " + TimeUtil.getElapsedTime(date));
							if (log.isEnabledFor(Level.INFO)) {
								log.info(summary.get(summary.size()-1));
							}
						}

						
						// Generate data for TextLinksLinks MR Job
						if (log.isEnabledFor(Level.INFO)) {
							log.info("Preparing input data for TextLink Links MR job ...");
						}
						date = new Date();
						// Returns null when buildLinksTextLinks is off, which skips the text-link
						// job below.
						TLLinksMRInput preTextLinksLinksOutput = prepareInputDataForTLLinksMRJob(localFinalRepositoryPath);
						summary.add("Data preparation for TextLinks Links MR Job completed in " + TimeUtil.getElapsedTime(date));
						if (log.isEnabledFor(Level.INFO)) {
							log.info(summary.get(summary.size() - 1));
						}
						
						// Start TextLinksLinks MR Job
						TLLinksOutput tlLinkOutput = null;
						// Same guard as for term links: with no prepared input, tlLinkOutput stays
						// null.
						if (preTextLinksLinksOutput != null) {
							date = new Date();
							if (log.isEnabledFor(Level.INFO)){
								log.info("Starting TL Links MR Job...");
							}
							TLLinksJobBuilder tllink = new TLLinksJobBuilder(preTextLinksLinksOutput, this, new Function1Unit<Cancelable>() {
								@Override
								public void apply(Cancelable t) {
									toCancel = t;
								}
							});
							tlLinkOutput = tllink.build(setting, fs, setting.getAslRuntime(), tracker);
							summary.add("TextLink Links MR Job in " + TimeUtil.getElapsedTime(date));
							if (log.isEnabledFor(Level.INFO)){
								log.info(summary.get(summary.size()-1));
							}
						
						}
						
						// Update Lucene storage with TextLinks MR Job Result
						date = new Date();
						// Writes the text-link job result into its own link directory. After this
						// step the accumulated summary is stored with TASummary, but only inside
						// this link block; the timing lines the category stage appends later are
						// never passed to TASummary.
						updateLuceneWithTLLinkMRJobResult(localFinalRepositoryPath, tlLinkOutput);
						summary.add("Add TextLink Links completed in " + TimeUtil.getElapsedTime(date));
						if (log.isEnabledFor(Level.INFO)) {
							log.info(summary.get(summary.size()-1));
						}

						// Add summary to Lucene storage
						TASummary.addSummary(summary, localFinalRepositoryPath);

					}

					// BUILD CATEGORIES
					if (isBuildCategories()) {
						
						//Create CategoryStore
						createCategoryStore(localFinalRepositoryPath);
						
						// Start Categories MR Job						
						Properties props = TaCommonUtils.convertParametersToProperties(execution.getParameters());
						// The category parameters are built from every execution parameter
						// converted to Properties, so the category options are read by
						// CategoryParams rather than looked up one by one here.
						CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams(props);
						
						// Build categories by frequency?
						if(categoryParams.createCategoriesByFrequency() || categoryParams.createCategoriesForConceptModel()) {
							//build categories by frequency
							if (log.isEnabledFor(Level.INFO)){
								// The frequency and concept-model modes run in-process through the
								// Lucene category API; no job builder is used and the
								// serialized-category copy step further down is not performed.
								log.info("Starting Category Builder with frequency techniques...");
							}
							// Builds categories directly against the repository in one call and
							// logs only the result's toString.
							CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
							CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(localFinalRepositoryPath, categoryParams);
							if (log.isEnabledFor(Level.INFO)){
								log.info(buildCategoriesResult.toString());
							}
						} else {
						
						
							// Build categories with linguistic techniques
							if (log.isEnabledFor(Level.INFO)){
								log.info("Starting Category Builder with Linguistic techniques...");
							}
							// The first linguistic pass starts with the flag false. When shared
							// descriptors are allowed, this single pass is the only one.
							boolean bBuildFinalCats = false;
							// The result is null if input preparation produced nothing. A null
							// result skips the reassignment branch and makes the Lucene update
							// write no categories.
							CategoryBuilderOutput categoryBuilderOutput = launchCategortyBuilderMR(tracker,
																							categoryParams,
																							bBuildFinalCats,
																							summary,
																							localFinalRepositoryPath);
							// If shared descriptor are not enabled, need to assign each descriptor to its new unique parent
							if (!categoryParams.isAllowSharedDescriptors() && (categoryBuilderOutput != null)) {
								date = new Date();
								if (log.isEnabledFor(Level.INFO)){
									log.info("Starting Category Builder MR Job...");
								}
								// just assign descriptor to new top element
								// first prepare input data using result of category computation result
								Path categoryBuilderMRresultPath = categoryBuilderOutput.getDataPath().concat(new Path("part-r-ComputeCategoriesReducerRecords"));
								// Copies the first pass's reducer records into a fresh asbf input
								// under the -categorybuilder temp location.
								CategoryBuilderMRInput input = prepareInputDataForAssignMPDescriptorMRJob(categoryBuilderMRresultPath);
								AssignMPDescriptorJobBuilder catBuilder = new AssignMPDescriptorJobBuilder(input,
																										  this,
							            															new Function1Unit<Cancelable>() {
																											@Override
																											public void apply(Cancelable t) {
																												toCancel = t;
																											} });

								// Overwrites categoryBuilderOutput with the assign job's output,
								// which is what the term2top update below consumes.
								categoryBuilderOutput = catBuilder.build(setting, fs,
																		 setting.getAslRuntime(), tracker);
								summary.add("Assign MultiParent descriptors to their top term MR Job completed in "
											+ TimeUtil.getElapsedTime(date));
							    if (log.isEnabledFor(Level.INFO)) {
									log.info(summary.get(summary.size() - 1));
								}

							    // Add MR result into Lucene storage

								date = new Date();
								// Writes descriptor-to-top-term links before the second category
								// pass, so that pass rereads a repository that already contains
								// them.
								updateLuceneWithAssignMPDescriptorJobBuilderResult(localFinalRepositoryPath,
																				   categoryBuilderOutput);
								summary.add("Add AssignMultiParentDescriptors MR result into Lucene completed in "
											+ TimeUtil.getElapsedTime(date));
								if (log.isEnabledFor(Level.INFO)) {
									log.info(summary.get(summary.size() - 1));
								}
								// And now build final categories
								bBuildFinalCats = true;
								// The second pass repeats input preparation and the job from
								// scratch. Its output replaces the earlier one and is the only one
								// written as categories below.
								categoryBuilderOutput = launchCategortyBuilderMR(tracker,
																				categoryParams,
																				bBuildFinalCats,
																				summary,
																				localFinalRepositoryPath);

							}
							// Add MR result into Lucene storage
							date = new Date();
							// Serialized categories must be written first, because the next call,
							// writeSerializedCategoriesToCategoryStore, copies serialized
							// categories into the category store created at the start of this
							// stage.
							updateLuceneWithCategoryBuilderMRJobResult(localFinalRepositoryPath, categoryBuilderOutput);
							// Second job is finished, we can create categoryStore
							writeSerializedCategoriesToCategoryStore(localFinalRepositoryPath, categoryParams);
							
							summary.add("Add Categories into Lucene completed in " + TimeUtil.getElapsedTime(date));
							if (log.isEnabledFor(Level.INFO)) {
								log.info(summary.get(summary.size()-1));
							}
						}
					}

				} catch (StorageException e) {
					// Wrapping keeps invoke free of checked exceptions; the original exception
					// remains available as the cause.
					throw new RuntimeException(e);
				} catch (CategoryBuilderException e) {
					throw new RuntimeException(e);
				} catch (LinkBuilderException e) {
					throw new RuntimeException(e);
				} catch (CategoryAPIException e) {
					throw new RuntimeException(e);
				}

				// Reached only when no exception escaped; stages disabled by their flags simply
				// contribute nothing.
				return new DirectorOutput();
			}

			// Opens the category store in create-or-append mode so that the root written by
			// createCategoryStore is kept. It then fetches that root with a default config and
			// writes the serialized categories beneath it.
			private void writeSerializedCategoriesToCategoryStore(String localFinalRepositoryPath, CategoryBuilderAPI.CategoryParams params) throws CategoryAPIException, StorageException {
				
				CategoryStoreTools catStoreTool = new CategoryStoreTools();
				// CREATE_OR_APPEND keeps the existing index, unlike the CREATE mode used by
				// createCategoryStore.
				catStoreTool.createReaderWriter(localFinalRepositoryPath, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
				CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig();
				// The root category fetched here is the parent under which the serialized
				// categories are written.
				CategoryInfo rootCat = catStoreTool.getRootCategory(config);
				catStoreTool.writeSerializedCategoriesToCategoryStore(localFinalRepositoryPath, params, rootCat);
				catStoreTool.close();
				
			}

			// Starts a new category index containing only the root category and returns that root.
			// Invoke ignores the returned value and relies only on the side effect.
			private CategoryInfo createCategoryStore(String localFinalRepositoryPath) throws StorageException {
				
				// we need to create root entry
				
				CategoryInfo cat = null;
				CategoryWriterLucene writer = null;
				try {
					writer = new CategoryWriterLucene(localFinalRepositoryPath);
					// Lucene's CREATE mode replaces any index already at this location, so each
					// category build starts from an empty store.
					writer.open(IndexWriterConfig.OpenMode.CREATE);
					cat = writer.createRootCategory();
				} finally {
					writer.close();
				}					
				
				return cat;
			}

			// Prepares the category-builder input from the repository and, if there is input, runs
			// the category job. It records two timing lines in the caller's summary and returns
			// the job output, or null when no job ran.
			private CategoryBuilderOutput launchCategortyBuilderMR(ExecutionTracker tracker,
													       CategoryBuilderAPI.CategoryParams categoryParams,
													       boolean bBuildFinalCats,
													       List<String> summary,
													       String localFinalRepositoryPath) {
				// Generate data for Category Builder MR Job
				if (log.isEnabledFor(Level.INFO)) {
					log.info("Preparing input data for Category Builder MR job ...");
				}
				Date date = new Date();
				// The repository is read again on every call, so a second call sees whatever
				// earlier steps have added since the first.
				CategoryBuilderMRInput categoryBuilderInput = prepareInputDataForCategoryBuilderMRJob(localFinalRepositoryPath,
										categoryParams);
				summary.add("Data preparation for Category Builder MR Job completed in " + TimeUtil.getElapsedTime(date));
				if (log.isEnabledFor(Level.INFO)) {
					log.info(summary.get(summary.size() - 1));
				}
				CategoryBuilderOutput categoryBuilderOutput = null;
				// The job runs only when preparation produced an input object.
				if (categoryBuilderInput != null) {
					date = new Date();
					if (log.isEnabledFor(Level.INFO)) {
						log.info("Starting Category Builder MR Job...");
					}
					CategoryBuilderJobBuilder catBuilder = new CategoryBuilderJobBuilder(categoryBuilderInput,
																						 							   this,
					            														   new Function1Unit<Cancelable>() {
																										@Override
																										public void apply(Cancelable t) {
																											toCancel = t;
																										} });
					// The job builder is given the shared setting, file system, ASL runtime and
					// tracker, and reports its Cancelable through the callback above.
					categoryBuilderOutput = catBuilder.build(setting, fs,
																			 setting.getAslRuntime(), tracker);
					summary.add("Category Builder MR Job completed in " + TimeUtil.getElapsedTime(date));
				    if (log.isEnabledFor(Level.INFO)) {
						log.info(summary.get(summary.size() - 1));
					}
				}
				return categoryBuilderOutput;
			}

			/**
			 * Add semantic links to a Lucene store.
			 *
			 * @throws CategoryBuilderException
			 */
			private void updateLuceneWithSemLinks(Language language,
												  String repositoryPath) throws StorageException, CategoryBuilderException, LinkBuilderException {

				// The build context ties the repository to the chosen language.
				LinkBuildContext context = new LinkBuildContext(repositoryPath, language);
				// Only terms of types Unknown and Location are admitted into semantic linking.
				context.getParams().addAllowedTypeName("Unknown");
				context.getParams().addAllowedTypeName("Location");
				String semanticLinkDir = "link";
				// Passed to the graph builder as its append flag.
				boolean appendToLinkStore = true;
				// Semantic links go to the link directory named "link" inside the repository.
				context.setTermLinkWriter(new LinkWriterLucene(repositoryPath, semanticLinkDir));

				SemanticsGraphBuilder sn = new SemanticsGraphBuilder(context, appendToLinkStore);
				// The builder is loaded and run with Language.en, which is the only language that
				// reaches this call from invoke.
				sn.loadAndRun(Language.en);
			}

			// Copies the term-links job output into the repository's link store. Only the first
			// result returned by scanOutput is read, and every record is dispatched on the kind
			// string in field 0.
			private void updateLuceneWithTermLinkMRJobResult(String localFinalRepositoryPath, TermLinksOutput coocOutput) throws StorageException {
				LinkWriterLucene linkWriterLucene = new LinkWriterLucene(localFinalRepositoryPath);
				// The writer is opened and closed even when there is no job output.
				linkWriterLucene.open();

				if (coocOutput != null) {
					// scanOutput is run as the executing user against the job's data and
					// data-model paths.
					List<DirectorExecutionResults.Result> coocResults = scanOutput(setting.getExecutionInfo().getUser(), coocOutput.getDataPath(), coocOutput.getDataModelPath(), null);
					Iterator<DirectorExecutionResults.Result> itCoocResult = coocResults.iterator();
					// Any results after the first are ignored.
					if (itCoocResult.hasNext()) {
						DirectorExecutionResults.Result coocResult = itCoocResult.next();
						if (log.isEnabledFor(Level.DEBUG)){
							log.debug("postAnalyze result"+ coocResult.toString());
						}
						RecordChannel rc_grp = coocResult.asRecordChannel();
						RecordIterator rec = rc_grp.getRecordIterator();
						if (log.isEnabledFor(Level.INFO))
							log.info("Add Links (Cooc, Inclusion, Generalize) into lucene repository...");
						// Generalize records cannot be written one at a time. They are buffered as
						// tab-joined strings and processed after the loop by createLinkGeneralize,
						// which sorts and groups them by general term; its return count is not
						// used.
						List<String> generalizeInputs = new ArrayList<String>();

						while (rec.hasNext()) {
							Record r = (Record) rec.next();

							// Kinds are compared exactly and case-sensitively; records of any
							// other kind are skipped.
							String kind = ((StringVal) r.getField(0)).getVal();
							// Add Links Cooccurrences into storage
							if (kind.equals("Coocurrence")) {
								// A co-occurrence record supplies two terms (fields 1 and 2), two
								// integer values (fields 3 and 4, narrowed from IntVal to int) and
								// two strings (fields 5 and 6) to the writer.
								linkWriterLucene.write(((StringVal)r.getField(1)).getVal(), ((StringVal)r.getField(2)).getVal(), LinkType.HAS_COOC, (int)((IntVal)r.getField(3)).getVal(), (int)((IntVal)r.getField(4)).getVal()
										, ((StringVal)r.getField(5)).getVal(), ((StringVal)r.getField(6)).getVal());
							}
							// Add Links Inclusions into storage
							else if (kind.equals("Inclusion")) {
								// For an inclusion, field 2 is both the value checked here and the
								// second argument passed to the writer.
								String srcType = ((StringVal)r.getField(2)).getVal();
								// Rows whose field 2 equals NotExtracted, ignoring case, produce
								// no inclusion link.
								if (!srcType.equalsIgnoreCase("NotExtracted")) {
									linkWriterLucene.write(((StringVal)r.getField(1)).getVal(), ((StringVal)r.getField(2)).getVal(), LinkType.HAS_SPE, ((StringVal)r.getField(5)).getVal()
											, ((StringVal)r.getField(6)).getVal());
								}
							}
							// fill a structure for generalize CAT
							else if (kind.equals("Generalize")) {
								// Generalize rows use fields 1, 2, 5 and 6; fields 3 and 4 are not
								// read.
								String generalTermForm = ((StringVal)r.getField(1)).getVal();
								String generalTermStar = ((StringVal)r.getField(2)).getVal();
								String generalTermMatches = ((StringVal)r.getField(5)).getVal();
								String generalTermType = ((StringVal)r.getField(6)).getVal();
								// Joined in the order form, star flag, matches, type.
								// createLinkGeneralize splits on tabs in this order, so a tab
								// inside any field would shift the columns.
								generalizeInputs.add(new String(generalTermForm + "\t" + generalTermStar + "\t" + generalTermMatches + "\t" + generalTermType));
							}
						}
						// Process Generalize CAT
						// create link once several inputs are grouped
						createLinkGeneralize(generalizeInputs, linkWriterLucene);

					}
				}
				// Closing commits the links written above to the repository.
				linkWriterLucene.close();

			}

			// Writes the term-links job input as numbered asbf parts that share one data model
			// under the -precooc temp location. Part 0 holds the inclusion and generalize records,
			// and parts 1 to 4 hold the co-occurrence chunks. Returns null when neither source is
			// enabled.
			private ConceptAndNbDocsListPerDocOutput prepareInputDataForTermLinksMRJob(String localFinalRepositoryPath) throws StorageException{
				// Generate data for Precooc MR Job
				PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
				Path projectPath = setting.getExecutionInfo().getContextPath();

				// Only the part paths change between writes; getDataPathPart(ipart) selects the
				// file for each part.
				ConceptAndNbDocsListPerDocOutput conceptAndNbDocsListPerDocOutput = new ConceptAndNbDocsListPerDocOutput(
						projectPath.concat(ps.getProjectTempDataLocation(executionId+"-precooc").appendPart("ConceptsAndNbDocsListPerDoc.asbf")),
						projectPath.concat(ps.getProjectTempDataLocation(executionId+"-precooc").appendPart("ConceptsAndNbDocsListPerDoc.datamodel"))
						);
				// The temp folder, plus an out subfolder beneath it, is created before any part is
				// written.
				Path precoocFullTempLocation = OrchestratorUtils.makeFullTempLocation(setting.getExecutionInfo().getContextPath(), executionId+"-precooc");
				fs.createFolder(precoocFullTempLocation, true);
				fs.createFolder(new Path(precoocFullTempLocation.asString()).appendPart("out"), true);

				// This channel is non-empty only if buildLinksInclusion or buildLinksGeneralize is
				// enabled.
				MultiRecordChannel multiRecordChannel = createRecordIteratorForInclusionAndGeneralisation(localFinalRepositoryPath);
				// Part 0 is written only when at least one channel was added.
				if (multiRecordChannel.hasRecordChannel()) {
					produceAsbf(conceptAndNbDocsListPerDocOutput, 0, multiRecordChannel);
				}

				// Co-occurrence data is always split into four chunks, which yields parts 1, 2, 3
				// and 4.
				int nbCoocChunks = 4;
				ConceptsAndNbDocsListPerDocRecordChannel coocChannel = createRecordIteratorForCoocurrence(localFinalRepositoryPath, nbCoocChunks);
				if (coocChannel != null){
					// Each pass writes one chunk. For example, i = 2 writes the third chunk to
					// part 3, because the index is offset by the part 0 slot.
					for (int i = 0; i < nbCoocChunks; i++) {
						// shiftChunk runs before each write, so the channel is advanced to the
						// chunk being written even on the first pass.
						coocChannel.shiftChunk();
						produceAsbf(conceptAndNbDocsListPerDocOutput, 1 + i, coocChannel); // Pre Cooc starts with id #1
					}
				}

				// Returning null tells invoke to skip the job; otherwise the output describes
				// whichever parts were written.
				if ( !multiRecordChannel.hasRecordChannel() && (coocChannel == null))
					return null;
				return conceptAndNbDocsListPerDocOutput;
			}

			// Combines up to two record sources under the dual classifier data model: normalized
			// components for inclusion links and term types for generalize links.
			private MultiRecordChannel createRecordIteratorForInclusionAndGeneralisation(String localFinalRepositoryPath) throws StorageException{
				// Prepare data for Inclusion and Generalize links
				MultiRecordChannel  multiRecordChannel = new MultiRecordChannel();
				// Both added channels are exposed under this single data model.
				multiRecordChannel.setDataModel(TADualClassifierInputDataModel.getDualDataModel());

				if (execution.getParameters().getParameter("buildLinksInclusion") != null && execution.getParameters().getValueOf("buildLinksInclusion", BoolParamValue.class).getValue()) {
					// The term component index is written to the repository before the channel for
					// normalized components is created on that same repository.
					createTermComponentIndex(localFinalRepositoryPath);
					RecordChannel rcConceptsAndNormalizedComponents = new ConceptsAndNormalizedComponentsRecordChannel(localFinalRepositoryPath);
					multiRecordChannel.addRecordChannel(rcConceptsAndNormalizedComponents);
				}
				// Generalize is enabled independently of inclusion; when both are on, both
				// channels feed part 0.
				if (execution.getParameters().getParameter("buildLinksGeneralize") != null && execution.getParameters().getValueOf("buildLinksGeneralize", BoolParamValue.class).getValue()) {
					RecordChannel rcConceptsAndTypes = new ConceptsAndTypesRecordChannel(localFinalRepositoryPath);
					multiRecordChannel.addRecordChannel(rcConceptsAndTypes);
				}
				return multiRecordChannel;
			}

			// Returns null unless buildLinksCooccurence is enabled; the caller treats null as no
			// co-occurrence data.
			private ConceptsAndNbDocsListPerDocRecordChannel createRecordIteratorForCoocurrence(String localFinalRepositoryPath, int nbCoocChunks) {
				ConceptsAndNbDocsListPerDocRecordChannel rcConceptsAndNbDocsListPerDoc = null;
				// The parameter must be present and true, the same test used by every flag check
				// in this class.
				if (execution.getParameters().getParameter("buildLinksCooccurence") != null && execution.getParameters().getValueOf("buildLinksCooccurence", BoolParamValue.class).getValue()) {
					rcConceptsAndNbDocsListPerDoc = new ConceptsAndNbDocsListPerDocRecordChannel(localFinalRepositoryPath, nbCoocChunks);
				}
				return rcConceptsAndNbDocsListPerDoc;
			}

			// Streams one record channel into the asbf file for part ipart by running a single
			// datawrite component locally. The data-model destination is the same for every part.
			private void produceAsbf(final ConceptAndNbDocsListPerDocOutput conceptAndNbDocsListPerDocOutput, int ipart, RecordChannel recordChannel) {
				final ShellContext fsetting = setting;
				// A writer is created only so that its concrete class name can be passed to the
				// datawrite component as the writer class.
				Parameter clasParam = new Parameter("class", new StringParamValue(ServiceRegistrar.get().getService(IODataService.class).createWriter("asbf").getClass().getName()));
				Parameter configParam = new Parameter("config", new StructParamValue());
				Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));
				// The component id "0" is the same id used in the input mapping and the connection
				// below, so all three must match.
				StreamComponent st = new StreamComponent.Builder().setComponentId("datawrite").setModuleId("datawrite").setId("0").setParameters(new Parameters(Parameter.makeStringParam("dataDestination", conceptAndNbDocsListPerDocOutput.getDataPathPart(ipart).asUri()),
						Parameter.makeStringParam("dataModelDestination", conceptAndNbDocsListPerDocOutput.getDataModelPath().asUri()), writerParam)).build();

				// Copied into a final local so the anonymous initialiser below can capture it.
				final RecordChannel appIn = recordChannel;
				// Double-brace initialisation: an anonymous IdMapping subclass maps input id "0"
				// to the channel. The connection then routes that component's input from the
				// application.
				StreamExecutor af = StreamExecutor.newExecutor(new ExecutionStream.Builder().setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>() {{
					mapId("0", AFUtils.toTraversableBuilder(appIn));
				}}).setComponents(new Components(st)).setDataConnections(new DataConnections(new Connections().connect("0", "application"))).build(),
				new ExecutionContext() {
					// The seed is passed straight through from the shell context.
					@Override
					public int getContextSeed() {
						return fsetting.getContextSeed();
					}

					@Override
					public String getExecutionId() {
						// The suffix keeps this stream's execution id apart from the main
						// execution and from the other preparation streams.
						return fsetting.getExecutionInfo().getExecutionId()+"-precooc";
					}

					@Override
					public String resolvePath(String path) {
						// Relative paths are resolved by concatenating them onto the execution's
						// context path.
						Path contextPath = fsetting.getExecutionInfo().getContextPath();
						return contextPath.concat(new Path(path)).asString();
					}

					@Override
					public ContextProperties getProperties() {
						ContextProperties p = new ContextProperties();
						// This local fs shadows the runner's field; a provider is created for the
						// executing user and is added only when that creation returns non-null.
						FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).createWithUser(fsetting.getExecutionInfo().getUser());
						if (fs != null)
							p.put(FileSystemProvider.class.getName(), fs);
						return p;
					}
				},
				new LocalExecutionConfig());
				// Runs the stream with the local execution config.
				af.execute();
			}

			// Builds the term-component table that inclusion links need. For each lead term, the
			// method splits the form on single spaces, looks up each word's own lead-term mapping
			// and stores the form with the mapped words.
			private void createTermComponentIndex(String repositoryRoodDir) throws StorageException {
				Date date = new Date();
				TermComponentWriterLucene termComponentWriter = new TermComponentWriterLucene(repositoryRoodDir);
				termComponentWriter.open();
				StorageManagerLucene storageManager = new StorageManagerLucene();
				storageManager.setStoragePath(repositoryRoodDir);
				LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageManager);
				leadTermMappingReader.open();

				// Iterates over every lead term known to the mapping reader opened above.
				Iterator<String> itLeadTerm = leadTermMappingReader.getLeadTerms();
				while (itLeadTerm.hasNext()) {
					List<String> lnormalized = new ArrayList<String>();
					String leadform = itLeadTerm.next();
					// Example: for "data base server", where only "data" and "server" have
					// mappings, the stored list holds those two mapped values and "base" is
					// dropped.
					for (String comp : leadform.split(" ")) {
						String compInfo = leadTermMappingReader.getLeadTerm(comp);

						// keep only components that have a lead term mapping
						if (compInfo != null)
							lnormalized.add(compInfo);
					}
					// A lead term with no mapped component gets no entry.
					if (!lnormalized.isEmpty()) {
						if (log.isEnabledFor(Level.DEBUG)){
							log.debug("updateStorage (TermComponent): "+ leadform+"\t"+lnormalized);
						}
						termComponentWriter.write(leadform, lnormalized);
					}
				}

				leadTermMappingReader.close();
				termComponentWriter.close();

				if (log.isEnabledFor(Level.INFO))
					log.info("CategoryBuilderExecutionShell: Create Term Component table completed in " + TimeUtil.getElapsedTime(date));
			}

			// Writes the text-link job input under the -pretllinks temp location using the same
			// single-component datawrite stream as produceAsbf, but as one unnumbered file.
			// Returns null when text links are disabled.
			private TLLinksMRInput prepareInputDataForTLLinksMRJob(String localFinalRepositoryPath) {

				// Checked first, so the disabled case creates no folders and runs no stream.
				if (!isBuildTLLinks())
					return null;

				// Generate data for MR Job
				PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
				// The channel is built on the repository that already contains the term and
				// semantic links written earlier in invoke.
				TLLinksRecordChannel recordChannel = new TLLinksRecordChannel(localFinalRepositoryPath);

				Path projectPath = setting.getExecutionInfo().getContextPath();

				// The data and data-model paths are derived from the same temp location as the
				// folders created below.
				TLLinksMRInput preTextLinksLinksOutput = new TLLinksMRInput(
						projectPath.concat(ps.getProjectTempDataLocation(executionId+"-pretllinks").appendPart("PreTextLinksLinks.asbf")),
						projectPath.concat(ps.getProjectTempDataLocation(executionId+"-pretllinks").appendPart("PreTextLinksLinks.datamodel"))
				);
				Path preTextLinkLinksFullTempLocation = OrchestratorUtils.makeFullTempLocation(setting.getExecutionInfo().getContextPath(), executionId+"-pretllinks");
				fs.createFolder(preTextLinkLinksFullTempLocation, true);
				fs.createFolder(new Path(preTextLinkLinksFullTempLocation.asString()).appendPart("out"), true);

				final ShellContext fsetting = setting;
				Parameter clasParam = new Parameter("class", new StringParamValue(ServiceRegistrar.get().getService(IODataService.class).createWriter("asbf").getClass().getName()));
				Parameter configParam = new Parameter("config", new StructParamValue());
				Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));
				StreamComponent st = new StreamComponent.Builder().setComponentId("datawrite").setModuleId("datawrite").setId("0").setParameters(new Parameters(Parameter.makeStringParam("dataDestination", preTextLinksLinksOutput.getDataPath().asUri()),
						Parameter.makeStringParam("dataModelDestination", preTextLinksLinksOutput.getDataModelPath().asUri()), writerParam)).build();

				final RecordChannel appIn = recordChannel;
				StreamExecutor af = StreamExecutor.newExecutor(new ExecutionStream.Builder().setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>() {{
					mapId("0", AFUtils.toTraversableBuilder(appIn));
				}}).setComponents(new Components(st)).setDataConnections(new DataConnections(new Connections().connect("0", "application"))).build(),
						new ExecutionContext() {
							@Override
							public int getContextSeed() {
								return fsetting.getContextSeed();
							}

							@Override
							public String getExecutionId() {
								return fsetting.getExecutionInfo().getExecutionId()+"-pretllinks";
							}

							@Override
							public String resolvePath(String path) {
								Path contextPath = fsetting.getExecutionInfo().getContextPath();
								return contextPath.concat(new Path(path)).asString();
							}

							@Override
							public ContextProperties getProperties() {
								ContextProperties p = new ContextProperties();
								FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).createWithUser(fsetting.getExecutionInfo().getUser());
								if (fs != null)
									p.put(FileSystemProvider.class.getName(), fs);
								return p;
							}
						},
						new LocalExecutionConfig());
				// The returned input is non-null whenever the flag is on, so invoke always runs
				// the job in that case.
				af.execute();

				return preTextLinksLinksOutput;

			}

			// True if any link flag is set; buildLinksSemantic counts as a term-link flag even
			// though it feeds no job.
			private boolean isBuildLinks() {
				return isBuildTLLinks() || isBuildTermLinks() ;
			};

			// A missing parameter counts as false.
			private boolean isBuildTLLinks() {
				if (execution.getParameters().getParameter("buildLinksTextLinks") != null && execution.getParameters().getValueOf("buildLinksTextLinks", BoolParamValue.class).getValue())
					return true;
				return false;
			};

			// Any one of the four flags is enough; each requires the parameter to exist and hold
			// true.
			private boolean isBuildTermLinks() {
				if (execution.getParameters().getParameter("buildLinksCooccurence") != null && execution.getParameters().getValueOf("buildLinksCooccurence", BoolParamValue.class).getValue())
					return true;
				if (execution.getParameters().getParameter("buildLinksGeneralize") != null && execution.getParameters().getValueOf("buildLinksGeneralize", BoolParamValue.class).getValue())
					return true;
				if (execution.getParameters().getParameter("buildLinksInclusion") != null && execution.getParameters().getValueOf("buildLinksInclusion", BoolParamValue.class).getValue())
					return true;
				if (execution.getParameters().getParameter("buildLinksSemantic") != null && execution.getParameters().getValueOf("buildLinksSemantic", BoolParamValue.class).getValue())
					return true;
				return false;
			};


			// A missing buildCategories parameter counts as false and skips the whole category
			// stage.
			private boolean isBuildCategories() {
				if (execution.getParameters().getParameter("buildCategories") != null && execution.getParameters().getValueOf("buildCategories", BoolParamValue.class).getValue())
					return true;
				return false;
			};

			// Copies the text-link job output into the tl_tl_link link directory. Only the first
			// scanned result is read, and each record's five fields are passed to the writer as
			// parent, parent type, link type, child and child type.
			private void updateLuceneWithTLLinkMRJobResult(String localFinalRepositoryPath, TLLinksOutput tlLinkOutput) throws StorageException {
				// A separate directory keeps text-link links apart from the term links written by
				// the other updates.
				LinkWriterLucene linkWriterLucene = new LinkWriterLucene(localFinalRepositoryPath, "tl_tl_link");
				linkWriterLucene.open();

				if (tlLinkOutput != null) {
					List<DirectorExecutionResults.Result> tlLinkResults = scanOutput(setting.getExecutionInfo().getUser(), tlLinkOutput.getDataPath(), tlLinkOutput.getDataModelPath(), null);
					Iterator<DirectorExecutionResults.Result> itTlLinkResults = tlLinkResults.iterator();
					if (itTlLinkResults.hasNext()) {
						DirectorExecutionResults.Result tlLinkResult = itTlLinkResults.next();
						if (log.isEnabledFor(Level.DEBUG)){
							log.debug("updateLuceneWithTLLinkMRJobResult result"+ tlLinkResult.toString());
						}
						RecordChannel rc_grp = tlLinkResult.asRecordChannel();
						RecordIterator rec = rc_grp.getRecordIterator();
						if (log.isEnabledFor(Level.INFO)){
							log.info("Add TL Links into lucene repository...");
						}

						// Every record is written; no kind filtering happens here.
						while (rec.hasNext()) {
							Record r = (Record) rec.next();
							// Add TL Links into a Term Storage
							
								String parent = ((StringVal)r.getField(0)).getVal();
								String parentType = ((StringVal)r.getField(1)).getVal();
								// The link type is stored as its enum name; a name that matches no
								// LinkType constant makes valueOf throw IllegalArgumentException.
								LinkType linkType = LinkType.valueOf(((StringVal)r.getField(2)).getVal());
								String immediateChild = ((StringVal)r.getField(3)).getVal();
								String immediateChildType = ((StringVal)r.getField(4)).getVal();
								linkWriterLucene.write(parent, parentType, linkType, immediateChild, immediateChildType);
								
							
						}
					}
				}
				linkWriterLucene.close();
			}

			/**
			 * Create generalize links for the generalized term records, grouped by general term
			 * @param generalizedTermRecords tab separated records: term, flag, matches and optional type
			 * @param linkWriterLucene the link writer
			 * @return the number of non generalized terms
			 * @throws StorageException 
			 */
			private int createLinkGeneralize(List<String> generalizedTermRecords, LinkWriterLucene linkWriterLucene) throws StorageException {
				// Sorting puts all records for the same general term next to each other, since the
				// term is the first tab-separated field; the caller's list is sorted in place.
				Collections.sort(generalizedTermRecords);

				List<String> values  = new ArrayList<String>();
				// Starting from the empty string keeps the first record from triggering a flush.
				String lastTerm = "";
				// The type falls back to Unknown until some record supplies a fourth field.
				String type = "Unknown";
				int nbNonGeneralizedTerms = 0;

				for (String genTermRecord : generalizedTermRecords) {
					String[] fields = genTermRecord.split("\t");
					String genTerm = fields[0];
					String flag = fields[1];
					String matches = fields[2];
					// A change of term flushes the finished group. For example, a sorted run
					// "car…", "car…", "van…" flushes the two car values when the van record
					// arrives.
					if (!lastTerm.equals(genTerm) && !lastTerm.isEmpty()) {
						nbNonGeneralizedTerms += generalizeTerms(lastTerm, values, type, linkWriterLucene);
						values  = new ArrayList<String>();
					}
					// split drops trailing empty strings, so a record with an empty type has three
					// fields and keeps the type from an earlier record, possibly one from the
					// previous group.
					if (fields.length > 3) type = fields[3];
					values.add(flag+"\t"+matches);
					lastTerm = genTerm;
				}
				// Flushes the last group, which no later term change would otherwise trigger. An
				// empty input list writes nothing and returns 0.
				if (!values.isEmpty())
					nbNonGeneralizedTerms += generalizeTerms(lastTerm, values, type, linkWriterLucene);
				return nbNonGeneralizedTerms;
			}

			// Writes one HAS_GENERALIZE link from each matched term to the general term wrapped
			// according to the value's flag. The source and target both use the group's type.
			// Returns how many values carried the flag NEITHER.
			private int generalizeTerms(String genTerm, List<String> values, String type, LinkWriterLucene linkWriterLucene) throws StorageException {
				int nbNonGeneralizedTerms = 0;
				for (String value : values) {
					String[] fields = value.split("\t");
					String flag = fields[0];
					String matches = fields[1];

					// A flag containing NEVER ends the loop, so this value and every later value
					// in the group, which follow in sorted order, write no links.
					if (flag.contains("NEVER"))
						break;

					// The flag must be a name WStar.valueOf accepts; it selects how genTerm is
					// wrapped.
					String completelyGeneralTerm = WStar.wrap(WStar.valueOf(flag), genTerm);

					// matches is a bracketed, comma separated list
					String[] lmatches = matches.substring(1, matches.length() - 1).split(",");
					// The matches string loses its first and last character and is split on
					// commas: "[a, b]" gives "a" and " b", trimmed to "a" and "b". A string
					// shorter than two characters makes substring throw.
					for (String match : lmatches)
						linkWriterLucene.write(match.trim(), type, LinkType.HAS_GENERALIZE, completelyGeneralTerm, type);
					// NEITHER values still get their links written; they are only counted in
					// addition.
					if (flag.equals("NEITHER"))
						nbNonGeneralizedTerms++;

				}
				return nbNonGeneralizedTerms;
			}

			/**
			 * Get input for Hadoop job
			 *
			 * @param localFinalRepositoryPath
			 * @param categoryParams
			 * @return
			 */
			private CategoryBuilderMRInput prepareInputDataForCategoryBuilderMRJob(String localFinalRepositoryPath, CategoryBuilderAPI.CategoryParams categoryParams) {
				// Generate data for MR Job
				PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
				// The category parameters shape which records the channel emits from the
				// repository.
				PreCategoryBuilderRecordChannel recordChannel = new PreCategoryBuilderRecordChannel(localFinalRepositoryPath, categoryParams);

				Path projectPath = setting.getExecutionInfo().getContextPath();

				// Uses the -precategorybuilder temp location, so a second category pass writes to
				// the same paths as the first.
				CategoryBuilderMRInput preCategoryBuilderOutput = new CategoryBuilderMRInput(
						projectPath.concat(ps.getProjectTempDataLocation(executionId+"-precategorybuilder").appendPart("PreCategoryBuilder.asbf")),
						projectPath.concat(ps.getProjectTempDataLocation(executionId+"-precategorybuilder").appendPart("PreCategoryBuilder.datamodel"))
				);
				Path preCategoryBuilderFullTempLocation = OrchestratorUtils.makeFullTempLocation(setting.getExecutionInfo().getContextPath(), executionId+"-precategorybuilder");
				fs.createFolder(preCategoryBuilderFullTempLocation, true);
				fs.createFolder(new Path(preCategoryBuilderFullTempLocation.asString()).appendPart("out"), true);

				final ShellContext fsetting = setting;
				Parameter clasParam = new Parameter("class", new StringParamValue(ServiceRegistrar.get().getService(IODataService.class).createWriter("asbf").getClass().getName()));
				Parameter configParam = new Parameter("config", new StructParamValue());
				Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));
				StreamComponent st = new StreamComponent.Builder().setComponentId("datawrite").setModuleId("datawrite").setId("0").setParameters(new Parameters(Parameter.makeStringParam("dataDestination", preCategoryBuilderOutput.getDataPath().asUri()),
						Parameter.makeStringParam("dataModelDestination", preCategoryBuilderOutput.getDataModelPath().asUri()), writerParam)).build();

				final RecordChannel appIn = recordChannel;
				StreamExecutor af = StreamExecutor.newExecutor(new ExecutionStream.Builder().setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>() {{
					mapId("0", AFUtils.toTraversableBuilder(appIn));
				}}).setComponents(new Components(st)).setDataConnections(new DataConnections(new Connections().connect("0", "application"))).build(),
						new ExecutionContext() {
							@Override
							public int getContextSeed() {
								return fsetting.getContextSeed();
							}

							@Override
							public String getExecutionId() {
								return fsetting.getExecutionInfo().getExecutionId()+"-precategorybuilder";
							}

							@Override
							public String resolvePath(String path) {
								Path contextPath = fsetting.getExecutionInfo().getContextPath();
								return contextPath.concat(new Path(path)).asString();
							}

							@Override
							public ContextProperties getProperties() {
								ContextProperties p = new ContextProperties();
								FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).createWithUser(fsetting.getExecutionInfo().getUser());
								if (fs != null)
									p.put(FileSystemProvider.class.getName(), fs);
								return p;
							}
						},
						new LocalExecutionConfig());
				af.execute();

				// Always returns a non-null input once the stream has executed.
				return preCategoryBuilderOutput;
			}

			// Converts the first category pass's reducer output, read from the given path, into
			// asbf input for the assign-descriptor job under the -categorybuilder temp location.
			// The stream setup matches the other preparation methods.
			private CategoryBuilderMRInput prepareInputDataForAssignMPDescriptorMRJob(Path categoryBuilderInputPath) {
				// Generate data for MR Job
				PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
				
				// Reads records from a job output path rather than from the Lucene repository.
				CategoryBuilderRecordChannel recordChannel = new CategoryBuilderRecordChannel(categoryBuilderInputPath);

				Path projectPath = setting.getExecutionInfo().getContextPath();

				// The temp location differs from the pre-category-builder one, so this input does
				// not overwrite the first pass's input files.
				CategoryBuilderMRInput categoryBuilderOutput = new CategoryBuilderMRInput(
						projectPath.concat(ps.getProjectTempDataLocation(executionId+"-categorybuilder").appendPart("CategoryBuilder.asbf")),
						projectPath.concat(ps.getProjectTempDataLocation(executionId+"-categorybuilder").appendPart("CategoryBuilder.datamodel"))
				);
				Path preCategoryBuilderFullTempLocation = OrchestratorUtils.makeFullTempLocation(setting.getExecutionInfo().getContextPath(), executionId+"-categorybuilder");
				fs.createFolder(preCategoryBuilderFullTempLocation, true);
				fs.createFolder(new Path(preCategoryBuilderFullTempLocation.asString()).appendPart("out"), true);

				final ShellContext fsetting = setting;
				Parameter clasParam = new Parameter("class", new StringParamValue(ServiceRegistrar.get().getService(IODataService.class).createWriter("asbf").getClass().getName()));
				Parameter configParam = new Parameter("config", new StructParamValue());
				Parameter writerParam = new Parameter("writer", new StructParamValue(clasParam, configParam));
				StreamComponent st = new StreamComponent.Builder().setComponentId("datawrite").setModuleId("datawrite").setId("0").setParameters(new Parameters(Parameter.makeStringParam("dataDestination", categoryBuilderOutput.getDataPath().asUri()),
						Parameter.makeStringParam("dataModelDestination", categoryBuilderOutput.getDataModelPath().asUri()), writerParam)).build();

				final RecordChannel appIn = recordChannel;
				StreamExecutor af = StreamExecutor.newExecutor(new ExecutionStream.Builder().setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>() {{
					mapId("0", AFUtils.toTraversableBuilder(appIn));
				}}).setComponents(new Components(st)).setDataConnections(new DataConnections(new Connections().connect("0", "application"))).build(),
						new ExecutionContext() {
							@Override
							public int getContextSeed() {
								return fsetting.getContextSeed();
							}

							@Override
							public String getExecutionId() {
								return fsetting.getExecutionInfo().getExecutionId()+"-categorybuilder";
							}

							@Override
							public String resolvePath(String path) {
								Path contextPath = fsetting.getExecutionInfo().getContextPath();
								return contextPath.concat(new Path(path)).asString();
							}

							@Override
							public ContextProperties getProperties() {
								ContextProperties p = new ContextProperties();
								FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).createWithUser(fsetting.getExecutionInfo().getUser());
								if (fs != null)
									p.put(FileSystemProvider.class.getName(), fs);
								return p;
							}
						},
						new LocalExecutionConfig());
				af.execute();

				return categoryBuilderOutput;
			}

			// Turns each record of the category job output into a SerializedCategory and writes it
			// to the repository. Only the first scanned result is read, and field 0 is not used.
			private void updateLuceneWithCategoryBuilderMRJobResult(String localFinalRepositoryPath, CategoryBuilderOutput categoryBuilderOutput) throws StorageException {
				SerializedCategoryWriter serializedCategoryWriter = new SerializedCategoryWriter(localFinalRepositoryPath);
				serializedCategoryWriter.open();

				// With no job output the writer is still opened and closed, and no categories are
				// written.
				if (categoryBuilderOutput != null) {
					List<DirectorExecutionResults.Result> CategoryBuilderResults = scanOutput(setting.getExecutionInfo().getUser(), categoryBuilderOutput.getDataPath(), categoryBuilderOutput.getDataModelPath(), null);
					Iterator<DirectorExecutionResults.Result> itCategoryBuilderResults = CategoryBuilderResults.iterator();
					if (itCategoryBuilderResults.hasNext()) {
						DirectorExecutionResults.Result categoryBuilderResultResult = itCategoryBuilderResults.next();
						if (log.isEnabledFor(Level.DEBUG)){
							log.debug("updateLuceneWithCategoryBuilderMRJobResult result"+ itCategoryBuilderResults.toString());
						}
						RecordChannel rc_grp = categoryBuilderResultResult.asRecordChannel();
						RecordIterator rec = rc_grp.getRecordIterator();
						if (log.isEnabledFor(Level.INFO)){
							log.info("Add Categories into lucene repository...");
						}

						while (rec.hasNext()) {
							Record r = (Record) rec.next();

							// Add Categories into storage
							String term = ((StringVal)r.getField(1)).getVal();
							// Field 3 is narrowed from the IntVal value to int before it is stored
							// as the descriptor count.
							String termType = ((StringVal)r.getField(2)).getVal();
							int nbDescriptorsR = (int)((IntVal)r.getField(3)).getVal();
							String serializedCategory = ((StringVal)r.getField(4)).getVal();
							SerializedCategory serializedCat = new SerializedCategory(term, termType, nbDescriptorsR, serializedCategory);
							serializedCategoryWriter.write(serializedCat);
						}
					}
				}
				serializedCategoryWriter.close();

			}

			// Stores each multi-parent descriptor's chosen top term as a HAS_PREF_TOP link in the
			// term2top directory, reading only the first scanned result of the assign job.
			private void updateLuceneWithAssignMPDescriptorJobBuilderResult(String localFinalRepositoryPath, CategoryBuilderOutput categoryBuilderOutput) throws StorageException {
				// A separate directory keeps these links apart from the ordinary link store.
				LinkWriter term2topWriter = new LinkWriterLucene(localFinalRepositoryPath, "term2top");
			    term2topWriter.open();
				if (categoryBuilderOutput != null) {
					List<DirectorExecutionResults.Result> CategoryBuilderResults = scanOutput(setting.getExecutionInfo().getUser(), categoryBuilderOutput.getDataPath(),
																	 categoryBuilderOutput.getDataModelPath(), null);
					Iterator<DirectorExecutionResults.Result> itCategoryBuilderResults = CategoryBuilderResults.iterator();
					if (itCategoryBuilderResults.hasNext()) {
						DirectorExecutionResults.Result categoryBuilderResultResult = itCategoryBuilderResults.next();
						if (log.isEnabledFor(Level.DEBUG)){
							log.debug("updateLuceneWithAssignMPDescriptorJobBuilderResult result"+
									  itCategoryBuilderResults.toString());
						}
						RecordChannel rc_grp = categoryBuilderResultResult.asRecordChannel();
						RecordIterator rec = rc_grp.getRecordIterator();
						if (log.isEnabledFor(Level.INFO)){
							log.info("Add TopTerms into lucene repository...");
						}

						while (rec.hasNext()) {
							Record r = (Record) rec.next();

							// Add Top terms as links into storage
							String mpDescriptor = ((StringVal)r.getField(0)).getVal();
							String topTerm = ((StringVal)r.getField(1)).getVal();
							String topTermType = ((StringVal)r.getField(2)).getVal();
						    int nbDescrR = (int)((IntVal)r.getField(3)).getVal();
							// Uses the seven-argument write form also used for co-occurrence
							// links: nbDescrR and a fixed -1 fill the two integer slots, and the
							// top term's type is passed both after the descriptor and after the
							// top term.
							term2topWriter.write(mpDescriptor, topTermType, LinkType.HAS_PREF_TOP, nbDescrR, -1,
										  topTerm, topTermType);

						}
					}
				}
				term2topWriter.close();
			}


		};

	}

	@Override
	public FunctionDef[] getAslFunctions() {
		// Returns null rather than an empty array, so callers must handle a null result.
		return null;
	}
}
