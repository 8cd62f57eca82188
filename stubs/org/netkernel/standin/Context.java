// Part of the NetKernel host stand-in (see README): the context an endpoint answers its request in. It
// shares the browser's session and the HTTP request's scratch space and response state (the Exchange).
package org.netkernel.standin;

import java.nio.file.Files;
import java.util.Map;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFRequestReadOnly;
import org.netkernel.layer0.nkf.INKFResponse;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.nkf.NKFException;

class Context implements INKFRequestContext
{
	final Kernel mKernel;
	final Request mRequest;
	final Exchange mExchange;
	Response mResponse;

	Context(Kernel aKernel, Request aRequest, Exchange aExchange)
	{
		mKernel = aKernel;
		mRequest = aRequest;
		mExchange = aExchange;
	}

	public Object source(String aIdentifier) throws NKFException
	{
		return source(aIdentifier, null);
	}

	public Object source(String aIdentifier, Class aClass) throws NKFException
	{
		Object argument = aIdentifier.startsWith("arg:") ? mRequest.mArguments.get(aIdentifier.substring(4)) : null;
		if (argument instanceof Request.Value && aClass != null && aClass.isInstance(((Request.Value)argument).mRepresentation))
		{
			return ((Request.Value)argument).mRepresentation;
		}
		return transrept(((Response)sourceForResponse(aIdentifier)).mRepresentation, aClass);
	}

	/** "arg:NAME" gives the argument's value: sourced if it is an identifier, issued if it is a request. */
	public INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException
	{
		if (!aIdentifier.startsWith("arg:"))
		{
			return mKernel.issue(mKernel.request(aIdentifier, mRequest), mExchange);
		}
		Object argument = mRequest.mArguments.get(aIdentifier.substring(4));
		if (argument instanceof String)
		{
			return sourceForResponse((String)argument);
		}
		Object value = argument == null ? null : ((Request.Value)argument).mRepresentation;
		return value instanceof Request ? mKernel.issue((Request)value, mExchange) : new Response(value);
	}

	public void sink(String aIdentifier, Object aValue) throws NKFException
	{
		try
		{
			if (aIdentifier.startsWith("pds:"))
			{
				Files.createDirectories(mKernel.pds(aIdentifier).getParent());
				Files.writeString(mKernel.pds(aIdentifier), Xml.toText(aValue));
			}
			else
			{
				space(aIdentifier).put(aIdentifier.substring(aIdentifier.indexOf(':') + 1), aValue);
			}
		}
		catch (Exception e)
		{
			throw Kernel.wrap(e, aIdentifier);
		}
	}

	/** The map behind session:, scratch: and httpResponse: identifiers. */
	private Map<String, Object> space(String aIdentifier) throws NKFException
	{
		if (aIdentifier.startsWith("session:"))
		{
			return mExchange.mSession;
		}
		if (aIdentifier.startsWith("scratch:"))
		{
			return mExchange.mScratch;
		}
		if (aIdentifier.startsWith("httpResponse:"))
		{
			return mExchange.mResponseState;
		}
		throw new NKFException("EX_NOT_FOUND", "cannot write " + aIdentifier, null);
	}

	public boolean exists(String aIdentifier) throws NKFException
	{
		return space(aIdentifier).get(aIdentifier.substring(aIdentifier.indexOf(':') + 1)) != null;
	}

	public boolean delete(String aIdentifier) throws NKFException
	{
		return space(aIdentifier).remove(aIdentifier.substring(aIdentifier.indexOf(':') + 1)) != null;
	}

	public INKFRequest createRequest(String aIdentifier) throws NKFException
	{
		return mKernel.request(aIdentifier, mRequest);
	}

	public INKFRequest createRequestToEndpoint(String aEndpointId) throws NKFException
	{
		return new Request(null, mKernel.endpoint(aEndpointId), mRequest);
	}

	public Object issueRequest(INKFRequest aRequest) throws NKFException
	{
		return transrept(((Response)issueRequestForResponse(aRequest)).mRepresentation, ((Request)aRequest).mRepresentationClass);
	}

	public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException
	{
		Response response = mKernel.issue((Request)aRequest, mExchange);
		return response.copy(transrept(response.mRepresentation, ((Request)aRequest).mRepresentationClass));
	}

	/** Runs the request on another thread, in the same session. */
	public void issueAsyncRequest(INKFRequest aRequest)
	{
		mKernel.mAsync.execute(() -> {
			try
			{
				mKernel.issue((Request)aRequest, mExchange);
			}
			catch (NKFException e)
			{
				logRaw(1, e.toString());
			}
		});
	}

	/** A response is copied; a request is issued and its response copied. */
	public INKFResponse createResponseFrom(Object aRepresentation) throws NKFException
	{
		if (aRepresentation instanceof Request)
		{
			aRepresentation = mKernel.issue((Request)aRepresentation, mExchange);
		}
		mResponse = aRepresentation instanceof Response ? ((Response)aRepresentation).copy(((Response)aRepresentation).mRepresentation) : new Response(aRepresentation);
		return mResponse;
	}

	public INKFRequestReadOnly getThisRequest()
	{
		return mRequest;
	}

	public NKFException createFormattedException(String aId, String aMessageId, String aLocation, Throwable aCause, Object... aArguments)
	{
		return new NKFException(aId, mKernel.message(aMessageId == null ? aId : aMessageId, aArguments), aCause);
	}

	public void logRaw(int aLevel, String aMessage)
	{
		// The level is ignored in this stub and every message goes to standard output, whereas
		// NetKernel's logger records the message at the level given.
		System.out.println(aMessage);
	}

	public void logFormatted(int aLevel, String aMessageId, Object... aArguments)
	{
		logRaw(aLevel, mKernel.message(aMessageId, aArguments));
	}

	public Object transrept(Object aRepresentation, Class aClass) throws NKFException
	{
		return mKernel.transrept(aRepresentation, aClass);
	}

	public IKernelContext getKernelContext()
	{
		return mKernel;
	}
}
