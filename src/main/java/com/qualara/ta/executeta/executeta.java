/*
 * Runs a text-analysis extraction on a remote analytic server from the command line and writes the
 * results to a local file. Before main runs, the static initializer reads connection settings and
 * logs in two clients: client runs the extraction and fetches results, while asclient manages the
 * project, its lock and the container that holds the SPSSML. main reads flag/value pairs and
 * builds the SPSSML stream, optionally merging extractor parameters from a second file. It then
 * makes sure the project exists, locks it, uploads the SPSSML, loads the corpus and runs
 * executeTA. Depending on -mode it writes either TLA nodes or concept frequencies, and the finally
 * block releases the project lock.
 */
package com.qualara.ta.executeta;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.ae.client.ContainerApi;
import com.qualara.ae.client.exception.ApiException;
import com.qualara.ae.client.remote.ApiContext;
import com.qualara.ae.client.remote.RemoteClientFactory;
import com.qualara.ae.taclient.ApiStub;
import com.qualara.ae.taclient.TLASimulationInfo;
import com.qualara.ae.taclient.remote.RemoteTaClientFactory;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.utilities.path.Path;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class executeta {

	private static Logger log = Logger.getLogger(executeta.class);
	/**
	 * Set once in the static block and used by main for executeTA and for result queries; asclient
	 * below handles project, lock and container calls.
	 */
	private static ApiStub client;
	private static com.qualara.ae.client.ApiStub asclient;
	
	static {
		InputStream propsFile = null;
		Properties props = new Properties();
		try {
			// The path is relative, so the file is looked up in the process working directory.
			propsFile = new FileInputStream("executeta.properties");
			props.load(propsFile);
			System.out.println("AS connection settings loaded from executeta.properties file.");
		}
		catch(IOException e) {
			if (log.isEnabledFor(Level.WARN)) {
				log.warn("No executeta.properties file found: use default AS connection settings");
			}

			// Only reached when the file cannot be opened or read; these six keys then serve as
			// the connection settings.
			props.put("user.name","admin");
			props.put("password","test");
			props.put("consumer","ibm");
			props.put("server","localhost");
			props.put("port","8080");
			props.put("root.context","analyticserver");
		}
		finally {
			if(propsFile!=null) {
				try {
					propsFile.close();
				}
				catch(IOException ioe) {
				}
			}
		}

		// Both clients log in here at class load, so a connection or login failure surfaces before
		// main parses any argument.
		RemoteTaClientFactory tafactory = RemoteTaClientFactory.get();
		Locale locale = new Locale("en","US");
		ApiContext context = new ApiContext(props, locale);
		client = tafactory.getStub(context);
		client.login();
		
		// A second context is built from the same properties and locale, so both clients address
		// the same server with the same credentials.
		ApiContext ascontext = new ApiContext(props, locale);
		RemoteClientFactory asfactory = RemoteClientFactory.get();
		asclient = asfactory.getStub(ascontext);
		asclient.login();
	}

	/**
	 * Show help message.
	 */
	private static void showHelp() {
		String usage = "";
		usage += "Usage: -project <project_name> "
				+ "-xtrsettings <settings_file_path> "
				+ "-spssml <spssml_file_path> "
				+ "-lang <lang> "
				+ "-corpus [<corpus_file_path>|text] "
				+ "-mode [[concept]|tla] "
				+ "-compil [tla|tla_only|none|concept] "
				+ "-output <output_path>\n";
		System.out.println(usage);
	}

	/**
	 * Script main
	 */
	public static void main(String[] args) {

		// Default settings
		String projectName = "executeTLA";
		String spssmlPath = "englishOpinions.xml";
		String xtrSettingsPath = "";
		String compilMode = "none";
		String corpusPath = "";
		String mode = "concept";
		String lang = "en";
		String outputPath = null;
		boolean withFuzzy = false;
		String typing = "true";
		String consolidateMode = "ContainsButNotEqual";
		boolean debugMode = false;

		System.out.println("SPSS TA Extractor Prototype for v17 into AS - Extraction Module Started (type -help for details).");
		System.out.println("");

		// Parse arguments
		for(int i=0; i<args.length; i+=2) {
			// Flags are read only at even indexes, so -help is recognized only where a flag is
			// expected; any other unknown flag is skipped together with the value after it.
			if(args[i].equalsIgnoreCase("-help")){
				showHelp();
				return;
			}
			else if(args[i].equalsIgnoreCase("-project")) {
				// A flag given as the last argument has no value, and reading args[i+1] then
				// throws ArrayIndexOutOfBoundsException.
				projectName = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-spssml")) {
				spssmlPath = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-xtrsettings")) {
				xtrSettingsPath = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-compil")) {
				compilMode = args[i+1];
			} 
			else if(args[i].equalsIgnoreCase("-corpus")) {
				corpusPath = args[i+1];
			} 
			else if(args[i].equalsIgnoreCase("-mode")) {
				mode = args[i+1];
			} 
			else if(args[i].equalsIgnoreCase("-lang")) {
				lang = args[i+1];
			} 
			else if(args[i].equalsIgnoreCase("-output")) {
				outputPath = args[i+1];
			} 
			else if(args[i].equalsIgnoreCase("-fuzzy")) {
				// new Boolean(String) is true only for "true" in any letter case; any other value,
				// such as "yes", gives false.
				withFuzzy = new Boolean(args[i+1]);
			}
			else if(args[i].equalsIgnoreCase("-typing")) {
				typing = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-consolidate")) {
				consolidateMode = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-debug")) {
				debugMode = new Boolean(args[i+1]);
			}
		}

		InputStream spssmlInputStream = null;
		try {
			// With no -xtrsettings value, the SPSSML file is streamed as it is; otherwise an
			// in-memory merged copy is built.
			if (xtrSettingsPath != null && !xtrSettingsPath.isEmpty()) {
				System.out.println("Merging Xtr Settings into SPSSML...");
				InputStream xtrSettingsSpssmlStream = new FileInputStream(xtrSettingsPath);
				SPSSMLRawBean xtrSettingsBean = SPSSMLUtils.loadSPSSML(new BOMInputStream(xtrSettingsSpssmlStream));
				List<SPSSMLParametersBean> xtrParameters = SPSSMLUtils.getExtractorParameters(xtrSettingsBean);
				FileInputStream spssmlStream = new FileInputStream(spssmlPath);
				SPSSMLRawBean spssmlBean = SPSSMLUtils.loadSPSSML(new BOMInputStream(spssmlStream));
				SPSSMLTextServiceBean serviceExtractor = SPSSMLUtils.getServiceExtractor(spssmlBean);
				// The extractor parameter list from the settings file replaces the one on the main
				// SPSSML's service extractor. The merged document is then written to a buffer and
				// re-read as UTF-8 bytes.
				serviceExtractor.setParameterss(xtrParameters);
				StringBuffer spssmlStringBuffer = new StringBuffer();
				spssmlBean.write(spssmlStringBuffer);
				spssmlInputStream = new ByteArrayInputStream(spssmlStringBuffer.toString().getBytes("UTF-8"));
				xtrSettingsSpssmlStream.close();
				spssmlStream.close();
			}
			else {
				spssmlInputStream = new FileInputStream(spssmlPath);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		System.out.println("Launching Extraction on AS server...");
		Date date = new Date();
		
		// getProject throwing ApiException is treated as "project missing", and the project is
		// then created.
		try {
			asclient.getProjectApi().getProject(projectName);
			System.out.println("Use already existing " + projectName + " project.");
		}
		catch (ApiException e)
		{
			asclient.getProjectApi().createProject(projectName, null);
		}
		
		BufferedReader brCorpus = null;
		try {
			
			// With project "executeTLA" this is executeTLA/spssmlContainer; only its last part is
			// passed to the server in spssmlContainerLocation.
			Path containerPath = (new Path(projectName)).appendPart("spssmlContainer");
			
			// The lock is taken inside the try, so the finally block discards it whatever happens
			// afterwards.
			asclient.getProjectApi().lockProject(projectName, null);
			
			asclient.getContainerApi().createContainer(containerPath, ContainerApi.ContainerType.zip);
			asclient.getContainerApi().putContainerItemContent(containerPath, "pmml.xml", "application/vnd.pmml+xml", spssmlInputStream);
			
			// Corpus is either a file of <TEXT> lines or the text itself
			List<String> records = new ArrayList<String>();
			File f = new File(corpusPath);
			// An existing file is read as UTF-8, and only lines starting with <TEXT> become
			// records. For example, "<TEXT>good food</TEXT>" yields "good food". When no such file
			// exists, the argument itself is the single record.
			if(f.exists())
			{
				FileInputStream fsCorpus = new FileInputStream(corpusPath);
				DataInputStream inCorpus = new DataInputStream(fsCorpus);
				brCorpus = new BufferedReader(new InputStreamReader(inCorpus,"UTF-8"));
				String strLine;
				while ((strLine = brCorpus.readLine()) != null)
				{
					if(strLine.startsWith("<TEXT>"))
					{
						records.add(strLine.replace("</TEXT>", "").replace("<TEXT>", ""));
					}
				}
			}
			else
				records.add(corpusPath);

			Properties props = new Properties();
			
			// The records are plain strings, so only the text field is named, and no id or
			// language field is set.
			props.setProperty("inputFieldNameForId", "");
			props.setProperty("inputFieldNameForText", "text");
			props.setProperty("inputFieldNameForLanguage", "");
			
			props.setProperty("projectName", projectName);
			props.setProperty("repositoryName", projectName);
			props.setProperty("dataSourceName", projectName);
			
			props.setProperty("spssmlContainerLocation", containerPath.lastPart());
			props.setProperty("isContainer", "true");
			
			props.setProperty("mode", mode);
			
			props.setProperty("languages", lang);
			props.setProperty("template_language", lang);
			
			props.setProperty("taAqlCompil", compilMode);
			
			// Uses a non-short-circuit OR; "true" or "udf" give "true", and any other value,
			// including "TRUE", gives "false".
			props.setProperty("typing_enabled", typing.equals("true") | typing.equals("udf") ? "true" : "false");
			
			props.setProperty("debugMode", Boolean.toString(debugMode));
			
			// Both branches run the same executeTA call; -mode only selects which results are
			// fetched and how they are written.
			if(mode.equalsIgnoreCase("tla")) 
			{
				client.getTaClientApi().executeTA(props, records);

				// Get TLA nodes
				List<TLASimulationInfo> tlaSimInfos = client.getTaClientApi().getTLASimulationResults(projectName);

				// Write TLA nodes to output file
				if(outputPath!=null) {
					// Writes one line per TLAInfo, across all simulation results, using its
					// toTlaNodeString form.
					BufferedWriter bwDicoFreq = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(outputPath), "UTF-8"));
					for(TLASimulationInfo tlaSimInfo : tlaSimInfos) {
						for(TLAInfo tlaInfo : tlaSimInfo.getTLAInfos()) {
							bwDicoFreq.write(tlaInfo.toTlaNodeString());
							bwDicoFreq.newLine();
						}
					}
					bwDicoFreq.close();
				}
			}
			else
			{
				client.getTaClientApi().executeTA(props, records);
				
				// Get extracted terms
				XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
				// The config's setMinNbD is set to 1, and Integer.MAX_VALUE and 1 are passed with
				// it to getTopMostFrequentConcepts.
				config.setMinNbD(1);
				PagedResult<TermInfo> terms = client.getTaClientApi().getTopMostFrequentConcepts(projectName, config, Integer.MAX_VALUE, 1);
				
				// Write result in file
				if(outputPath!=null) {
					BufferedWriter bwDicoFreq = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(outputPath), "UTF-8"));
					for(TermInfo term : terms.getList()) {
						// Each line holds form, frequency and type separated by commas, for
						// example "service,12,Positive".
						bwDicoFreq.write(term.getForm() + "," + term.getTermFreq() + "," + term.getType());
						bwDicoFreq.newLine();
					}
					bwDicoFreq.close();
				}
			}
		}
		catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		catch (IOException e) {
			// Other I/O errors are printed, and execution continues through the finally block to
			// the completion messages.
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit from the try block, including the early return above, so the
			// project is not left locked by this run.
			asclient.getProjectApi().discardProjectLock(projectName);
			if(brCorpus!=null)
			{
				try {
					brCorpus.close();
				}
				catch (IOException e) {
				}
			}
		}
		System.out.println("...success!");
		// The elapsed time is measured from just before the project lookup, so argument parsing
		// and SPSSML preparation are not counted.
		System.out.println("Execution completed in " + TimeUtil.getElapsedTime(date));
	}
}
