// Part of the NetKernel host stand-in (see README): a request for an identifier or to an endpoint, with
// arguments given as identifiers (text) or by value.
package org.netkernel.standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestReadOnly;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;

class Request implements INKFRequest, INKFRequestReadOnly
{
	/** An argument passed by value rather than as an identifier. */
	static class Value
	{
		final Object mRepresentation;

		Value(Object aRepresentation)
		{
			mRepresentation = aRepresentation;
		}
	}

	final String mIdentifier;
	final Endpoint mEndpoint;
	/** The request whose own arguments "arg:NAME" stands for. */
	private final Request mCaller;
	/** Each value is a String (an identifier) or a Value. */
	final Map<String, Object> mArguments = new LinkedHashMap<String, Object>();
	Class mRepresentationClass;

	Request(String aIdentifier, Endpoint aEndpoint, Request aCaller)
	{
		mIdentifier = aIdentifier;
		mEndpoint = aEndpoint;
		mCaller = aCaller;
	}

	public void addArgument(String aName, String aIdentifier)
	{
		if (aIdentifier != null && aIdentifier.startsWith("arg:") && mCaller != null)
		{
			Object forwarded = mCaller.mArguments.get(aIdentifier.substring(4));
			if (forwarded != null)
			{
				mArguments.put(aName, forwarded);
			}
		}
		else
		{
			mArguments.put(aName, aIdentifier);
		}
	}

	public void addArgumentByValue(String aName, Object aValue)
	{
		mArguments.put(aName, new Value(aValue));
	}

	public void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse)
	{
		addArgumentByValue(aName, ((Response)aResponse).mRepresentation);
	}

	public void setRepresentationClass(Class aClass)
	{
		mRepresentationClass = aClass;
	}

	public void setHeader(String aName, Object aValue)
	{
	}

	public String getArgumentValue(String aName)
	{
		Object argument = mArguments.get(aName);
		if (argument instanceof Value)
		{
			Object value = ((Value)argument).mRepresentation;
			return value == null ? null : value.toString();
		}
		return (String)argument;
	}

	public boolean argumentExists(String aName)
	{
		return mArguments.containsKey(aName);
	}

	/** The identifier, or the endpoint's grammar with the arguments in its captures and the rest as a query. */
	public String getIdentifier()
	{
		if (mIdentifier != null || mEndpoint == null)
		{
			return mIdentifier;
		}
		if (mEndpoint.mGrammar == null)
		{
			return "meta:" + mEndpoint.mId;
		}
		Map<String, Object> rest = new LinkedHashMap<String, Object>(mArguments);
		StringBuffer identifier = new StringBuffer();
		Matcher m = Endpoint.CAPTURE.matcher(mEndpoint.mGrammar);
		while (m.find())
		{
			String value = getArgumentValue(m.group(1));
			rest.remove(m.group(1));
			m.appendReplacement(identifier, Matcher.quoteReplacement(value == null ? "" : encode(value).replace("%2F", "/")));
		}
		m.appendTail(identifier);
		char separator = '?';
		for (String name : rest.keySet())
		{
			identifier.append(separator).append(encode(name)).append('=').append(encode(getArgumentValue(name)));
			separator = '&';
		}
		return identifier.toString();
	}

	private static String encode(String aText)
	{
		return URLEncoder.encode(String.valueOf(aText), StandardCharsets.UTF_8).replace("+", "%20");
	}

	public INKFRequest getIssuableClone()
	{
		Request clone = new Request(mIdentifier, mEndpoint, mCaller);
		clone.mArguments.putAll(mArguments);
		clone.mRepresentationClass = mRepresentationClass;
		return clone;
	}
}
