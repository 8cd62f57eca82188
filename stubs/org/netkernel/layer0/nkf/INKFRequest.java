// Stand-in for NetKernel's request (the host's API, see README): an identifier with arguments, to be issued.
package org.netkernel.layer0.nkf;

public interface INKFRequest
{
	void addArgument(String aName, String aIdentifier) throws NKFException;
	void addArgumentByValue(String aName, Object aValue) throws NKFException;
	void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse) throws NKFException;
	void setRepresentationClass(Class aClass);
	void setHeader(String aName, Object aValue);
	String getIdentifier();
}
