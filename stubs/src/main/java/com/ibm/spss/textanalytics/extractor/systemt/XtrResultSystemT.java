// Stand-in for the text engine's SystemT result; here only the empty result that is indexed instead of a real one.
package com.ibm.spss.textanalytics.extractor.systemt;

import com.ibm.spss.textanalytics.XtrResult;

public class XtrResultSystemT extends XtrResult {

	public XtrResultSystemT() {
		super();
	}
}
