// Part of the NetKernel host stand-in (see README): loads module.xml, resolves identifiers to its endpoints
// or to the built-in spaces and services, and issues requests.
package org.netkernel.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.lucene.index.IndexWriter;
import org.netkernel.container.config.IConfiguration;
import org.netkernel.layer0.nkf.INKFRequestContext.IKernel;
import org.netkernel.layer0.nkf.INKFRequestContext.IKernelContext;
import org.netkernel.layer0.nkf.NKFException;
import org.netkernel.layer0.representation.IBinaryStreamRepresentation;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.rdbms.representation.IAspectDBConnectionPool;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Kernel implements IKernelContext, IKernel, IConfiguration
{
	private final List<Endpoint> mEndpoints = new ArrayList<Endpoint>();
	private final Map<String, Endpoint> mById = new HashMap<String, Endpoint>();
	/** Exception handlers by the deepest exception id they take; "" is the default one. */
	final Map<String, Endpoint> mHandlers = new HashMap<String, Endpoint>();
	final Map<Pattern, Endpoint> mWrappers = new LinkedHashMap<Pattern, Endpoint>();
	Endpoint mPageNotFound;
	private final Properties mMessages = new Properties();
	private final String mInstallPath;
	final ExecutorService mAsync = Executors.newCachedThreadPool();
	final Map<String, IAspectDBConnectionPool> mPools = new ConcurrentHashMap<String, IAspectDBConnectionPool>();
	final Map<String, IndexWriter> mIndexes = new HashMap<String, IndexWriter>();

	public Kernel(String aInstallPath) throws Exception
	{
		mInstallPath = new File(aInstallPath).getAbsolutePath();
		mMessages.load(Kernel.class.getResourceAsStream("/etc/messages.properties"));
		Element module = Xml.parse(new String(Kernel.class.getResourceAsStream("/module.xml").readAllBytes(), "UTF-8")).getDocumentElement();
		for (Node node = module.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				Element element = (Element)node;
				Endpoint endpoint = new Endpoint(element);
				switch (element.getTagName())
				{
					case "endpoint": mEndpoints.add(endpoint); break;
					case "exceptionHandler": mHandlers.put(element.getAttribute("exception"), endpoint); break;
					case "pageNotFound": mPageNotFound = endpoint; break;
					case "wrapper": mWrappers.put(Pattern.compile(element.getAttribute("match")), endpoint); break;
				}
				if (!endpoint.mId.isEmpty())
				{
					mById.put(endpoint.mId, endpoint);
				}
			}
		}
	}

	Endpoint endpoint(String aId) throws NKFException
	{
		Endpoint endpoint = mById.get(aId);
		if (endpoint == null)
		{
			throw new NKFException("EX_NOT_FOUND", "no endpoint " + aId, null);
		}
		return endpoint;
	}

	/** A request for an identifier; "meta:ID" names the endpoint ID. */
	Request request(String aIdentifier, Request aCaller) throws NKFException
	{
		return aIdentifier.startsWith("meta:") ? new Request(null, endpoint(aIdentifier.substring(5)), aCaller) : new Request(aIdentifier, null, aCaller);
	}

	/** The endpoint of a request, or null for the built-in spaces; adds the grammar's captures and the fixed arguments. */
	Endpoint resolve(Request aRequest)
	{
		Endpoint found = aRequest.mEndpoint;
		for (int i = 0; found == null && i < mEndpoints.size(); i++)
		{
			Map<String, String> captures = mEndpoints.get(i).match(aRequest.mIdentifier);
			if (captures != null)
			{
				found = mEndpoints.get(i);
				aRequest.mArguments.putAll(captures);
			}
		}
		if (found != null)
		{
			for (Map.Entry<String, String> fixed : found.mFixed.entrySet())
			{
				aRequest.mArguments.putIfAbsent(fixed.getKey(), fixed.getValue());
			}
		}
		return found;
	}

	Response issue(Request aRequest, Exchange aExchange) throws NKFException
	{
		Context context = new Context(this, aRequest, aExchange);
		try
		{
			Endpoint endpoint = resolve(aRequest);
			if (endpoint == null)
			{
				return space(context, aRequest.mIdentifier);
			}
			if (endpoint.mAccessor == null)
			{
				return space(context, endpoint.mResource.isEmpty() ? aRequest.getIdentifier() : endpoint.mResource);
			}
			// Unlike NetKernel, which passes SINK, EXISTS, DELETE and NEW requests to an
			// accessor's onSink, onExists, onDelete and onNew, this issue only ever calls
			// onSource, whatever the caller meant to do.
			endpoint.mAccessor.onSource(context);
			return context.mResponse == null ? new Response(null) : context.mResponse;
		}
		catch (Exception e)
		{
			throw wrap(e, aRequest.getIdentifier());
		}
	}

	static NKFException wrap(Exception aException, String aIdentifier)
	{
		return aException instanceof NKFException ? (NKFException)aException : new NKFException("EX_REQUEST_FAILED", "request for " + aIdentifier + " failed", aException);
	}

	private Response space(Context aContext, String aIdentifier) throws Exception
	{
		String rest = aIdentifier.substring(aIdentifier.indexOf(':') + 1);
		Exchange exchange = aContext.mExchange;
		if (aIdentifier.startsWith("session:"))
		{
			return new Response(exchange.mSession.get(rest));
		}
		if (aIdentifier.startsWith("scratch:") && exchange.mScratch.containsKey(rest))
		{
			return new Response(exchange.mScratch.get(rest));
		}
		if (aIdentifier.startsWith("pds:") || aIdentifier.startsWith("file:") || aIdentifier.startsWith("res:"))
		{
			InputStream in = aIdentifier.startsWith("res:") ? Kernel.class.getResourceAsStream(rest)
				: Files.newInputStream(aIdentifier.startsWith("pds:") ? pds(aIdentifier) : Paths.get(new URI(aIdentifier)));
			if (in != null)
			{
				Response response = new Response(in.readAllBytes());
				in.close();
				response.mMimeType = URLConnection.guessContentTypeFromName(rest);
				return response;
			}
		}
		if (aIdentifier.equals("httpRequest:/params") || aIdentifier.startsWith("httpRequest:/param/"))
		{
			HDSBuilder params = new HDSBuilder();
			for (String[] parameter : exchange.mParameters)
			{
				params.addNode(parameter[0], parameter[1]);
			}
			return new Response(aIdentifier.endsWith("/params") ? params.getRoot() : params.getRoot().getFirstValue(rest.substring(7)));
		}
		if (aIdentifier.equals("httpRequest:/url"))
		{
			return new Response(exchange.mUrl);
		}
		if (aIdentifier.startsWith("active:"))
		{
			return new Response(service(aContext, rest));
		}
		throw new NKFException("EX_NOT_FOUND", "nothing at " + aIdentifier, null);
	}

	private Object service(Context aContext, String aName) throws Exception
	{
		switch (aName)
		{
			case "sqlQuery":
			case "sqlUpdate":
			case "sqlBatch":
			case "sqlBooleanQuery":
				return Sql.serve(aContext, aName);
			case "textIndex":
			case "textIndexDelete":
			case "textSearch":
				return Search.serve(aContext, aName);
			case "xslt":
				return Xml.transform(aContext);
			case "exec":
				List<String> command = new ArrayList<String>();
				for (Object part : ((IHDSNode)aContext.source("arg:command", IHDSNode.class)).getValues("cmd"))
				{
					command.add(String.valueOf(part));
				}
				Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
				byte[] output = process.getInputStream().readAllBytes();
				if (process.waitFor() != 0)
				{
					throw new IOException(command + " failed: " + new String(output, "UTF-8"));
				}
				return (IBinaryStreamRepresentation)aStream -> aStream.write(output);
			case "attachGoldenThread":
			case "cutGoldenThread":
				// There is no cache, so golden threads change nothing; nor do expiry and no-cache marks
				// on responses (Response), nor request headers such as forget-dependencies (Request).
				return null;
		}
		throw new NKFException("EX_NOT_FOUND", "no service active:" + aName, null);
	}

	Object transrept(Object aRepresentation, Class aClass) throws NKFException
	{
		try
		{
			if (aClass == IAspectDBConnectionPool.class && aRepresentation != null && !(aRepresentation instanceof IAspectDBConnectionPool))
			{
				return Sql.pool(mPools, (IHDSNode)Xml.convert(aRepresentation, IHDSNode.class));
			}
			return Xml.convert(aRepresentation, aClass);
		}
		catch (Exception e)
		{
			throw wrap(e, "a " + aClass.getSimpleName());
		}
	}

	Path pds(String aIdentifier)
	{
		return Paths.get(mInstallPath, "pds", aIdentifier.substring(4));
	}

	String message(String aId, Object[] aArguments)
	{
		String text = mMessages.getProperty(aId, aId);
		return aArguments == null || aArguments.length == 0 ? text : MessageFormat.format(text, aArguments);
	}

	public IKernel getKernel()
	{
		return this;
	}

	public IConfiguration getConfiguration()
	{
		return this;
	}

	public String getInstallPath()
	{
		return mInstallPath;
	}
}
