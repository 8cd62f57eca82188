// Stand-in for NetKernel's read-only request (the host's API, see README): the request an endpoint is answering.
package org.netkernel.layer0.nkf;

public interface INKFRequestReadOnly
{
	String getArgumentValue(String aName);
	boolean argumentExists(String aName);
	String getIdentifier();
	INKFRequest getIssuableClone();
}
