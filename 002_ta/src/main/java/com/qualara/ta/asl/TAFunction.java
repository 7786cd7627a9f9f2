/*
 * Defines the ASL function "ta" as a curried chain: it takes a JSON settings object, then two JSON
 * lists, then a Code chain, and returns that chain with one director step appended. Each apply
 * returns a nested anonymous FunctionDef whose type is the remaining signature, and only the
 * innermost one does work. That step resolves the repository and serialized-index paths through
 * the output path transformer and PathService, writes them and a local repository path into the
 * settings, then builds a DirectorCode for the "ta" director. The input and output containers are
 * mapped from the settings and from the head of the third argument.
 */
package com.qualara.ta.asl;

import com.qualara.ae.asl.compiler.AslHooks;
import com.qualara.ae.asl.compiler.AslParams;
import com.qualara.ae.asl.compiler.AslParamsScope;
import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.asl.compiler.terms.json.JObject;
import com.qualara.ae.asl.compiler.terms.json.JValue;
import com.qualara.ae.asl.compiler.types.CodeType;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.JsonType;
import com.qualara.ae.asl.compiler.types.ListType;
import com.qualara.ae.asl.exception.EvaluationException;
import com.qualara.ae.asl.values.VList;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.struct.ContainerData;
import com.qualara.ae.orchestrator.engine.AnalyticEngine;
import com.qualara.ae.pathservice.Operation;
import com.qualara.ae.pathservice.PathService;
import com.qualara.ae.security.User;
import com.qualara.ae.sharedobjectmodel.locations.ContainerFileLocInfo;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.aslafconversions.AslAfConvert;
import com.qualara.ta.common.TAFinalResultDataModel;
import com.qualara.ta.common.TAProperties;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TAFunction extends FunctionDef {

    private static final Logger log = Logger.getLogger(TAFunction.class);

	/**
	 * Type of the last stage, Code to Code. Each wider type below wraps the previous one with one
	 * more list-of-JSON parameter, so the full signature is Json -> List -> List -> Code -> Code.
	 */
	private static final FunctionType CODE_FUNCTION_TYPE = new FunctionType(CodeType.get(), CodeType.get());
	private static final FunctionType SECOND_LIST_FUNCTION_TYPE = new FunctionType(new ListType(JsonType.get()),
			CODE_FUNCTION_TYPE);
	private static final FunctionType FIRST_LIST_FUNCTION_TYPE = new FunctionType(new ListType(JsonType.get()),
			SECOND_LIST_FUNCTION_TYPE);

	@Override
	public String getName() {
		return "ta";
	}

	/**
	 * Rejects names that could escape the repository base, judged after normalize(). An absolute
	 * path has a root, so it fails. "a/.." normalizes to "", so it fails as empty. "a/../../x"
	 * normalizes to "../x", whose first element is "..", so it fails. startsWith compares whole
	 * path elements, so a name like "..foo" passes.
	 */
	private static void checkRepositoryName(String name) {
		java.nio.file.Path relative = Paths.get(name).normalize();
		if (relative.getRoot() != null || relative.toString().isEmpty() || relative.startsWith("..")) {
			throw new IllegalArgumentException("Invalid repository name: " + name);
		}
	}

	@Override
	public FunctionType getType() {
		return new FunctionType(JsonType.get(), FIRST_LIST_FUNCTION_TYPE);
	}

	@Override
	public Object apply(final Object json_arg1) throws EvaluationException {
		return new FunctionDef() {
			@Override
			public FunctionType getType() {
				return FIRST_LIST_FUNCTION_TYPE;
			}

			@Override
			public Object apply(final Object list_arg2) throws EvaluationException {

				return new FunctionDef() {
					@Override
					public FunctionType getType() {
						return SECOND_LIST_FUNCTION_TYPE;
					}

					@Override
					public Object apply(final Object list_arg3) throws EvaluationException {

						return new FunctionDef() {
							@Override
							public FunctionType getType() {
								return CODE_FUNCTION_TYPE;
							}

							@Override
							public Object apply(Object code_arg) throws EvaluationException {

								// Get AE Services
								PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);

								// Get ASL Context items
								AslParams compCtx = (AslParams) AslParamsScope.get().getValue();
								// Reads from the ASL params scope active on this thread, so this
								// stage assumes it runs while such a scope holds a value.
								AslHooks hooks = (AslHooks) compCtx.getRef(AslHooks.class);
								User user = (User) compCtx.getRef(User.class);
								
								if (code_arg != null && !(code_arg instanceof Code)) {
								}


								Code chain = (Code) code_arg;
								// This is a cast, not a copy: every addEntry below changes the
								// JSON object passed as the first argument, and later applications
								// of the same partial function see those entries.
								JObject json_arg1_copy = (JObject) json_arg1;
								String outputContainerUri = null;
								String outputContainerName = null;

								if (list_arg3 != null) {

									// Only the list head is read. Its "uri" and "name" are kept
									// for the output container mapping, and the name is also
									// passed on in the settings.
									VList vlist_arg3 = (VList) list_arg3;
										JObject json_arg3 = (JObject) vlist_arg3.getMember("head");
										outputContainerUri = json_arg3.getString("uri");
										outputContainerName = json_arg3.getString("name");

										json_arg1_copy.addEntry("spssmlModelOutputContainerName", new JValue(outputContainerName));
								}

								//HDFS repository path 
								String repositoryName = UUID.randomUUID().toString();
								if (json_arg1_copy.getString("repositoryName") != null) {
									repositoryName =  json_arg1_copy.getString("repositoryName");
								}
								checkRepositoryName(repositoryName);
								
								// The relative name goes through the ASL output path transformer
								// and is then resolved to an absolute path for this user.
								Path hdfsRepositoryPath = (Path)hooks.getAslOutputPathsTransformer().apply(new Path(
										repositoryName));
								Path absolutehdfsRepositoryPath = ps.resolvePath(
										hdfsRepositoryPath, user, Operation.READ);

								if (log.isEnabledFor(Level.INFO)) {
									log.info("Hdfs Path Lucene Repository : " + absolutehdfsRepositoryPath);
								}
								json_arg1_copy.addEntry("HdfsRepositoryPath", new JValue(absolutehdfsRepositoryPath.asString())); //hdfs Lucene repository path
								
								
								Path serializedIndexesOutputDir = (Path)hooks.getAslOutputPathsTransformer().apply(new Path(
										"serializedIndexes"));
								
								Path absolutehdfsserializedIndexesOutputDir = ps.resolvePath(
										serializedIndexesOutputDir, user, Operation.READ);
								
								if (log.isEnabledFor(Level.INFO)) {
									log.info("Hdfs Path For Serialized Indexes : " + absolutehdfsserializedIndexesOutputDir);
								}
								json_arg1_copy.addEntry("serializedIndexOutputDir", new JValue(absolutehdfsserializedIndexesOutputDir.asString())); //serialized indexes output path
								
								// For example, the name "abc" gives LOCAL_FINAL_REPOSITORY_PATH
								// followed by the platform separator and "abc", which is why the
								// name is checked against ".." first.
								String localFinalRepositoryPath = TAProperties.LOCAL_FINAL_REPOSITORY_PATH + File.separator + repositoryName;
								
								json_arg1_copy.addEntry("LocalFinalRepositoryPath", new JValue(localFinalRepositoryPath)); // local path to the final lucene repository
								
								
								if (log.isEnabledFor(Level.INFO)) {
									log.info("Local Path to the Final Lucene Repository : " + localFinalRepositoryPath);
								}
				                // The director is looked up under "ta" for both arguments.
				                final ExecutionDirector director = ((AnalyticEngine) ServiceRegistrar.get().getService(AnalyticEngine.class))
				                        .getEnvironment().getDirectorProvider()
				                        .getDirector("ta", "ta");

				                // The instance initializer below can capture only effectively
				                // final locals, and outputContainerUri and outputContainerName are
				                // reassigned, so final copies are taken.
				                final String foutputContainerUri = outputContainerUri;
				                final String foutputContainerName = outputContainerName;
				                // Double-brace initialization sets the inherited parameters and
				                // container lists. The parameters are built here, after all
				                // addEntry calls, so they include every path added above.
				                DirectorCode taCode = new DirectorCode(director) {{
				                    parameters = new Parameters(AslAfConvert.toParameters(AslAfConvert.jsonToParameters(new JValue(json_arg1_copy))));

				                    // Map the SPSSML container location into a stream input container
				                    if (json_arg1_copy.getString("spssmlContainerLocation") != null) {
										// The input location uses the input path transformer, not
										// the output one, and is registered under the fixed name
										// "spssmlContainerLocation".
										Path project_path = (Path) hooks.getAslInputPathsTransformer().apply(new Path(
													json_arg1_copy.getString("spssmlContainerLocation")));
										if (log.isEnabledFor(Level.INFO)) {
											log.info("Path received for the SPSSML Input Container : " + project_path
													+ " (user=" + user + ")");
										}
										Path absolutePath = ps.resolvePath(project_path, user, Operation.READ);
										if (log.isEnabledFor(Level.INFO)) {
											log.info("Path to SPSSML Input Container (via hook) : " + absolutePath);
										}

										ContainerFileLocInfo spssmlContainerFileLocInfo = new ContainerFileLocInfo(absolutePath);

				                        inputContainers.add(new ContainerData(spssmlContainerFileLocInfo,
				                            "spssmlContainerLocation", true));
				                    }

                                    // An output container is added only when the third argument
                                    // supplied both a uri and a name. The name from the list head
                                    // becomes the container name.
                                    if (foutputContainerName != null && foutputContainerUri != null) {
										Path project_path = (Path) hooks.getAslOutputPathsTransformer().apply(new Path(
												foutputContainerUri));
										Path absolutePath = ps.resolvePath(project_path, user, Operation.READ);
										if (log.isEnabledFor(Level.INFO)) {
											log.info("Name of SPSSML Ouput Container: "	+ foutputContainerName);
										}
										if (log.isEnabledFor(Level.INFO)) {
											log.info("Path to Model Output Container: " + absolutePath);
										}
										ContainerFileLocInfo spssmlContainerFileLocInfo = new ContainerFileLocInfo(absolutePath);

										outputContainers.add(new ContainerData(spssmlContainerFileLocInfo,
												foutputContainerName, true));
                                    }
				                }};

				                if (json_arg1_copy.getString("outputFormat") != null) {
				                	// The comparison ignores case, so "TLANode" also selects the
				                	// TLA node output data model.
				                	if (json_arg1_copy.getString("outputFormat").equalsIgnoreCase("tlanode")) {
				                		
				                		taCode.setOutputDataModel(TAFinalResultDataModel.getTlaNodeDataModel());
				                	} else if (json_arg1_copy.getString("outputFormat").equalsIgnoreCase("non_interactive_model")) {
				                	}
				                }
				                
				                // The new step is returned as the result of chain.add, which makes
				                // up the whole result of the curried call.
				                return chain.add(taCode);
							}
						};
					}
				};
			}
		};
	}
}
