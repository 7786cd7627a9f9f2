/*
 * Defines two four-character link markers and their common length.
 */
package com.qualara.ta.common;

public class TLLinksConstants {

	public static final String HAS_GEN_FLAG		= "-G->";
	public static final String HAS_GEN_SEM_FLAG	= "-S->";

	public static final int flagLength = HAS_GEN_FLAG.length();

}
