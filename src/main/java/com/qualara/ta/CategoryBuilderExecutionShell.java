/*
 * Builds term links and categories in a local Lucene repository, as the runner of a director
 * execution shell. `invoke` reads the execution parameters and may first delete old link indexes.
 * It then prepares ASBF inputs by streaming record channels through a local "datawrite" component,
 * runs MapReduce job builders on them, and scans each job's output into Lucene link or category
 * writers. The linguistic category path can run a second job that assigns multi-parent descriptors
 * to top terms and then rebuilds the categories. Each job builder reports its Cancelable through a
 * callback into `toCancel`, so `cancel()` reaches the job started most recently.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.AStar;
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
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.BuildCategoriesResult;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryStoreTools;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.lucene.TermComponentWriterLucene;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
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
import com.qualara.analyticframework.api.stream.StreamComponent.Builder;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.TASummary;
import com.qualara.ta.common.TaCommonUtils;
import com.qualara.ta.job.grouping.TAGroupingMapper;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import static com.qualara.analyticframework.commons.AFUtils.toTraversableBuilder;
import static com.qualara.ta.common.TADualClassifierInputDataModel.getDualDataModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;

/**
 * Module entry point defining specs and impls.
 */
public class CategoryBuilderExecutionShell implements ExecutionShell {

	/**
	 * Every INFO and DEBUG message below is guarded by `isEnabled`, so the message strings are
	 * only built when that level is on.
	 */
	private final static Logger log = LogManager.getLogger(CategoryBuilderExecutionShell.class);

	/**
	 * Every instance returns the same static `SPECS` object.
	 */
	@Override
	public ShellSpecs getSpecs() {
		return SPECS;
	}

	/**
	 * Each call builds a new anonymous runner around the registered FileSystemProvider.
	 * `execution`, `setting`, `fs` and `executionId` are not declared in this class, so they come
	 * from DirectorShellBase. The private methods below all read those inherited fields.
	 */
	@Override
	public ShellRunner getRunner() {
		return new DirectorShellBase(ServiceRegistrar.get().getService(FileSystemProvider.class)) {
			// Replaced by the callback given to each job builder, so it always holds the
			// Cancelable of the job registered last. It is volatile so that a value set during
			// invoke is visible to a cancel() call made from another thread.
			volatile Cancelable toCancel;
			@Override
			public void init(ShellContext setting) {
				// The cast throws ClassCastException if the execution code is not a DirectorCode,
				// and the value is stored before the base class init runs.
				ExecutionCode ec = setting.getExecution();
				execution = (DirectorCode) ec;
				super.init(setting);
			}

		
            
			@Override
			public void cancel() {				
				// Does nothing until the first job builder has registered its Cancelable. Lucene
				// writes and local stream runs done directly in invoke are not reached through
				// this field.
				if (toCancel != null) {
					toCancel.cancel();
				}
			}

			// Runs the link phase when any link flag is set, then the category phase when
			// buildCategories is set; both, either or neither may run. Every checked library
			// exception is rethrown wrapped in a RuntimeException. The result is an empty
			// DirectorOutput, because all results are written into the repository at
			// LocalFinalRepositoryPath.
			@Override
			protected DirectorOutput invoke(ExecutionTracker tracker) {
				try {
					
					// Reused as a stopwatch: each phase resets it and then reports
					// TimeUtil.getElapsedTime(date) in its summary line.
					Date date = new Date();
					// Each phase appends one timing line and logs the last entry; at the end of
					// the link branch the collected list is passed to TASummary.addSummary.
					List<String> summary = new ArrayList<String>();

					// The parameter must exist and hold a StringParamValue, otherwise this throws.
					// The value is used as a local file system path, both by java.io.File and by
					// the Lucene writers.
					String localFinalRepositoryPath = ((StringParamValue) execution.getParameters().getParameter("LocalFinalRepositoryPath").getValue()).getValue();
					PathService ps = ServiceRegistrar.get().getService(PathService.class);
					// Every temp data location below is resolved relative to this context path.
					Path projectPath = setting.getExecutionInfo().getContextPath();

					// Points at the fixed "0-componentLink" temp location rather than at one
					// derived from executionId. It is assigned before either phase so that
					// createTermComponentIndex can read the component links when inclusion links
					// are requested.
					componentLinkOutput = new ComponentLinkOutput(projectPath.concat(ps.getProjectTempDataLocation("0-componentLink").appendPart("ComponentLink.asbf")),
							projectPath.concat(ps.getProjectTempDataLocation("0-componentLink").appendPart("ComponentLink.datamodel")));
					
					// True when the TextLinks flag or any of the cooccurrence, generalize,
					// inclusion or semantic flags is set.
					if (isBuildLinks()) {
						// --------------------------------------------------------------------------------
						// Before starting the building of links, we need to reset the link repository
						// --------------------------------------------------------------------------------
						File localRepository = new File(localFinalRepositoryPath);
						// On a first run there is no repository directory, so there are no indexes
						// to delete.
						if (localRepository.exists()) {
							deletePreviousTermLinkIndexes(localFinalRepositoryPath);
						}
						// --------------------------------------------------------------------------------
						// Build the links in Lucene:
						// 1) links will be built and computed in the Map Reduce job "TermLinksJobBuilder"
						// 2) create inputs for the MR job 
						// 3) start the job
						// 4) write the results into Lucene
						// 5) generate links for Semantic if requested
						// --------------------------------------------------------------------------------
						// 1) Build the 3 first types of integrated links (Cooc, Inclusion, Generalize)
						//
						// Prepare the Input data model for the term links MR job: 
						if (log.isEnabled(Level.INFO)) {
							// Input preparation writes its records before the MR job is started.
							log.info("Preparing input data for Links MR job ...");
						}
						date = new Date();
						// Null when neither inclusion/generalize records nor co-occurrence chunks
						// were requested, and in that case no job is started.
						ConceptAndNbDocsListPerDocOutput conceptAndNbDocsListPerDocOutput = prepareInputDataForTermLinksMRJob(localFinalRepositoryPath);
						summary.add("Data preparation for Links MR Job completed in " + TimeUtil.getElapsedTime(date));
						if (log.isEnabled(Level.INFO)) {
							log.info(summary.get(summary.size()-1));
						}
						TermLinksOutput termLinkOutput = null;
						// When input is null, termLinkOutput stays null and the Lucene update
						// below only opens and closes the link writer.
						if (conceptAndNbDocsListPerDocOutput != null) {	
							// Start the term links MR job: 
							date = new Date();
							if (log.isEnabled(Level.INFO)) {
								log.info("Starting Term Links MR Job...");
							}
							// The callback stores the job's Cancelable in toCancel; the
							// componentLinkOutput set at the start of invoke is passed to this
							// job.
							TermLinksJobBuilder cooc = new TermLinksJobBuilder(conceptAndNbDocsListPerDocOutput,componentLinkOutput, this , new Function1Unit<Cancelable>() {
								@Override
								public void apply(Cancelable t) {
									toCancel = t;
								}
							});
							// The returned output names the data and datamodel paths that
							// updateLuceneWithTermLinkMRJobResult scans.
							termLinkOutput = cooc.build(setting, fs, setting.getAslRuntime(),tracker);
							summary.add("Links MR Job in " + TimeUtil.getElapsedTime(date));
							if (log.isEnabled(Level.INFO)) {
								log.info(summary.get(summary.size()-1));
							}
						}
						// Update Lucene with the results
						date = new Date();
						// Called even when the job did not run, and then passed null.
						updateLuceneWithTermLinkMRJobResult(localFinalRepositoryPath, termLinkOutput);
						summary.add("Add Links (Cooc, Inclusion, Generalize)...completed in " +  TimeUtil.getElapsedTime(date));
						if (log.isEnabled(Level.INFO)) {
							log.info(summary.get(summary.size()-1));
						}
						// --------------------------------------------------------------------------------
						// 2) Semantic links: 
						// --------------------------------------------------------------------------------
						String language = Language.en.toString();
						// The language defaults to "en" when template_language is absent or has no
						// value. Language.valueOf throws IllegalArgumentException for a value that
						// is not one of the enum constant names.
						if ((execution.getParameters().getParameter("template_language") != null) && execution.getParameters().getParameter("template_language").hasValue()) {
							language = ((StringParamValue) execution.getParameters().getParameter("template_language").getValue()).getValue();		
						}
						// we build semantic link only for English resources !!
						if (Language.valueOf(language) == Language.en) {
							// Semantic links need both an English language and buildLinksSemantic
							// set to true; an absent parameter counts as false.
							if (((execution.getParameters().getParameter("buildLinksSemantic") != null)) && (Boolean) execution.getParameters().getValueOf("buildLinksSemantic", BoolParamValue.class).getValue() ) {
								date = new Date();
								if (log.isEnabled(Level.INFO)) {
									log.info("Build Semantic Links ...");
								}
								// Appends to the "link" store through SemanticsGraphBuilder rather
								// than through an MR job.
								updateLuceneWithSemLinks(Language.valueOf(language), localFinalRepositoryPath);
								summary.add("Build Semantic Links completed in " + TimeUtil.getElapsedTime(date));
								if (log.isEnabled(Level.INFO)) {
									log.info(summary.get(summary.size()-1));
								}
							}
						}
						// --------------------------------------------------------------------------------
						// 4) Automatic TL links:
						// --------------------------------------------------------------------------------
						//
						// Prepare the Input data model for the TL links MR job: 
						if (log.isEnabled(Level.INFO)) {
							log.info("Preparing input data for TextLink Links MR job ...");
						}
						date = new Date();
						// Returns null when buildLinksTextLinks is not true. A run that only asks
						// for term links therefore skips the TL job but still opens the
						// "tl_tl_link" writer below.
						TLLinksMRInput preTextLinksLinksOutput = prepareInputDataForTLLinksMRJob(localFinalRepositoryPath);
						summary.add("Data preparation for TextLinks Links MR Job completed in " + TimeUtil.getElapsedTime(date));
						if (log.isEnabled(Level.INFO)) {
							log.info(summary.get(summary.size()-1));
						}
						TLLinksOutput tlLinkOutput = null;
						if (preTextLinksLinksOutput != null) {	
							// Start the TL links MR job: 
							date = new Date();
							if (log.isEnabled(Level.INFO)) {
								log.info("Starting TL Links MR Job...");
							}
							// Unlike the term links job, this builder is not given the component
							// link output.
							TLLinksJobBuilder tllink = new TLLinksJobBuilder(preTextLinksLinksOutput, this, new Function1Unit<Cancelable>() {
								@Override
								public void apply(Cancelable t) {
									toCancel = t;
								}
							});
							tlLinkOutput = tllink.build(setting, fs, setting.getAslRuntime(),tracker);
							summary.add("TextLink Links MR Job in " + TimeUtil.getElapsedTime(date));
							if (log.isEnabled(Level.INFO)) {
								log.info(summary.get(summary.size()-1));
							}
						}
						// Update Lucene with the results
						date = new Date();
						// Reads the TL job's records into the "tl_tl_link" store; with null output
						// it opens and closes that store without writing.
						updateLuceneWithTLLinkMRJobResult(localFinalRepositoryPath, tlLinkOutput);
						summary.add("Add TextLink Links completed in " +  TimeUtil.getElapsedTime(date));
						if (log.isEnabled(Level.INFO)) {
							log.info(summary.get(summary.size()-1));
						}
						// print all the timers
						TASummary.addSummary(summary, localFinalRepositoryPath);
					}
					// --------------------------------------------------------------------------------
					// Build Categories Map/Reduce version : "CategoryBuilderMR"
					// --------------------------------------------------------------------------------
					if (isBuildCategories()) {
						// Makes sure the category store exists and has a root category before
						// either category path runs. The returned root is not used here.
						createOrAppendToCategoryStore(localFinalRepositoryPath);
							
						// Get the CategoryParams
						Properties props = TaCommonUtils.convertParametersToProperties(execution.getParameters());
						// Built from every execution parameter converted to Properties; its flags
						// choose the frequency path or the linguistic MR path below.
						CategoryParams categoryParams = new CategoryParams(props);
						// if (1) create categories for concept model
						//    or (2) create categories by frequency 
						// otherwise: build categories with Linguistic techniques.
						if (categoryParams.createCategoriesByFrequency() || categoryParams.createCategoriesForConceptModel()) {
							if (log.isEnabled(Level.INFO)) {
								log.info("Starting Category Builder with frequency techniques...");
							}
							// The frequency path builds the categories directly in the repository
							// through the API. It runs no MR job and does not write serialized
							// categories afterwards.
							CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
							// The result is only logged.
							BuildCategoriesResult buildCategoriesResult = api.buildCategories(localFinalRepositoryPath, categoryParams);
							if (log.isEnabled(Level.INFO)) {
								log.info(buildCategoriesResult.toString());
							}
						} 
						else {
							if (log.isEnabled(Level.INFO)) {
								log.info("Starting Category Builder with Linguistic techniques...");
							}
							// bBuildFinalCats: when set to true, the MR job will divide the terms into groups using the top terms
							//                  to construct the categories
							boolean bBuildFinalCats = false;
							// Launch the Category Builder MR
							CategoryBuilderOutput categoryBuilderOutput = launchCategortyBuilderMR(tracker, categoryParams, bBuildFinalCats, summary, localFinalRepositoryPath);
							// check if start a second MR job
							if (!categoryParams.isAllowSharedDescriptors() && (categoryBuilderOutput != null)) {
								// Multi-Parenting
								date = new Date();
								// This branch runs only when shared descriptors are not allowed
								// and the first run produced output.
								if (log.isEnabled(Level.INFO)) {
									log.info("Starting Category Builder MR Job...");
								}
								// Assign multi-parent descriptors to their top terms, so we can build the categories
								Path categoryBuilderMRresultPath = categoryBuilderOutput.getDataPath().concat(new Path("ComputeCategoriesReducerRecords"));
								// Reads the first job's "ComputeCategoriesReducerRecords" output,
								// not the repository, to build the assignment job's input.
								CategoryBuilderMRInput input = prepareInputDataForAssignMPDescriptorMRJob(categoryBuilderMRresultPath);
								// This job's Cancelable also replaces toCancel, so cancel() now
								// targets the assignment job.
								AssignMPDescriptorJobBuilder catBuilder = new AssignMPDescriptorJobBuilder(input, this, new Function1Unit<Cancelable>() {
									@Override
									public void apply(Cancelable t) {
										toCancel = t;
									}
								});
								// Overwrites categoryBuilderOutput with the assignment result,
								// which holds one descriptor/top-term record per row.
								categoryBuilderOutput = catBuilder.build(setting, fs, setting.getAslRuntime(),tracker);							
								summary.add("Assign MultiParent descriptors to their top term MR Job completed in " + TimeUtil.getElapsedTime(date));
								if (log.isEnabled(Level.INFO)) {
									log.info(summary.get(summary.size()-1));
								}
								// Update Lucene with the results
								date = new Date();
								// Stores each multi-parent descriptor with its top term as
								// HAS_PREF_TOP links in "term2top"; this is done before the
								// category builder runs a second time.
								updateLuceneWithAssignMPDescriptorJobBuilderResult(localFinalRepositoryPath, categoryBuilderOutput);
								summary.add("Add AssignMultiParentDescriptors MR result into Lucene completed in " +  TimeUtil.getElapsedTime(date));
								if (log.isEnabled(Level.INFO)) {
									log.info(summary.get(summary.size()-1));
								}
								// we rebuild the categories using the top terms!
								bBuildFinalCats = true;
								// The second run has bBuildFinalCats set to true and its output
								// replaces the assignment output, so only the rebuilt categories
								// reach the update below.
								categoryBuilderOutput = launchCategortyBuilderMR(tracker, categoryParams, bBuildFinalCats, summary, localFinalRepositoryPath); 
							}
							// Update Lucene with the results
							date = new Date();
							// Writes only the records that carry a non-empty serialized category;
							// with null output the writer is opened and closed without writing.
							updateLuceneWithCategoryBuilderMRJobResult(localFinalRepositoryPath, categoryBuilderOutput);
							//create a flat list (serialized categories) from the category tree, write these into the CategoryStore
							writeSerializedCategoriesToCategoryStore(localFinalRepositoryPath, categoryParams);
							summary.add("Add Categories into Lucene completed in " +  TimeUtil.getElapsedTime(date));
							if (log.isEnabled(Level.INFO)) {
								log.info(summary.get(summary.size()-1));
							}
						}
 					}

				} catch (StorageException e) {
					// Each checked exception is wrapped unchanged in a RuntimeException, so a
					// failure in any phase ends the run and the phases after it do not run.
					throw new RuntimeException(e);
				} catch (CategoryBuilderException e) {
					throw new RuntimeException(e);
				} catch (LinkBuilderException e) {
					throw new RuntimeException(e);
				} catch (CategoryAPIException e) {
					throw new RuntimeException(e);
				} catch (GrouperException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// The output carries no data.
				return new DirectorOutput();	
			}


			/**
			 * Deletes the previous links indexes (if any) 
			 * @param localFinalRepositoryPath
			 * @throws StorageException
			 * @throws IOException
			 */
			private void deletePreviousTermLinkIndexes(String localFinalRepositoryPath) throws StorageException, IOException {
				// Clears three stores in turn: the default link store, "sorted_cooc_link" and
				// "tl_tl_link".
				if (log.isEnabled(Level.INFO)) {
					log.info("Clean previous term link repository...");
				}
				// Delete Cooc, Inclusion and Generalize links:
				LinkWriterLucene linkWriterLucene = new LinkWriterLucene(localFinalRepositoryPath);
				// Each writer is deleted and then closed before the next one is opened on the same
				// repository.
				linkWriterLucene.delete();
				linkWriterLucene.close();
				
				// Delete Links: Cooc
				linkWriterLucene = new LinkWriterLucene(localFinalRepositoryPath, "sorted_" + "cooc" + "_link");
				linkWriterLucene.delete();
				linkWriterLucene.close();
				
				// delete TextLinks Links:
				linkWriterLucene = new LinkWriterLucene(localFinalRepositoryPath, "tl_tl_link");
				linkWriterLucene.delete();
				linkWriterLucene.close();
				if (log.isEnabled(Level.INFO)) {
					log.info("Clean previous term link repository completed");
				}
				
			}
			
			/**
			 * Write all categories from the mapped category repository into a serialized category store - one large string that has 
			 * "indent" representing parent/child relationship
			 * 
			 * @throws CategoryAPIException
			 * @throws StorageException
			 */
			private void writeSerializedCategoriesToCategoryStore(String localFinalRepositoryPath, CategoryParams params) throws CategoryAPIException, StorageException {
				// Opens the category store with CREATE_OR_APPEND, so existing categories are kept
				// and read back.
				CategoryStoreTools catStoreTool = new CategoryStoreTools();
				catStoreTool.createReaderWriter(localFinalRepositoryPath, OpenMode.CREATE_OR_APPEND, true);	
				GetCategoriesConfig config = new GetCategoriesConfig();
				// A default GetCategoriesConfig is used to fetch the root, and the whole tree
				// under it is flattened into the serialized category store.
				CategoryInfo rootCat = catStoreTool.getRootCategory(config);
				catStoreTool.writeSerializedCategoriesToCategoryStore(localFinalRepositoryPath, params, rootCat);
				// Closes the store once the flattened categories have been written.
				catStoreTool.close();
			}
			
			// Opens the store with CREATE_OR_APPEND so existing content is kept, and the finally
			// block closes the writer once the root has been created.
			private CategoryInfo createOrAppendToCategoryStore(String localFinalRepositoryPath) throws StorageException {
				CategoryInfo cat;
				CategoryWriterLucene writer=null;

	
				try {
					writer = new CategoryWriterLucene(localFinalRepositoryPath);
					writer.open(OpenMode.CREATE_OR_APPEND);
					
					// Create the root category
					cat = writer.createRootCategory();
				}
				
				finally {
					writer.close();
				}
				
				return cat;
			}
			/**
			 * 1) builds inputs for the "CategoryBuilderMR" Map Reduce job
			 * 2) launch the job
			 * @param categoryParams
			 * @param bBuildFinalCats
			 * @return
			 */
			private CategoryBuilderOutput launchCategortyBuilderMR(ExecutionTracker tracker, CategoryParams categoryParams, boolean bBuildFinalCats, List<String> summary, String localFinalRepositoryPath) {
				// Build Categories: 
				// -------------------------------------------------------------
				// 1) create inputs for the MR job "CategoryBuilderMR"
				// 2) start the job
				// -------------------------------------------------------------
				// Prepare Input data for the "CategoryBuilderMR" job: 	
				if (log.isEnabled(Level.INFO)) {
					log.info("Preparing input data for Category Builder MR job ...");
				}
				// Reset here because this method is called once or twice per run, each time with
				// its own timers.
				Date date = new Date();
				// On every path shown this method returns a new object, so the null check below
				// never skips the job.
				CategoryBuilderMRInput categoryBuilderInput = prepareInputDataForCategoryBuilderMRJob(localFinalRepositoryPath, categoryParams);
				summary.add("Data preparation for Category Builder MR Job completed in " + TimeUtil.getElapsedTime(date));
				if (log.isEnabled(Level.INFO)) {
					log.info(summary.get(summary.size()-1));
				}	
				CategoryBuilderOutput categoryBuilderOutput = null;
				if (categoryBuilderInput != null) {	
					// Start the "CategoryBuilderMR" MR job: 
					date = new Date();
					if (log.isEnabled(Level.INFO)) {
						log.info("Starting Category Builder MR Job...");
					}
					// Each launch replaces toCancel with the new job's Cancelable.
					CategoryBuilderJobBuilder catBuilder = new CategoryBuilderJobBuilder(categoryBuilderInput, this, new Function1Unit<Cancelable>() {
						@Override
						public void apply(Cancelable t) {
							toCancel = t;
						}
					});
					// The two calls to this method each run a separate job and return its own
					// output.
					categoryBuilderOutput = catBuilder.build(setting, fs, setting.getAslRuntime(),tracker);							
					summary.add("Category Builder MR Job completed in " + TimeUtil.getElapsedTime(date));
					if (log.isEnabled(Level.INFO)) {
						log.info(summary.get(summary.size()-1));
					}
				}
				// Null only when the input preparation returned null.
				return categoryBuilderOutput;
			}
			/**
			 * Run the Semantic Link builder and store the results into Lucene
			 *
			 * @param language
			 * @param repositoryPath
			 * @throws StorageException
			 * @throws CategoryBuilderException
			 * @throws LinkBuilderException
			 */
			private void updateLuceneWithSemLinks(Language language, String repositoryPath) 
					throws StorageException, CategoryBuilderException, LinkBuilderException {
				
				// The context is built for the repository and the language given.
				LinkBuildContext context = new LinkBuildContext(repositoryPath, language);
				// Only checked when assertions are enabled; a context with allowed type names set
				// would pass unnoticed otherwise.
				assert context.getParams().getAllowedTypeNames().isEmpty();
				String semanticLinkDir = "link";
				boolean appendToLinkStore = true;
				// The semantic links go to the "link" store, which differs from the stores cleared
				// in deletePreviousTermLinkIndexes.
				context.setTermLinkWriter(new LinkWriterLucene(repositoryPath, semanticLinkDir));
				// appendToLinkStore is true, so existing links in that store are kept.
				SemanticsGraphBuilder sn = new SemanticsGraphBuilder(context, appendToLinkStore);
				// Always loads English resources; invoke only calls this method when the language
				// is English.
				sn.loadAndRun(Language.en);
			}

			private void updateLuceneWithTermLinkMRJobResult(String localFinalRepositoryPath, TermLinksOutput coocOutput) throws StorageException {
				// Opens the default link store, where cooccurrence, inclusion and generalize links
				// are all written.
				LinkWriterLucene linkWriterLucene = new LinkWriterLucene(localFinalRepositoryPath);
				linkWriterLucene.open(true);
				if (coocOutput != null) {
					
					// Only the first Result in the list is read and closed.
					List<Result> coocResults = scanOutput(setting.getExecutionInfo().getUser(), coocOutput.getDataPath(),coocOutput.getDataModelPath(), null);
					Iterator<Result> itCoocResult = coocResults.iterator();
					if (itCoocResult.hasNext()) {
						Result coocResult = itCoocResult.next();					
						if (log.isEnabled(Level.DEBUG)) {
							log.debug("postAnalyze result"+ coocResult.toString());
						}
						
						// Records are pulled one at a time from the result's record channel.
						RecordChannel rc_grp = coocResult.asRecordChannel();	
						RecordIterator rec = rc_grp.getRecordIterator();
						if (log.isEnabled(Level.INFO)) {
							log.info("Add Links (Cooc, Inclusion, Generalize) into lucene repository...");
						}
						// The generalize records are collected here and sorted before being written,
						// so that the writes on disk are less "random":
						List<String> generalizeInputs = new ArrayList<String>();
						while(rec.hasNext()) {
							Record r = rec.next();						
							String kind = ((StringVal)r.getField(0)).getVal();
							// Field 0 holds the record kind. Coocurrence rows write HAS_COOC from
							// string fields 1, 2, 5 and 6 and int fields 3 and 4, which are
							// narrowed to int. Kinds other than the three handled here are
							// ignored.
							if (kind.equals("Coocurrence")) {
								linkWriterLucene.write(((StringVal)r.getField(1)).getVal(), 
										((StringVal)r.getField(2)).getVal(), 
										LinkType.HAS_COOC, 
										(int)((IntVal)r.getField(3)).getVal(),  
										(int)((IntVal)r.getField(4)).getVal(),  
										((StringVal)r.getField(5)).getVal(), 
										((StringVal)r.getField(6)).getVal());
							}
							else {
								if (kind.equals("Inclusion")) {
									String srcType = ((StringVal)r.getField(2)).getVal();
									// Inclusion rows whose field 2 equals "NotExtracted", ignoring
									// case, are dropped; all other rows become HAS_SPE links.
									if (!srcType.equalsIgnoreCase("NotExtracted")) {
										linkWriterLucene.write(((StringVal)r.getField(1)).getVal(), 
												((StringVal)r.getField(2)).getVal(), 
												LinkType.HAS_SPE, 
												((StringVal)r.getField(5)).getVal(), 
												((StringVal)r.getField(6)).getVal());
									}
								}
								else {
									if (kind.equals("Generalize")) {
										String generalTermForm =  ((StringVal)r.getField(1)).getVal();
										String generalTermWStar =  ((StringVal)r.getField(2)).getVal();
										String generalTermMatches =  ((StringVal)r.getField(5)).getVal();
										String generalTermType =  ((StringVal)r.getField(6)).getVal();
										String generalTermAStar =  ((StringVal)r.getField(7)).getVal();
										// Fields are joined with tabs in the order term, WStar,
										// matches, type, AStar. createLinkGeneralize splits on
										// that same order, so a value containing a tab would shift
										// the fields after it.
										generalizeInputs.add(new String(generalTermForm+"\t"+generalTermWStar+"\t"+generalTermMatches+"\t"+generalTermType+"\t"+generalTermAStar));
									}
								}
							}
						}
						try {
							// The result is closed before the generalize links are written, which
							// works because those rows are already held in memory.
							coocResult.close();
						} catch (IOException e) {
							throw new StorageException(e);
						}
						// processes generalize links:
						createLinkGeneralize(generalizeInputs, linkWriterLucene);
					}							
				}			
				// Closes the writer on every path, including when there was no job output.
				linkWriterLucene.close();
			}


			private ConceptAndNbDocsListPerDocOutput prepareInputDataForTermLinksMRJob(String localFinalRepositoryPath) throws StorageException, GrouperException {
				PathService ps = ServiceRegistrar.get().getService(PathService.class);
				Path projectPath = setting.getExecutionInfo().getContextPath();
				// The data file name is the base of the numbered part files that produceAsbf
				// writes; every part shares one datamodel file.
				ConceptAndNbDocsListPerDocOutput conceptAndNbDocsListPerDocOutput = new ConceptAndNbDocsListPerDocOutput(
						projectPath.concat(ps.getProjectTempDataLocation(executionId + "-precooc").appendPart("ConceptsAndNbDocsListPerDoc.asbf")),
						projectPath.concat(ps.getProjectTempDataLocation(executionId + "-precooc").appendPart("ConceptsAndNbDocsListPerDoc.datamodel"))
						);	

				// Creates the folder for this execution's "-precooc" temp data.
				Path precoocFullTempLocation = OrchestratorUtils.makeFullTempLocation(setting.getExecutionInfo().getContextPath(), executionId + "-precooc");
				fs.createFolder(precoocFullTempLocation, true);
				
				//MR job might assumes the "out" folder exists
				fs.createFolder(new Path(precoocFullTempLocation.asString()).appendPart("out"), true);

				// Prepare the records for Inclusion and Generalization:
				MultiRecordChannel multiRecordChannel = createRecordIteratorForInclusionAndGeneralisation(localFinalRepositoryPath);
				// Write the records for Inclusion and Generalization as part 0
				if (multiRecordChannel.hasRecordChannel()) {
					// Part 0 holds the inclusion and generalize records and is only written when
					// at least one of those channels exists.
					produceAsbf(conceptAndNbDocsListPerDocOutput, 0, multiRecordChannel);
				}
				// Prepare the records for Co-occurence
				int nbCoocChunks = 4;
				// Returns null when buildLinksCooccurence is not true.
				ConceptsAndNbDocsListPerDocRecordChannel coocChannel = createRecordIteratorForCoocurrence(localFinalRepositoryPath, nbCoocChunks);
				if (coocChannel != null) {
					for (int i = 0 ; i < nbCoocChunks; i++) {
						// Each shift moves the channel to its next chunk before that chunk is
						// written. With nbCoocChunks = 4, chunks go to parts 1, 2, 3 and 4, since
						// part 0 is kept for inclusion and generalize.
						coocChannel.shiftChunk();
						produceAsbf(conceptAndNbDocsListPerDocOutput, 1+i, coocChannel); // chunk records
					}
				}
				// nothing to process
				if (!multiRecordChannel.hasRecordChannel() && ( coocChannel == null)) {
					// A null return tells invoke to skip the MR job; any folders already created
					// are left in place.
					return null;
				}
				return conceptAndNbDocsListPerDocOutput;
			}

			/**
			 * reads concept datamodel for inclusion and generalisation.
			 * @return
			 */
			private MultiRecordChannel createRecordIteratorForInclusionAndGeneralisation(String localFinalRepositoryPath) throws StorageException, GrouperException {
				// Always returns a channel, possibly with no inner channels; callers test
				// hasRecordChannel() rather than null.
				MultiRecordChannel multiRecordChannel = new MultiRecordChannel();
				// The dual data model is set on the channel before any inner channel is added.
				multiRecordChannel.setDataModel(getDualDataModel());
				if (((execution.getParameters().getParameter("buildLinksInclusion") != null)) && (Boolean) execution.getParameters().getValueOf("buildLinksInclusion", BoolParamValue.class).getValue() ) {
					String language = Language.en.toString();
					if ((execution.getParameters().getParameter("template_language") != null) && execution.getParameters().getParameter("template_language").hasValue()) {
						language = ((StringParamValue) execution.getParameters().getParameter("template_language").getValue()).getValue();		
					}
					// The term component index is written into the repository before the inclusion
					// channel is constructed on the same path.
					createTermComponentIndex(Language.valueOf(language), localFinalRepositoryPath, componentLinkOutput);
					RecordChannel rcConceptsAndNormalizedComponents = new ConceptsAndNormalizedComponentsRecordChannel(localFinalRepositoryPath);
					multiRecordChannel.addRecordChannel(rcConceptsAndNormalizedComponents);
				}			
				if (((execution.getParameters().getParameter("buildLinksGeneralize") != null)) && (Boolean) execution.getParameters().getValueOf("buildLinksGeneralize", BoolParamValue.class).getValue() ) {
					// Added when buildLinksGeneralize is true; an absent parameter counts as
					// false.
					RecordChannel rcConceptsAndTypes = new ConceptsAndTypesRecordChannel(localFinalRepositoryPath);
					multiRecordChannel.addRecordChannel(rcConceptsAndTypes);
				}
				return multiRecordChannel;			
			}

			/**
			 * create iterator that will iterate over the cooccurence datamodel.
			 * @return concept iterator, or null when co-occurrence links are not requested.
			 */
			private ConceptsAndNbDocsListPerDocRecordChannel createRecordIteratorForCoocurrence(String localFinalRepositoryPath, int nbCoocChunks) {
				// Stays null unless buildLinksCooccurence is present and true.
				ConceptsAndNbDocsListPerDocRecordChannel rcConceptsAndNbDocsListPerDoc = null;
				if (((execution.getParameters().getParameter("buildLinksCooccurence") != null)) && (Boolean) execution.getParameters().getValueOf("buildLinksCooccurence", BoolParamValue.class).getValue()) {
					// The channel is built with the chunk count that
					// prepareInputDataForTermLinksMRJob loops over.
					rcConceptsAndNbDocsListPerDoc = new ConceptsAndNbDocsListPerDocRecordChannel(localFinalRepositoryPath, nbCoocChunks);
				}
				return rcConceptsAndNbDocsListPerDoc;
			}

			/**
			 * store record channel content to file as an ASBF.
			 * @param ipart index used to append 'partX' to output asbf file name
			 * @param recordChannel the record channel to parse
			 */
			private void produceAsbf(final ConceptAndNbDocsListPerDocOutput conceptAndNbDocsListPerDocOutput, final int ipart, final RecordChannel recordChannel) {
				// Copied to a local variable so the anonymous ExecutionContext below can read it.
				ShellContext fsetting = setting;
				// Only the class name of a freshly created "asbf" writer is passed, as the
				// writer's "class" parameter, with an empty config.
				Parameter clasParam = new Parameter("class", 
						new StringParamValue(ServiceRegistrar.get()
								.getService(IODataService.class).createWriter("asbf").getClass().getName()));
				Parameter configParam = new Parameter("config", 
						new StructParamValue());
				Parameter writerParam = new Parameter("writer", 
						new StructParamValue(clasParam, configParam));

				// A single "datawrite" component with id "0"; its destination is the numbered part
				// file, and the datamodel goes to the shared datamodel path.
				StreamComponent st = new Builder()
				.setComponentId("datawrite")
				.setModuleId("datawrite")
				.setId("0")
				.setParameters(new Parameters(
						Parameter.makeStringParam("dataDestination",
								conceptAndNbDocsListPerDocOutput.getDataPathPart(ipart).asUri()),
								Parameter.makeStringParam("dataModelDestination",
										conceptAndNbDocsListPerDocOutput.getDataModelPath().asUri()),
										writerParam)).build();
				// Wires the record channel as application input "0" into the component and runs
				// the stream with a LocalExecutionConfig.
				StreamExecutor af=StreamExecutor.newExecutor(
						new ExecutionStream.Builder()
						.setApplicationInputData(
								new IdMapping<TraversableBuilder<RecordChannel>>()
								{{
									mapId("0", toTraversableBuilder(recordChannel));
								}})
								.setComponents(new Components(st))
								.setDataConnections(new DataConnections(new Connections()
								.connect("0", "application")))
								.build(), 
								new ExecutionContext() {
									@Override
									public int getContextSeed() {
										return fsetting.getContextSeed();
									}
									@Override
									public String getExecutionId() {
										// The "-precooc" suffix matches the temp location used for
										// this input.
										return fsetting.getExecutionInfo().getExecutionId() + "-precooc";
									}
									@Override
									public String resolvePath(String path) {
										// Relative paths from the stream are resolved against the
										// execution's context path.
										Path contextPath = fsetting.getExecutionInfo().getContextPath();  
										return contextPath.concat(new Path(path)).asString();
									}

									@Override
									public ContextProperties getProperties() {
										ContextProperties p = new ContextProperties();
										// The file system instance is looked up for the executing
										// user and only added to the properties when it is not
										// null.
										FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance(fsetting.getExecutionInfo().getUser());
										if (fs != null) {
											p.put(FileSystemProvider.class.getName(), fs);
										}
										return p;
									}

								}, new LocalExecutionConfig());
				// Runs the stream that writes the channel's records to the destination part.
				af.execute();
			}

			private void createTermComponentIndex(Language language, String repositoryRoodDir, ComponentLinkOutput componentLinkOutput) throws StorageException, GrouperException {
				// The normalizer is loaded from the component links data in componentLinkOutput,
				// which invoke sets at the start of each run.
				Dictionary dictionary = new Dictionary(language);
				TermNormalizer myTermNormalizer = new TermNormalizer(dictionary);
				myTermNormalizer.load(TAGroupingMapper.createComponentLinksIterator(componentLinkOutput.getDataPath()));
				
				Date date = new Date();
				// Create the Term Component Table:
				TermComponentWriterLucene termComponentWriter = new TermComponentWriterLucene(repositoryRoodDir);				
				// The term component table is written into the same repository whose lead terms
				// are read below.
				termComponentWriter.open();

				StorageManagerLucene storageManager = new StorageManagerLucene();
				storageManager.setStoragePath(repositoryRoodDir);
				LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageManager);
				// The lead term mapping is opened from the repository through a
				// StorageManagerLucene.
				leadTermMappingReader.open();
				Iterator<String> itLeadTerm = leadTermMappingReader.getLeadTerms();
				while(itLeadTerm.hasNext()) {
					String leadform = itLeadTerm.next();
					// Lead terms with zero group occurrences are skipped.
					if (leadTermMappingReader.getLeadTermGroupNboccs(leadform) >  0) {
						// Every lead term is normalized with the type name "Unknown".
						String typeName = "Unknown";
						TreeSet<String> components = componentize(myTermNormalizer, leadform, typeName);
						// Terms whose normalization yields no components get no entry in the
						// table.
						if (!components.isEmpty()) {
							List<String> lnormalized = new ArrayList<String>();
							// The TreeSet makes the list sorted and free of duplicates.
							lnormalized.addAll(components); 
							if (log.isEnabled(Level.DEBUG)){
								log.debug("updateStorage (TermComponent): " + leadform +"\t"+ lnormalized);
							}
							termComponentWriter.write(leadform, lnormalized);
						}
					}
				}
				// Both the reader and the writer are closed once every lead term has been visited.
				leadTermMappingReader.close();
				termComponentWriter.close();
				if (log.isEnabled(Level.INFO)) {
					log.info("CategoryBuilderExecutionShell: Create Term Component table completed in " + TimeUtil.getElapsedTime(date));
				}	

			}
			
			private TreeSet<String>  componentize(TermNormalizer termNormalizer, String termForm, String termTypeName){
				// Derivation is on and diacritics are kept, so two forms that differ only by
				// accents give different components.
				boolean useDerivation = true;
				boolean stripDiacritics = false;
				return termNormalizer.getNormalizedComponentsAsTreeSet(termForm, termTypeName, useDerivation, stripDiacritics);		
			}
			
			
			/**
			 * store TL Links input data as an ASBF.
			 * @param localFinalRepositoryPath the repository to read the TL links from
			 * @return the MR job input, or null when TL links are not requested
			 */
			private TLLinksMRInput prepareInputDataForTLLinksMRJob(String localFinalRepositoryPath) {
				// A null return makes invoke skip the TL job; no folders are created in that case.
				if (!isBuildTLLinks() )  return null;
				String topicTypeName = getTopicTypeName();
				PathService ps = ServiceRegistrar.get().getService(PathService.class);
				// The channel reads TL data from the repository for the configured topic type, or
				// "Unknown" by default.
				TLLinksRecordChannel recordChannel = new TLLinksRecordChannel(localFinalRepositoryPath, topicTypeName);
				Path projectPath = setting.getExecutionInfo().getContextPath();
				// Uses the "-pretllinks" temp location; the job reads a single data file here,
				// with no numbered parts.
				TLLinksMRInput preTextLinksLinksOutput = new TLLinksMRInput(
						projectPath.concat(ps.getProjectTempDataLocation(executionId + "-pretllinks").appendPart("PreTextLinksLinks.asbf")),
						projectPath.concat(ps.getProjectTempDataLocation(executionId + "-pretllinks").appendPart("PreTextLinksLinks.datamodel"))
						);						
				Path preTextLinkLinksFullTempLocation = OrchestratorUtils.makeFullTempLocation(setting.getExecutionInfo().getContextPath(), executionId + "-pretllinks");
				// Creates the folder for this execution's "-pretllinks" temp data.
				fs.createFolder(preTextLinkLinksFullTempLocation, true);
				
				//MR job might assumes the "out" folder exists
				fs.createFolder(new Path(preTextLinkLinksFullTempLocation.asString()).appendPart("out"), true);

				ShellContext fsetting = setting;
				// Only the class name of an "asbf" writer is passed, with an empty config, as in
				// produceAsbf.
				Parameter clasParam = new Parameter("class", 
						new StringParamValue(ServiceRegistrar.get()
								.getService(IODataService.class).createWriter("asbf").getClass().getName()));
				Parameter configParam = new Parameter("config", 
						new StructParamValue());
				Parameter writerParam = new Parameter("writer", 
						new StructParamValue(clasParam, configParam));

				// A single "datawrite" component writes the channel to the "-pretllinks" data and
				// datamodel paths.
				StreamComponent st = new Builder()
				.setComponentId("datawrite")
				.setModuleId("datawrite")
				.setId("0")
				.setParameters(new Parameters(
						Parameter.makeStringParam("dataDestination",
								preTextLinksLinksOutput.getDataPath().asUri()),
								Parameter.makeStringParam("dataModelDestination",
										preTextLinksLinksOutput.getDataModelPath().asUri()),
										writerParam)).build();
				// Wires the record channel as application input "0" and runs the stream with a
				// LocalExecutionConfig.
				StreamExecutor af = StreamExecutor.newExecutor(
						new ExecutionStream.Builder()
						.setApplicationInputData(
								new IdMapping<TraversableBuilder<RecordChannel>>()
								{{
									mapId("0", toTraversableBuilder(recordChannel));
								}})
								.setComponents(new Components(st))
								.setDataConnections(new DataConnections(new Connections()
								.connect("0", "application")))
								.build(), 
								new ExecutionContext() {
									@Override
									public int getContextSeed() {
										return fsetting.getContextSeed();
									}
									@Override
									public String getExecutionId() {
										// The "-pretllinks" suffix matches the temp location used
										// for this input.
										return fsetting.getExecutionInfo().getExecutionId() + "-pretllinks";
									}
									@Override
									public String resolvePath(String path) {
										Path contextPath = fsetting.getExecutionInfo().getContextPath();  
										return contextPath.concat(new Path(path)).asString();
									}

									@Override
									public ContextProperties getProperties() {
										ContextProperties p = new ContextProperties();
										// The file system instance is looked up for the executing
										// user and only added when it is not null.
										FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance(fsetting.getExecutionInfo().getUser());
										if (fs != null) {
											p.put(FileSystemProvider.class.getName(), fs);
										}
										return p;
									}

								}, new LocalExecutionConfig());
				// Runs the write synchronously; the returned input paths are then handed to
				// TLLinksJobBuilder.
				af.execute();
				return preTextLinksLinksOutput;
			}


			// True if any link kind is requested, semantic included.
			private boolean isBuildLinks() {
					return isBuildTLLinks() || isBuildTermLinks();
			}

			/**
			 *  Check for TextLinks
			 * @return
			 */
			private boolean isBuildTLLinks() {
				// An absent parameter counts as false; a present one must hold a BoolParamValue.
				if (((execution.getParameters().getParameter("buildLinksTextLinks") != null)) 
						&& (Boolean) execution.getParameters().getValueOf("buildLinksTextLinks", BoolParamValue.class).getValue() ) {
					return true;
				}		
				return false;
			}
			
			/**
			 * @return the topic type name parameter, or "Unknown" when it is not set
			 */
			private String getTopicTypeName() {
				
				// The parameter value is used whenever it is present; otherwise "Unknown" is
				// returned.
				if (execution.getParameters().getParameter("topicTypeName") != null) {	
					String topicTypeName = ((StringParamValue)execution.getParameters().getValueOf("topicTypeName", StringParamValue.class)).getValue();
					return topicTypeName;
				}
					
				//	use default
				return "Unknown";
			}


			/**
			 * Check for Cooc, Generalize, Inclusion or Semantic.
			 * @return
			 */
			private boolean isBuildTermLinks() {
				// Semantic counts as a term link here even though semantic links are only built
				// for English.
				if (((execution.getParameters().getParameter("buildLinksCooccurence") != null)) && (Boolean) execution.getParameters().getValueOf("buildLinksCooccurence", BoolParamValue.class).getValue() ) {
					return true;
				}
				if (((execution.getParameters().getParameter("buildLinksGeneralize") != null)) && (Boolean) execution.getParameters().getValueOf("buildLinksGeneralize", BoolParamValue.class).getValue() ) {
					return true;
				}
				if (((execution.getParameters().getParameter("buildLinksInclusion") != null)) && (Boolean) execution.getParameters().getValueOf("buildLinksInclusion", BoolParamValue.class).getValue() ) {
					return true;
				}
				if (((execution.getParameters().getParameter("buildLinksSemantic") != null)) && (Boolean) execution.getParameters().getValueOf("buildLinksSemantic", BoolParamValue.class).getValue() ) {
					return true;
				}
			
				return false;
			}

			private boolean isBuildCategories() {
				// An absent buildCategories parameter skips the whole category phase.
				if (((execution.getParameters().getParameter("buildCategories") != null)) && (Boolean) execution.getParameters().getValueOf("buildCategories", BoolParamValue.class).getValue() ) {
					return true;
				}		
				return false;
			}
			private void updateLuceneWithTLLinkMRJobResult(String localFinalRepositoryPath, TLLinksOutput tlLinkOutput) throws StorageException {
				// Opens the "tl_tl_link" store; the call is made even when the TL job did not run.
				LinkWriterLucene linkWriterLucene = new LinkWriterLucene(localFinalRepositoryPath, "tl_tl_link");
				linkWriterLucene.open();
				if (tlLinkOutput != null) {
					// Only the first Result in the list is read and closed.
					List<Result> tlLinkResults = scanOutput(setting.getExecutionInfo().getUser(), tlLinkOutput.getDataPath(),tlLinkOutput.getDataModelPath(), null);
					Iterator<Result> itTlLinkResults = tlLinkResults.iterator();
					if (itTlLinkResults.hasNext()) {
						Result tlLinkResult = itTlLinkResults.next();					
						if (log.isEnabled(Level.DEBUG)) {
							log.debug("updateLuceneWithTLLinkMRJobResult result"+ tlLinkResult.toString());
						}
						
						RecordChannel rc_grp = tlLinkResult.asRecordChannel();	
						RecordIterator rec = rc_grp.getRecordIterator();
						if (log.isEnabled(Level.INFO)) {
							log.info("Add TL Links into lucene repository...");
						}
						// Fields 0 to 4 are parent, parent type, link type name, child and child
						// type. LinkType.valueOf throws IllegalArgumentException for a name it
						// does not know.
						while(rec.hasNext()) {
							Record r = rec.next();						
							String parent =  ((StringVal)r.getField(0)).getVal();
							String parentType = ((StringVal)r.getField(1)).getVal();
							LinkType linkType = LinkType.valueOf(((StringVal)r.getField(2)).getVal());
							String immediateChild =  ((StringVal)r.getField(3)).getVal();
							String immediateChildType =  ((StringVal)r.getField(4)).getVal();
							linkWriterLucene.write(parent, parentType, linkType, immediateChild, immediateChildType);
						}
						try {
							tlLinkResult.close();
						} catch (IOException e) {
							throw new StorageException(e);
						}
					}	
				}	
				// Closes the writer on every path, including when there was no job output.
				linkWriterLucene.close();
			}

			private int createLinkGeneralize(List<String> generalizedTermRecords, LinkWriterLucene linkWriterLucene) throws StorageException {		
				// The term is the first tab-separated field, so sorting the whole strings puts all
				// rows of one term next to each other. For example, rows for "car", "bus" and
				// "car" become bus, car, car.
				Collections.sort(generalizedTermRecords);
				List<String> values = new ArrayList<String>();
				// The empty start value keeps the first record from triggering a flush.
				String lastTerm = "";
				String type = "Unknown";
				int nbNonGeneralizedTerms = 0;
				// Fields 0 to 4 are term, WStar, matches, type and AStar, the order built in
				// updateLuceneWithTermLinkMRJobResult.
				for(String genTermRecord:generalizedTermRecords) {
					String[] fields = genTermRecord.split("\t");
					String genTerm = fields[0];
					String wstar = fields[1];
					String astar = fields[4];
					String matches = fields[2];
					// flush the previous term's group before taking the type of the current record
					if (!lastTerm.equals(genTerm) && !lastTerm.isEmpty()) {
						nbNonGeneralizedTerms+=generalizeTerms(lastTerm, values, type, linkWriterLucene);
						values = new ArrayList<String>();
					}
					// When field 3 is absent, the type carries over from the previous record, even
					// across terms.
					if (fields.length > 3) {
						type = fields[3];
					}
					// Only the flags and matches are kept per row; the term itself is held in
					// lastTerm.
					values.add(wstar + "\t" + matches + "\t" + astar);
					lastTerm = genTerm;
				}
				// Writes the last group, which the loop never flushes itself.
				if (!values.isEmpty()) {
					nbNonGeneralizedTerms+=generalizeTerms(lastTerm, values, type, linkWriterLucene);
				}
				// Returns the sum of the NEITHER counts over all groups.
				return nbNonGeneralizedTerms;
			}

			private int generalizeTerms(String genTerm, List<String> values, String type, LinkWriterLucene linkWriterLucene) throws StorageException {		
				// Counts the values whose WStar flag is exactly "NEITHER".
				int nbNonGeneralizedTerms = 0;
				for(String value : values) {
					String[] fields = value.split("\t");
					String wFlag = fields[0]; // WStar
					String aFlag = fields[2]; // AStar
					String matches = fields[1];
					// A value whose WStar flag contains "NEVER" stops the loop, so the values
					// after it in this group are skipped.
					if (wFlag.contains("NEVER")) {
						break;
					} 
					// The term is wrapped with its AStar flag first and then with its WStar flag.
					String aStarredTerm = AStar.wrap(AStar.valueOf(aFlag), genTerm);
					String completelyGeneralTerm = WStar.wrap(WStar.valueOf(wFlag), aStarredTerm);
					// Matches arrive as a bracketed, comma-separated list. "[a, b]" loses its
					// first and last characters to become "a, b", which splits into "a" and " b",
					// and trim() then removes the space.
					String[] lmatches= matches.substring(1, matches.length()-1).split(",");
					for(String match : lmatches) {
						// Each match gets a HAS_GENERALIZE link to the wrapped term, with the
						// group's type used on both sides.
						linkWriterLucene.write(match.trim(), type, LinkType.HAS_GENERALIZE, completelyGeneralTerm, type);
					}
					if (wFlag.equals("NEITHER")) {
						nbNonGeneralizedTerms++;					
					}
				}
				return nbNonGeneralizedTerms;
			}
			
			
			private CategoryBuilderMRInput prepareInputDataForCategoryBuilderMRJob(String localFinalRepositoryPath, CategoryParams categoryParams) {
				PathService ps = ServiceRegistrar.get().getService(PathService.class);
				// The channel reads the repository using the category parameters.
				PreCategoryBuilderRecordChannel recordChannel = new PreCategoryBuilderRecordChannel(localFinalRepositoryPath, categoryParams);
				
				Path projectPath = setting.getExecutionInfo().getContextPath();
				// Uses the "-precategorybuilder" temp location for the job input.
				CategoryBuilderMRInput preCategoryBuilderOutput = new CategoryBuilderMRInput(
						projectPath.concat(ps.getProjectTempDataLocation(executionId + "-precategorybuilder").appendPart("PreCategoryBuilder.asbf")),
						projectPath.concat(ps.getProjectTempDataLocation(executionId + "-precategorybuilder").appendPart("PreCategoryBuilder.datamodel"))
						);						
				Path preCategoryBuilderFullTempLocation = OrchestratorUtils.makeFullTempLocation(setting.getExecutionInfo().getContextPath(), executionId + "-precategorybuilder");
				// Creates the folder for this execution's "-precategorybuilder" temp data.
				fs.createFolder(preCategoryBuilderFullTempLocation, true);
				
				//MR job might assumes the "out" folder exists
				fs.createFolder(new Path(preCategoryBuilderFullTempLocation.asString()).appendPart("out"), true);

				ShellContext fsetting = setting;
				// Only the class name of an "asbf" writer is passed, with an empty config, as in
				// produceAsbf.
				Parameter clasParam = new Parameter("class", 
						new StringParamValue(ServiceRegistrar.get()
								.getService(IODataService.class).createWriter("asbf").getClass().getName()));
				Parameter configParam = new Parameter("config", 
						new StructParamValue());
				Parameter writerParam = new Parameter("writer", 
						new StructParamValue(clasParam, configParam));

				// A single "datawrite" component writes the channel to the "-precategorybuilder"
				// data and datamodel paths.
				StreamComponent st = new Builder()
				.setComponentId("datawrite")
				.setModuleId("datawrite")
				.setId("0")
				.setParameters(new Parameters(
						Parameter.makeStringParam("dataDestination",
								preCategoryBuilderOutput.getDataPath().asUri()),
								Parameter.makeStringParam("dataModelDestination",
										preCategoryBuilderOutput.getDataModelPath().asUri()),
										writerParam)).build();
				// Wires the record channel as application input "0" and runs the stream with a
				// LocalExecutionConfig.
				StreamExecutor af = StreamExecutor.newExecutor(
						new ExecutionStream.Builder()
						.setApplicationInputData(
								new IdMapping<TraversableBuilder<RecordChannel>>()
								{{
									mapId("0", toTraversableBuilder(recordChannel));
								}})
								.setComponents(new Components(st))
								.setDataConnections(new DataConnections(new Connections()
								.connect("0", "application")))
								.build(), 
								new ExecutionContext() {
									@Override
									public int getContextSeed() {
										return fsetting.getContextSeed();
									}
									@Override
									public String getExecutionId() {
										// The "-precategorybuilder" suffix matches the temp
										// location used for this input.
										return fsetting.getExecutionInfo().getExecutionId() + "-precategorybuilder";
									}
									@Override
									public String resolvePath(String path) {
										Path contextPath = fsetting.getExecutionInfo().getContextPath();  
										return contextPath.concat(new Path(path)).asString();
									}

									@Override
									public ContextProperties getProperties() {
										ContextProperties p = new ContextProperties();
										// The file system instance is looked up for the executing
										// user and only added when it is not null.
										FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance(fsetting.getExecutionInfo().getUser());
										if (fs != null) {
											p.put(FileSystemProvider.class.getName(), fs);
										}
										return p;
									}

								}, new LocalExecutionConfig());
				// Runs the write synchronously before the category builder job is created.
				af.execute();
				return preCategoryBuilderOutput;
			}
			
			private CategoryBuilderMRInput prepareInputDataForAssignMPDescriptorMRJob(Path categoryBuilderInputPath) {
				PathService ps = ServiceRegistrar.get().getService(PathService.class);
				// Reads records from the first category builder job's reducer output path rather
				// than from the repository.
				CategoryBuilderRecordChannel recordChannel = new CategoryBuilderRecordChannel(categoryBuilderInputPath);
				
				Path projectPath = setting.getExecutionInfo().getContextPath();
				// Uses a separate "-categorybuilder" temp location, so the first job's
				// "-precategorybuilder" input is left in place.
				CategoryBuilderMRInput categoryBuilderOutput = new CategoryBuilderMRInput(
						projectPath.concat(ps.getProjectTempDataLocation(executionId + "-categorybuilder").appendPart("CategoryBuilder.asbf")),
						projectPath.concat(ps.getProjectTempDataLocation(executionId + "-categorybuilder").appendPart("CategoryBuilder.datamodel"))
						);						
				Path preCategoryBuilderFullTempLocation = OrchestratorUtils.makeFullTempLocation(setting.getExecutionInfo().getContextPath(), executionId + "-categorybuilder");
				// Creates the folder for this execution's "-categorybuilder" temp data.
				fs.createFolder(preCategoryBuilderFullTempLocation, true);
				
				//MR job might assume the "out" folder exists
				fs.createFolder(new Path(preCategoryBuilderFullTempLocation.asString()).appendPart("out"), true);

				ShellContext fsetting = setting;
				// Only the class name of an "asbf" writer is passed, with an empty config, as in
				// produceAsbf.
				Parameter clasParam = new Parameter("class", 
						new StringParamValue(ServiceRegistrar.get()
								.getService(IODataService.class).createWriter("asbf").getClass().getName()));
				Parameter configParam = new Parameter("config", 
						new StructParamValue());
				Parameter writerParam = new Parameter("writer", 
						new StructParamValue(clasParam, configParam));

				// A single "datawrite" component writes the channel to the "-categorybuilder" data
				// and datamodel paths.
				StreamComponent st = new Builder()
				.setComponentId("datawrite")
				.setModuleId("datawrite")
				.setId("0")
				.setParameters(new Parameters(
						Parameter.makeStringParam("dataDestination",
								categoryBuilderOutput.getDataPath().asUri()),
								Parameter.makeStringParam("dataModelDestination",
										categoryBuilderOutput.getDataModelPath().asUri()),
										writerParam)).build();
				// Wires the record channel as application input "0" and runs the stream with a
				// LocalExecutionConfig.
				StreamExecutor af = StreamExecutor.newExecutor(
						new ExecutionStream.Builder()
						.setApplicationInputData(
								new IdMapping<TraversableBuilder<RecordChannel>>()
								{{
									mapId("0", toTraversableBuilder(recordChannel));
								}})
								.setComponents(new Components(st))
								.setDataConnections(new DataConnections(new Connections()
								.connect("0", "application")))
								.build(), 
								new ExecutionContext() {
									@Override
									public int getContextSeed() {
										return fsetting.getContextSeed();
									}
									@Override
									public String getExecutionId() {
										// The "-categorybuilder" suffix matches the temp location
										// used for this input.
										return fsetting.getExecutionInfo().getExecutionId() + "-categorybuilder";
									}
									@Override
									public String resolvePath(String path) {
										Path contextPath = fsetting.getExecutionInfo().getContextPath();  
										return contextPath.concat(new Path(path)).asString();
									}

									@Override
									public ContextProperties getProperties() {
										ContextProperties p = new ContextProperties();
										// The file system instance is looked up for the executing
										// user and only added when it is not null.
										FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance(fsetting.getExecutionInfo().getUser());
										if (fs != null) {
											p.put(FileSystemProvider.class.getName(), fs);
										}
										return p;
									}

								}, new LocalExecutionConfig());
				// Runs the write synchronously; the returned paths become the
				// AssignMPDescriptorJobBuilder input.
				af.execute();
				return categoryBuilderOutput;
			}	
			
			private void updateLuceneWithCategoryBuilderMRJobResult(String localFinalRepositoryPath, CategoryBuilderOutput categoryBuilderOutput) throws StorageException {
				// Opens the serialized category writer; writeSerializedCategoriesToCategoryStore
				// is called only after this method returns.
				SerializedCategoryWriter serializedCategoryWriter = new SerializedCategoryWriter(localFinalRepositoryPath);
				serializedCategoryWriter.open();
				if (categoryBuilderOutput != null) {
					
					// Only the first Result in the list is read.
					List<Result> CategoryBuilderResults = scanOutput(setting.getExecutionInfo().getUser(), categoryBuilderOutput.getDataPath(),categoryBuilderOutput.getDataModelPath(), null);
					Iterator<Result> itCategoryBuilderResults = CategoryBuilderResults.iterator();

					if (itCategoryBuilderResults.hasNext()) {
						Result categoryBuilderResultResult = itCategoryBuilderResults.next();					
						if (log.isEnabled(Level.DEBUG)) {
							log.debug("updateLuceneWithCategoryBuilderMRJobResult result"+ itCategoryBuilderResults.toString());
						}
						// iterates over the records
						RecordChannel rc_grp = categoryBuilderResultResult.asRecordChannel();	
						RecordIterator rec = rc_grp.getRecordIterator();
						if (log.isEnabled(Level.INFO)) {
							log.info("Add Categories into lucene repository...");
						}
						// To optimize the writes of the categories into lucene, we sort the categories (by nbDescriptorsPerRule):
						List<Record> sortedRecords = new ArrayList<Record>();
						// Keeps only records whose field 4, the serialized category, is neither
						// null nor empty.
						while(rec.hasNext()) {
							Record r = rec.next();						
							String serializedCategory = ((StringVal)r.getField(4)).getVal();
							if (serializedCategory != null) {
								if (!serializedCategory.isEmpty()) {
									sortedRecords.add(r);
								}
							}

						}
						if (!sortedRecords.isEmpty()) {
							// Sorts by field 3, the descriptor count, in descending order, with
							// ties broken by the term in field 1 in ascending order. Rows (a,5),
							// (b,7), (c,5) are written as b, a, c.
							Collections.sort(sortedRecords, new Comparator<Record>(){
								public int compare(Record r1, Record r2) {
									int nbDescriptorsR1 = (int)((IntVal)r1.getField(3)).getVal();
									int nbDescriptorsR2 = (int)((IntVal)r2.getField(3)).getVal();
									int cmp = nbDescriptorsR2 - nbDescriptorsR1;
									if (cmp == 0) {
										String term1 = ((StringVal)r1.getField(1)).getVal();
										String term2 = ((StringVal)r2.getField(1)).getVal();
										cmp = term1.compareTo(term2);
									}
									return cmp;
								}
							});
							// Fields 1 to 4 are term, term type, descriptor count and serialized
							// category; each is wrapped in a SerializedCategory and written in
							// sorted order.
							for(Record r:sortedRecords) {
								String term = ((StringVal)r.getField(1)).getVal();
								String termType = ((StringVal)r.getField(2)).getVal();
								int nbDescriptorsR = (int)((IntVal)r.getField(3)).getVal();
								String serializedCategory = ((StringVal)r.getField(4)).getVal();
								if (serializedCategory != null) {
									if (!serializedCategory.isEmpty()) {
										SerializedCategory serializedCat = new SerializedCategory(term,termType, nbDescriptorsR, serializedCategory );
										serializedCategoryWriter.write(serializedCat);
									}
								}
							}
							// This close is only reached when at least one record was kept.
							try {
								categoryBuilderResultResult.close();
							} catch (IOException e) {
								throw new StorageException(e);
							}
						}

					}	
				}
				// Closes the writer on every path, including when there was no job output.
				serializedCategoryWriter.close();
			}
		
			private void updateLuceneWithAssignMPDescriptorJobBuilderResult(String localFinalRepositoryPath, CategoryBuilderOutput categoryBuilderOutput) throws StorageException {
				// we store the multiparent descriptors into the link repository, with their top terms.
				LinkWriter term2topWriter = new LinkWriterLucene(localFinalRepositoryPath, "term2top");
				term2topWriter.open();
				if (categoryBuilderOutput != null) {
					
					// Only the first Result in the list is read and closed.
					List<Result> CategoryBuilderResults = scanOutput(setting.getExecutionInfo().getUser(), categoryBuilderOutput.getDataPath(),categoryBuilderOutput.getDataModelPath(), null);
					Iterator<Result> itCategoryBuilderResults = CategoryBuilderResults.iterator();
					if (itCategoryBuilderResults.hasNext()) {
						Result categoryBuilderResultResult = itCategoryBuilderResults.next();					
						if (log.isEnabled(Level.DEBUG)) {
							log.debug("updateLuceneWithAssignMPDescriptorJobBuilderResult result"+ itCategoryBuilderResults.toString());
						}
						
						RecordChannel rc_grp = categoryBuilderResultResult.asRecordChannel();	
						RecordIterator rec = rc_grp.getRecordIterator();
						if (log.isEnabled(Level.INFO)) {
							log.info("Add TopTerms into lucene repository...");
						}

						// Fields 0 to 3 are the multi-parent descriptor, its top term, the top
						// term's type and a count narrowed to int.
						while(rec.hasNext()) {
							Record r = rec.next();						
							String mpDescriptor = ((StringVal)r.getField(0)).getVal();
							String topTerm = ((StringVal)r.getField(1)).getVal();
							String topTermType = ((StringVal)r.getField(2)).getVal();
							int nbDescrR = (int)((IntVal)r.getField(3)).getVal();
							// The top term's type is used for the descriptor as well. The count
							// goes into the first numeric slot and -1 into the second.
							term2topWriter.write(mpDescriptor, topTermType, LinkType.HAS_PREF_TOP, nbDescrR, -1, topTerm, topTermType);
						}
						try {
							categoryBuilderResultResult.close();
						} catch (IOException e) {
							throw new StorageException(e);
						}
					}	
				}	
				// Closes the writer on every path, including when there was no job output.
				term2topWriter.close();
			}


		};
	}

	/**
	 * Set by invoke at the start of each run and read by createTermComponentIndex. It belongs to
	 * the shell instance, so every runner built from the same shell shares it.
	 */
	protected ComponentLinkOutput componentLinkOutput;
	/**
	 * A single static specs object shared by every shell instance and returned by getSpecs.
	 */
	private static final CategoryBuilderShellSpecs SPECS = new CategoryBuilderShellSpecs();
	/**
	 * Returns null instead of an array of ASL functions.
	 */
	@Override
	public FunctionDef[] getAslFunctions() {
		return null;
	}

}
