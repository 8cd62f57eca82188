// Stand-in for NetKernel's boot utilities (the host's API, see README).
package org.netkernel.layer0.boot;

import org.netkernel.container.config.IConfiguration;

public class BootUtils
{
	public static String getInstallPath(IConfiguration aConfiguration)
	{
		return aConfiguration.getInstallPath();
	}
}
