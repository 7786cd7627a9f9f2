// Stand-in for the TA client API: runs TA in-process and reads its results from the final repository.
package com.qualara.ae.taclient;

import java.util.List;
import java.util.Properties;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;
import com.qualara.ae.taclient.local.LocalServer;

public class TaClientApi {

	/** One TA run of the project props "projectName" over the records; ApiException when it fails. */
	public void executeTA(Properties props, List<String> records) {
		LocalServer.executeTA(props, records);
	}

	/** The TLA instances of the project's repository, in one simulation. */
	public List<TLASimulationInfo> getTLASimulationResults(String project) {
		return LocalServer.getTLASimulationResults(project);
	}

	/** One page (1-based) of the project's lead terms, most frequent first. */
	public PagedResult<TermInfo> getTopMostFrequentConcepts(String project, XtrTopMostFreqConfig config, int max, int page) {
		return LocalServer.getTopMostFrequentConcepts(project, config, max, page);
	}
}
