// Part of the NetKernel host stand-in (see README): a representation with its mime type and headers.
package org.netkernel.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.netkernel.layer0.nkf.INKFResponse;

class Response implements INKFResponse
{
	final Object mRepresentation;
	String mMimeType;
	final Map<String, Object> mHeaders = new LinkedHashMap<String, Object>();

	Response(Object aRepresentation)
	{
		mRepresentation = aRepresentation;
	}

	Response copy(Object aRepresentation)
	{
		Response copy = new Response(aRepresentation);
		copy.mMimeType = mMimeType;
		copy.mHeaders.putAll(mHeaders);
		return copy;
	}

	public void setHeader(String aName, Object aValue)
	{
		mHeaders.put(aName, aValue);
	}

	/**
	 * Expiry and no-cache calls do nothing in this stub, unlike NetKernel, where they govern how
	 * long the response is cached.
	 */
	public void setExpiry(int aType)
	{
	}

	public void setExpiry(int aType, long aTime)
	{
	}

	public void setNoCache()
	{
	}

	public void setMimeType(String aMimeType)
	{
		mMimeType = aMimeType;
	}
}
