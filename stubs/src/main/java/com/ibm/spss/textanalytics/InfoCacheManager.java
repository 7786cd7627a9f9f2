// Stand-in for the text engine's cache of repository information: the cache files are dropped on demand.
package com.ibm.spss.textanalytics;

import java.io.File;

public class InfoCacheManager {

	/** Deletes the "*.infocache" files of the repository, if any. */
	public static void deleteCacheFiles(String repository) {
		File[] files = new File(repository).listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (f.isFile() && f.getName().endsWith(".infocache"))
				f.delete();
	}
}
