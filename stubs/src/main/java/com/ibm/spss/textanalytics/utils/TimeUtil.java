// Stand-in for the text engine's timing helpers.
package com.ibm.spss.textanalytics.utils;

import java.util.Date;

public class TimeUtil {

	/** Milliseconds since the given date. */
	public static long getElapsedDuration(Date start) {
		return System.currentTimeMillis() - start.getTime();
	}

	/** Time since the given date, as H:mm:ss.SSS. */
	public static String getElapsedTime(Date start) {
		return getElapsedTime(getElapsedDuration(start));
	}

	/** A duration in milliseconds, as H:mm:ss.SSS. */
	public static String getElapsedTime(long ms) {
		return String.format("%d:%02d:%02d.%03d", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
	}
}
