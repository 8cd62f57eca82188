// Stand-in for NetKernel's read-only response (the host's API, see README).
package org.netkernel.layer0.nkf;

public interface INKFResponseReadOnly
{
}
