// Stand-in for NetKernel's kernel configuration (the host's API, see README).
package org.netkernel.container.config;

public interface IConfiguration
{
	String getInstallPath();
}
