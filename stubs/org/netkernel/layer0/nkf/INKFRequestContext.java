// Stand-in for NetKernel's request context (the host's API, see README): what an endpoint uses to reach everything else.
package org.netkernel.layer0.nkf;

import org.netkernel.container.config.IConfiguration;

public interface INKFRequestContext
{
	Object source(String aIdentifier) throws NKFException;
	Object source(String aIdentifier, Class aClass) throws NKFException;
	INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException;
	void sink(String aIdentifier, Object aValue) throws NKFException;
	boolean exists(String aIdentifier) throws NKFException;
	boolean delete(String aIdentifier) throws NKFException;
	INKFRequest createRequest(String aIdentifier) throws NKFException;
	INKFRequest createRequestToEndpoint(String aEndpointId) throws NKFException;
	Object issueRequest(INKFRequest aRequest) throws NKFException;
	INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException;
	void issueAsyncRequest(INKFRequest aRequest) throws NKFException;
	INKFResponse createResponseFrom(Object aRepresentation) throws NKFException;
	INKFRequestReadOnly getThisRequest();
	NKFException createFormattedException(String aId, String aMessageId, String aLocation, Throwable aCause, Object... aArguments);
	void logRaw(int aLevel, String aMessage);
	void logFormatted(int aLevel, String aMessageId, Object... aArguments);
	Object transrept(Object aRepresentation, Class aClass) throws NKFException;
	IKernelContext getKernelContext();

	interface IKernelContext
	{
		IKernel getKernel();
	}

	interface IKernel
	{
		IConfiguration getConfiguration();
	}
}
