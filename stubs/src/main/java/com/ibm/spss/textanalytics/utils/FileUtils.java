// Stand-in for the text engine's file helpers.
package com.ibm.spss.textanalytics.utils;

import java.io.File;

public class FileUtils {

	/** Deletes a file or a folder tree; the folder itself only if includingItself. Silent if the path is missing. */
	public static void deletePath(String path, boolean includingItself) {
		File f = new File(path);
		if (!f.exists())
			return;
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				deletePath(child.getPath(), true);
		if (includingItself)
			f.delete();
	}
}
