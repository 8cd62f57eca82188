// Stand-in for NetKernel's RDBMS utilities (the host's API, see README).
package org.netkernel.rdbms.util;

public class RDBMSUtil
{
	/** Doubles single quotes, so the value stays inside an SQL string literal. */
	public static String inEscape(String aValue)
	{
		return aValue.replace("'", "''");
	}
}
