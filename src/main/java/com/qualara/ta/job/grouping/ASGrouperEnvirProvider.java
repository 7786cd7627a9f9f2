/*
 * Gives the grouping engine three resource lists (concepts, global words and normalized
 * non-linguistic items), each configured as a folder path through a setter and read back as one
 * concatenated stream. Each getter passes its path to a shared helper. The helper looks up the
 * file system service, opens every entry in the folder and chains the entries into a
 * SequenceInputStream. A setter must run before its getter, or the getter returns an empty stream.
 */
package com.qualara.ta.job.grouping;

import com.ibm.spss.textanalytics.grouping.GrouperEnvirProvider;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.List;
import java.util.Vector;

public class ASGrouperEnvirProvider extends GrouperEnvirProvider {

	private String globalWordslistPath = null;
	private String normalizedNonLingsPath  = null;
	private String conceptslistPath = null;


	public InputStream getConceptsList()throws GrouperException{
		return getMultiPartsAsInputStream(conceptslistPath);
	}

	public void setConceptsList(String listPath) {
		this.conceptslistPath = listPath;
	}

	@Override
	public InputStream getGlobalWordList() throws GrouperException {
		return getMultiPartsAsInputStream(globalWordslistPath);
	}

	public void setGlobalWordList(String wordslistPath) {
		this.globalWordslistPath = wordslistPath;
	}

	public InputStream getNormalizedNonLingsPath() throws GrouperException{
		return getMultiPartsAsInputStream(normalizedNonLingsPath);
	}

	public void setNormalizedNonLingsPath(String normalizedNonLingsPath) {
		this.normalizedNonLingsPath = normalizedNonLingsPath;
	}

	/**
	 * A null or missing path leaves the vector empty, so the returned stream reports end-of-stream
	 * at once. Parts are read in the order readFolder lists them, and all of them are opened
	 * before any data is read.
	 */
	private InputStream getMultiPartsAsInputStream(String fileName) {
    	FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
    	Vector<InputStream> lparts = new Vector<InputStream>();
    	if (fileName != null && fs.exists(new Path(fileName))) {
    		List<Path> lpath = fs.readFolder(new Path(fileName));
    		for(Path path : lpath) {
    			// Each listed entry is treated as a name relative to the folder and appended to
    			// the folder path to build the file to open.
    			lparts.add(fs.readFile(new Path(fileName).appendPart(path.asString())));
    		}
    	}
		return new SequenceInputStream(lparts.elements());
	}
}
