// Stand-in for NetKernel's response (the host's API, see README). There is no cache, so expiry and
// no-cache marks are kept but change nothing.
package org.netkernel.layer0.nkf;

public interface INKFResponse extends INKFResponseReadOnly
{
	void setHeader(String aName, Object aValue);
	void setExpiry(int aType);
	void setExpiry(int aType, long aTime);
	void setNoCache();
	void setMimeType(String aMimeType);
}
