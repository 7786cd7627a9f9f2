// Stand-in for the text engine's writer of the TLA detail index of the repository: appends whole indexes to
// `<repo>/<name>`.
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexWriterLucene;

public class TLADetailWriterLucene extends ExtractionIndexWriterLucene {

	public TLADetailWriterLucene(StorageManagerLucene env, String name) {
		super(env, name);
	}
}
