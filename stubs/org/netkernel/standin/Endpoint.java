// Part of the NetKernel host stand-in (see README): one entry of module.xml, an accessor class or a
// resource, with an optional grammar ("{name}" up to the next "/", "{name:regex}") and fixed arguments.
package org.netkernel.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Endpoint
{
	static final Pattern CAPTURE = Pattern.compile("\\{([^}:]+)(?::([^}]*))?\\}");

	final String mId;
	final String mGrammar;
	final String mResource;
	final StandardAccessorImpl mAccessor;
	final Map<String, String> mFixed = new LinkedHashMap<String, String>();
	private Pattern mPattern;
	private final List<String> mNames = new ArrayList<String>();

	Endpoint(Element aElement) throws Exception
	{
		mId = aElement.getAttribute("id");
		mGrammar = aElement.hasAttribute("grammar") ? aElement.getAttribute("grammar") : null;
		mResource = aElement.getAttribute("resource");
		String className = aElement.getAttribute("class");
		mAccessor = className.isEmpty() ? null : (StandardAccessorImpl)Class.forName(className).getDeclaredConstructor().newInstance();
		NodeList arguments = aElement.getElementsByTagName("argument");
		for (int i = 0; i < arguments.getLength(); i++)
		{
			Element argument = (Element)arguments.item(i);
			mFixed.put(argument.getAttribute("name"), argument.getTextContent());
		}
		if (mGrammar != null)
		{
			StringBuilder regex = new StringBuilder();
			Matcher m = CAPTURE.matcher(mGrammar);
			int end = 0;
			while (m.find())
			{
				regex.append(Pattern.quote(mGrammar.substring(end, m.start()))).append('(').append(m.group(2) == null ? "[^/]*" : m.group(2)).append(')');
				mNames.add(m.group(1));
				end = m.end();
			}
			mPattern = Pattern.compile(regex.append(Pattern.quote(mGrammar.substring(end))).toString());
		}
	}

	/** The captures of an identifier (its query left out) that the grammar matches, or null. */
	Map<String, String> match(String aIdentifier)
	{
		Matcher m = mPattern == null ? null : mPattern.matcher(aIdentifier);
		if (m == null || !m.matches())
		{
			return null;
		}
		Map<String, String> captures = new LinkedHashMap<String, String>();
		for (int i = 0; i < mNames.size(); i++)
		{
			captures.put(mNames.get(i), m.group(i + 1));
		}
		return captures;
	}
}
