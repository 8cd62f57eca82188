// Stand-in for NetKernel's utilities (the host's API, see README).
package org.netkernel.layer0.util;

public class Utils
{
	/** The values' text, separated by spaces; aSize is the buffer's starting size. */
	public static String arrayToString(Object[] aArray, int aSize)
	{
		StringBuilder sb = new StringBuilder(aSize);
		for (Object value : aArray)
		{
			sb.append(sb.length() > 0 ? " " : "").append(value);
		}
		return sb.toString();
	}
}
