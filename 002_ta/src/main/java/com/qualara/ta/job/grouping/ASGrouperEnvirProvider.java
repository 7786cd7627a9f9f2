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
	// List of global words : Sources
	private String globalWordslistPath = null;
	// List of normalized non ling : Sources
	private String normalizedNonLingsPath = null;

	// List of concepts. Forms are normalized.
	private String conceptslistPath = null;

	public ASGrouperEnvirProvider() {
		super();
	}

	@Override
	public InputStream getConceptsList() throws GrouperException {
		return getMultiPartsAsInputStream(conceptslistPath);
	}

	public void setConceptsList(String conceptslistPath) {
		this.conceptslistPath = conceptslistPath;
	}

	@Override
	public InputStream getGlobalWordList() throws GrouperException {
		return getMultiPartsAsInputStream(globalWordslistPath);
	}

	public void setGlobalWordList(String globalWordslistPath) {
		this.globalWordslistPath = globalWordslistPath;
	}

	public InputStream getNormalizedNonLingsPath() throws GrouperException {
		return getMultiPartsAsInputStream(normalizedNonLingsPath);
	}

	public void setNormalizedNonLingsPath(String normalizedNonLingsPath) {
		this.normalizedNonLingsPath = normalizedNonLingsPath;
	}

	/**
	 * Returns all files of the given folder merged as one input stream, or null if no folder is given.
	 * 
	 * @param fileName folder to read
	 */
	private InputStream getMultiPartsAsInputStream(String fileName) {
		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		if (fileName != null) {
			Vector<InputStream> lparts = new Vector<InputStream>();
			List<Path> lpath = fs.readFolder(new Path(fileName));
			for (Path path : lpath) {
				lparts.add(fs.readFile(new Path(fileName).appendPart(path.asString())));
			}
			return new SequenceInputStream(lparts.elements());
		}
		return null;
	}
}
