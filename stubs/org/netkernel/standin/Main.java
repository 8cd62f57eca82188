// The start of the NetKernel host stand-in (see README): loads module.xml and serves the gallery over HTTP
// on localhost. Settings (system properties): port (8080) and install, the install directory (./install).
package org.netkernel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.netkernel.layer0.nkf.NKFException;
import org.netkernel.layer0.representation.IBinaryStreamRepresentation;
import org.netkernel.layer0.representation.WrappedThrowable;

public class Main implements HttpHandler
{
	private static final Pattern COOKIE = Pattern.compile("NKSESSION=([\\w-]+)");
	private static final String HEADER = "httpResponse:/header/";

	private final Kernel mKernel;
	private final Map<String, Map<String, Object>> mSessions = new ConcurrentHashMap<String, Map<String, Object>>();

	private Main(Kernel aKernel)
	{
		mKernel = aKernel;
	}

	public static void main(String[] aArguments) throws Exception
	{
		int port = Integer.getInteger("port", 8080);
		start(port, System.getProperty("install", "install"));
		System.out.println("the gallery is at http://localhost:" + port + "/photonk/");
	}

	public static HttpServer start(int aPort, String aInstallPath) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new Main(new Kernel(aInstallPath)));
		server.start();
		return server;
	}

	public void handle(HttpExchange aHttp)
	{
		try
		{
			respond(aHttp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				aHttp.sendResponseHeaders(500, -1);
			}
			catch (Exception ignored)
			{
				// the response was already under way
			}
		}
		finally
		{
			aHttp.close();
		}
	}

	private void respond(HttpExchange aHttp) throws Exception
	{
		Matcher cookie = COOKIE.matcher(String.valueOf(aHttp.getRequestHeaders().getFirst("Cookie")));
		Map<String, Object> session = cookie.find() ? mSessions.get(cookie.group(1)) : null;
		if (session == null)
		{
			String id = UUID.randomUUID().toString();
			session = Collections.synchronizedMap(new HashMap<String, Object>());
			// Sessions are kept in this map for the life of the server and never expire here,
			// unlike NetKernel's session overlay, which drops a session after it has been idle for
			// its timeout.
			mSessions.put(id, session);
			aHttp.getResponseHeaders().add("Set-Cookie", "NKSESSION=" + id + "; Path=/");
		}
		URI uri = aHttp.getRequestURI().normalize();
		List<String[]> parameters = new ArrayList<String[]>();
		addParameters(uri.getRawQuery(), parameters);
		addParameters(new String(aHttp.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parameters);
		Exchange exchange = new Exchange(session, parameters, "http://" + aHttp.getRequestHeaders().getFirst("Host") + aHttp.getRequestURI());

		// the page request; XRL runs in its context, so that "arg:NAME" names its arguments
		Request page = new Request("res:" + uri.getPath(), null, null);
		for (String[] parameter : parameters)
		{
			page.mArguments.putIfAbsent(parameter[0], parameter[1]);
		}
		Context context = new Context(mKernel, page, exchange);
		boolean known = uri.getPath().startsWith("/photonk/") && (mKernel.resolve(page) != null || !uri.getPath().endsWith("/") && Kernel.class.getResource(uri.getPath()) != null);
		Request request = known ? page : new Request(page.mIdentifier, mKernel.mPageNotFound, null);
		for (Map.Entry<Pattern, Endpoint> wrapper : mKernel.mWrappers.entrySet())
		{
			if (wrapper.getKey().matcher(page.mIdentifier).matches())
			{
				Request wrapped = new Request(null, wrapper.getValue(), null);
				wrapped.addArgumentByValue("operand", request);
				request = wrapped;
			}
		}
		Response response;
		int status = 200;
		try
		{
			response = render(mKernel.issue(request, exchange), context);
		}
		catch (NKFException e)
		{
			Request handler = new Request(page.mIdentifier, mKernel.mHandlers.getOrDefault(e.getDeepestId(), mKernel.mHandlers.get("")), null);
			handler.addArgumentByValue("exception", new WrappedThrowable(e));
			response = render(mKernel.issue(handler, exchange), context);
			status = 500;
		}

		Object code = exchange.mResponseState.get("/code");
		Object redirect = exchange.mResponseState.get("/redirect");
		if (code != null)
		{
			status = ((Number)code).intValue();
		}
		if (redirect != null)
		{
			status = 302;
			aHttp.getResponseHeaders().add("Location", redirect.toString().replaceFirst("^res:", ""));
		}
		for (Map.Entry<String, Object> header : response.mHeaders.entrySet())
		{
			Object value = header.getValue();
			aHttp.getResponseHeaders().add(header.getKey().replace(HEADER, ""), value instanceof Number
				? DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(((Number)value).longValue()).atZone(ZoneOffset.UTC)) : String.valueOf(value));
		}
		if (response.mMimeType != null)
		{
			aHttp.getResponseHeaders().add("Content-Type", response.mMimeType);
		}
		byte[] body = (byte[])response.mRepresentation;
		aHttp.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		aHttp.getResponseBody().write(body);
	}

	private static void addParameters(String aEncoded, List<String[]> aParameters)
	{
		for (String pair : aEncoded == null || aEncoded.isEmpty() ? new String[0] : aEncoded.split("&"))
		{
			String[] parts = pair.split("=", 2);
			aParameters.add(new String[] { URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "" });
		}
	}

	/** The response as bytes: XML pages after the XRL pass, as HTML. */
	private static Response render(Response aResponse, Context aPage) throws Exception
	{
		Object representation = aResponse.mRepresentation;
		Response rendered;
		if (Xml.isXml(representation, aResponse.mMimeType))
		{
			rendered = aResponse.copy(Xml.html(Xml.xrl(representation, aPage)));
			rendered.mMimeType = "text/html; charset=UTF-8";
		}
		else if (representation instanceof IBinaryStreamRepresentation)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			((IBinaryStreamRepresentation)representation).write(bytes);
			rendered = aResponse.copy(bytes.toByteArray());
			rendered.mMimeType = "application/xml";
		}
		else
		{
			rendered = aResponse.copy(representation instanceof byte[] ? representation : String.valueOf(representation == null ? "" : representation).getBytes(StandardCharsets.UTF_8));
		}
		return rendered;
	}
}
