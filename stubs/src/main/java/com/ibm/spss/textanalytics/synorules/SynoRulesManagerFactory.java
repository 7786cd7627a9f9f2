// Stand-in for the text engine's synonym-rule manager factory (the two directories serve Japanese only: unused).
package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.Language;

public class SynoRulesManagerFactory {

	public static SynoRulesManager createSynoRulesManager(Language language, String nttDataBaseDir, String nttDataIniDir) {
		return new SynoRulesManagerDefault(language);
	}
}
