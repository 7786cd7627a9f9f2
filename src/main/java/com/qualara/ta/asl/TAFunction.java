/*
 * Defines the ASL function "ta". It takes its arguments one at a time through nested FunctionDefs:
 * a JSON configuration object, then two lists of JSON values, then a code chain. The innermost
 * apply adds resolved repository, serialized-index and local paths to that JSON object and fetches
 * the "tadirector" director from the analytic engine. It then wraps the JSON in a DirectorCode
 * with its input and output containers and appends it to the chain. The first and third arguments
 * are captured in final locals, so every later step reads and mutates the same JObject.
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TAFunction extends FunctionDef 
{
	private static final Logger log = LogManager.getLogger(TAFunction.class);
	
	/**
	 * The curried type is built from the inside out: FUNCTION_TYPE3 is Code -> Code,
	 * FUNCTION_TYPE2 is List[Json] -> TYPE3, and FUNCTION_TYPE1 is List[Json] -> TYPE2. Each
	 * nested FunctionDef returns the constant for its own depth, so these must stay in step with
	 * the nesting of the apply methods.
	 */
	private static final FunctionType FUNCTION_TYPE3 =
			new FunctionType(CodeType.get(), CodeType.get());
		private static final FunctionType FUNCTION_TYPE2 =
			new FunctionType(new ListType(JsonType.get()), FUNCTION_TYPE3);
		private static final FunctionType FUNCTION_TYPE1 =
			new FunctionType(new ListType(JsonType.get()), FUNCTION_TYPE2);
	
	@Override
	public String getName() 
	{
		return "ta";
	}
	
	/**
	 * Joins base and name with the platform separator, then checks the normalized absolute form.
	 * For example, base "/data/repos" with name "abc" returns "/data/repos/abc". "../x" escapes
	 * the base and "." resolves to the base itself, so both throw IllegalArgumentException. The
	 * joined string is returned, not the normalized one.
	 */
	private static String localRepositoryPath(String base, String name)
	{
		String path = base + File.separator + name;
		java.nio.file.Path basePath = Paths.get(base + File.separator).toAbsolutePath().normalize();
		java.nio.file.Path resolved = Paths.get(path).toAbsolutePath().normalize();
		if (!resolved.startsWith(basePath) || resolved.equals(basePath)) {
			throw new IllegalArgumentException("Invalid repository name: " + name);
		}
		return path;
	}
	
	@Override
    public FunctionType getType() 
	{
        // The outermost level adds the JSON argument in front of FUNCTION_TYPE1, giving Json ->
        // List -> List -> Code -> Code overall.
        return new FunctionType(JsonType.get(), FUNCTION_TYPE1);
    }

	@Override
    public Object apply(final Object _value1) throws EvaluationException 
	{
        // Captured so the innermost closure can read the configuration object after three more
        // applications.
        final Object jsonInput= _value1;
        
        return new FunctionDef() {
            @Override
            public FunctionType getType() {
                return FUNCTION_TYPE1;
            }             

            @Override
            public Object apply(final Object _value2) throws EvaluationException {
                return new FunctionDef() {
                    @Override
                    public FunctionType getType() {
                        return FUNCTION_TYPE2;
                    }

                    @Override
                    public Object apply(final Object _value3) throws EvaluationException {
                        final Object vlistInput = _value3; 
                        
                        return new FunctionDef() {
                            @Override
                            public FunctionType getType() {
                                return FUNCTION_TYPE3;
                            }

                            @Override
                            public Object apply(Object _value4) throws EvaluationException {                               
                                if (!(_value4 == null || _value4 instanceof Code)) {                                   
                                }
                                
                                // The path service, compile-time parameters, hooks and user are
                                // looked up when the last argument arrives. They therefore reflect
                                // the AslParamsScope current at that call.
                                PathService ps = (PathService) ServiceRegistrar.get().getService(PathService.class);
                                AslParams compCtx = AslParamsScope.get().getValue();
                                AslHooks hooks = compCtx.getRef(AslHooks.class);
                                User user = compCtx.getRef(User.class);
                                Code chain = (Code) _value4;  
                                JObject json = (JObject)jsonInput; 
                                VList vlist = (VList) vlistInput;
                                String outputContainerUri = null;
                                String outputContainerName = null;
                                // Only the list's "head" member is read. When no list is passed,
                                // the container URI and name stay null and no output container is
                                // added in the director below.
                                if(vlist != null) {
                                    JObject head = (JObject)vlist.getMember("head");                               
                                    outputContainerUri = head.getString("uri");
                                    outputContainerName = head.getString("name"); 
                                    json.addEntry("spssmlModelOutputContainerName", new JValue(outputContainerName));
                                }                                                                                            
           
                                // Setup Lucene Database Repository                               
                                String repositoryName = UUID.randomUUID().toString();
								// A supplied "repositoryName" replaces the random UUID. The same
								// name drives the repository path, the "serializedIndexes-"
								// directory and the local path, so it must also pass
								// localRepositoryPath.
								if (json.getString("repositoryName") != null) {
									repositoryName = json.getString("repositoryName");
								}
                                // The output-paths hook maps the relative name to a job path, and
                                // resolvePath with READ turns it into the absolute path stored
                                // under "HdfsRepositoryPath".
                                Path hdfsRepositoryPath = hooks.getAslOutputPathsTransformer().apply(new Path(repositoryName));  
                                Path absolutehdfsRepositoryPath = ps.resolvePath(hdfsRepositoryPath, user, Operation.READ);
                                if (log.isEnabled(Level.INFO))
                                	log.info("Hdfs Path Lucene Repository : " + absolutehdfsRepositoryPath);                                
                                json.addEntry("HdfsRepositoryPath", new JValue(absolutehdfsRepositoryPath.asString()));
                                
                                // Setup Directories for Serialized Indexes
                                Path serializedIndexesOutputDir = hooks.getAslOutputPathsTransformer().apply(new Path("serializedIndexes-"+repositoryName));  
                                Path absolutehdfsserializedIndexesOutputDir = ps.resolvePath(serializedIndexesOutputDir, user, Operation.READ);
                                if (log.isEnabled(Level.INFO))                              
                                	log.info("Hdfs Path For Serialized Indexes : " + absolutehdfsserializedIndexesOutputDir);                               
                                // Derived the same way as the repository path, but with the
                                // "serializedIndexes-" prefix, so one repository name always
                                // yields both directories.
                                json.addEntry("serializedIndexOutputDir", new JValue(absolutehdfsserializedIndexesOutputDir.asString()));
                                
                                // Local path for the final Lucene Database Repository
                                String localFinalRepositoryPath = localRepositoryPath(
                                		TAProperties.LOCAL_FINAL_REPOSITORY_PATH, repositoryName);
                                
                                // An invalid repository name has already thrown by this point,
                                // before any director is fetched or any code is added to the
                                // chain.
                                json.addEntry("LocalFinalRepositoryPath", new JValue(localFinalRepositoryPath));
                                
                                if (log.isEnabled(Level.INFO))                              
                                	log.info("Local Path to the Final Lucene Repository : " + localFinalRepositoryPath);     
                                
                                // The director is looked up by the names "tadirector" and "ta"
                                // through the engine's director provider on every invocation.
                                final ExecutionDirector director = ((AnalyticEngine) ServiceRegistrar.get().getService(AnalyticEngine.class))
                                		.getEnvironment().getDirectorProvider().getDirector("tadirector", "ta");                                                                
                                                                                                        
                                // Final copies are needed because the anonymous initializer below
                                // can capture only final or effectively final locals, and these
                                // two variables are reassigned above.
                                final String foutputContainerUri = outputContainerUri;
                                final String foutputContainerName = outputContainerName;
                                
                                DirectorCode taCode = new DirectorCode(director) {                				
                                	{
                                		// The instance initializer runs at construction, so the
                                		// parameters snapshot the JSON with every entry added
                                		// above. Entries added to json after this point would not
                                		// reach the director.
                                		parameters = new Parameters(AslAfConvert.toParameters(AslAfConvert.jsonToParameters(
                                				new JValue(json), new String[0])));
                                		
                                		// The input container location goes through the
                                		// input-paths hook, not the output one, and is registered
                                		// under the key name "spssmlContainerLocation".
                                		if (json.getString("spssmlContainerLocation") != null) {
                                            Path project_path = hooks.getAslInputPathsTransformer().apply(new Path(json.getString("spssmlContainerLocation")));                                   
                                            if (log.isEnabled(Level.INFO))
                                            	log.info("Path received for the SPSSML Input Container : " + project_path + " (user=" + user + ")");                                    
                                            Path absolutePath = ps.resolvePath(project_path, user, Operation.READ);                                    
                                            if (log.isEnabled(Level.INFO))
                                            	log.info("Path to SPSSML Input Container (via hook) : " + absolutePath);                                    
                                            ContainerFileLocInfo spssmlContainerFileLocInfo = new ContainerFileLocInfo(absolutePath);                                   
                                            inputContainers.add(new ContainerData(spssmlContainerFileLocInfo, "spssmlContainerLocation", true));
                                        }
                                		
                                		// An output container is added only when the head supplied
                                		// both a URI and a name; the name becomes the container
                                		// label.
                                		if (foutputContainerName != null && foutputContainerUri != null) {                                			
                                			Path project_path = hooks.getAslOutputPathsTransformer().apply(new Path(foutputContainerUri));
                                			Path absolutePath = ps.resolvePath(project_path, user, Operation.READ);                                    
                                			if (log.isEnabled(Level.INFO))
                                				log.info("Name of SPSSML Ouput Container: " + foutputContainerName);
                                			if (log.isEnabled(Level.INFO))
                                				log.info("Path to Model Output Container: " + absolutePath);
                                			ContainerFileLocInfo spssmlContainerFileLocInfo = new ContainerFileLocInfo(absolutePath);
                                			outputContainers.add(new ContainerData(spssmlContainerFileLocInfo, foutputContainerName, true));                                        
                                		}
                                	}                                                 	
                                };                                      
                                
                    			// The format comparison ignores case. "tlanode" sets an output
                    			// data model from the comma-separated field names, for example
                    			// "A,B" gives two fields; without names the 15-entry default list
                    			// is used. Any other value leaves the data model as DirectorCode
                    			// sets it.
                    			if (json.getString("outputFormat") != null) {
                    				if(json.getString("outputFormat").equalsIgnoreCase("tlanode")) {
                                		String output_field_names = json.getString("outputTlaNodeFieldNames");
                                		if(output_field_names == null)
                    						output_field_names = "Concept1,Type1,Concept2,Type2,Concept3,Type3,Concept4,Type4,Concept5,Type5,Concept6,Type6,Rule Name,Doc ID,Matched Text";                                			
                    	                if (log.isEnabled(Level.INFO))
                    	                	log.info("Output field names for TLANode=" + output_field_names);                    	                                                                    
                                		taCode.setOutputDataModel((new TAFinalResultDataModel()).getTlaNodeDataModel(output_field_names.split(",")));
                                	}else if (json.getString("outputFormat").equalsIgnoreCase("non_interactive_model")) {
                    	                                                	
                                	}
                                }                               
                                // The result of the whole curried call is the chain with this
                                // director step appended.
                                return chain.add(taCode);
                            }
                        };
                    }
                };
            }
        };
    }
}
