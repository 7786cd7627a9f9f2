/*
 * Joins the step lines into one newline-separated block, logs it at INFO and appends it to
 * summary.txt under the given directory; any file error is rethrown as a RuntimeException.
 */
package com.qualara.ta.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TASummary {

	private static final Logger log = Logger.getLogger(TASummary.class);
	
	public static void addSummary(List<String> summary, String localFinalRepositoryPath) {
		
		String s = "\n";
		for(String step: summary) {
			s += step + "\n";
		}
		s+="\n";
		if (log.isEnabledFor(Level.INFO))
			log.info(s);

		File file = new File(localFinalRepositoryPath);
		// mkdir creates only the last directory level, and its result is ignored; if a parent is
		// missing, the FileOutputStream below throws FileNotFoundException.
		file.mkdir();

		FileOutputStream fsummary;
		try {
			// Opened in append mode, so each call adds a block instead of replacing the file;
			// getBytes encodes with the platform default charset.
			fsummary = new FileOutputStream(new File(localFinalRepositoryPath + "/summary.txt"), true);
			fsummary.write(s.getBytes());
			fsummary.close();
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}
}
