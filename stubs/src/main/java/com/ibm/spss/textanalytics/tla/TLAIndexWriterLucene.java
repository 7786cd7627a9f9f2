// Stand-in for the text engine's writer of one TLA pattern index of the repository: appends whole indexes to
// `<repo>/<name>`.
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexWriterLucene;

public class TLAIndexWriterLucene extends ExtractionIndexWriterLucene {

	public TLAIndexWriterLucene(StorageManagerLucene env, String name) {
		super(env, name);
	}
}
