// Part of the NetKernel host stand-in (see README): representation conversion (XML text, DOM and HDS),
// the active:xslt service on JAXP, and the XRL pass that every XML page takes before it is sent.
package org.netkernel.standin;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.layer0.representation.impl.HDSNode;
import org.netkernel.layer0.util.XMLUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Xml
{
	private static final String XRL = "http://netkernel.org/xrl";

	static Document parse(String aText) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(aText)));
	}

	static Object convert(Object aRepresentation, Class aClass) throws Exception
	{
		if (aClass == null || aRepresentation == null || aClass.isInstance(aRepresentation))
		{
			return aRepresentation;
		}
		if (aClass == IHDSNode.class)
		{
			HDSBuilder builder = new HDSBuilder();
			toHDS(toNode(aRepresentation), builder);
			return builder.getRoot();
		}
		if (aClass == Document.class)
		{
			return toNode(aRepresentation);
		}
		if (aClass == String.class)
		{
			return toText(aRepresentation);
		}
		throw new IllegalArgumentException("no conversion from " + aRepresentation.getClass().getName() + " to " + aClass.getName());
	}

	static boolean isXml(Object aRepresentation, String aMimeType)
	{
		return aRepresentation instanceof Node || aRepresentation instanceof IHDSNode
			|| (aRepresentation instanceof byte[] && aMimeType != null && aMimeType.contains("xml"))
			|| (aRepresentation instanceof String && ((String)aRepresentation).startsWith("<"));
	}

	static String toText(Object aRepresentation) throws Exception
	{
		if (aRepresentation instanceof byte[])
		{
			return new String((byte[])aRepresentation, "UTF-8");
		}
		if (aRepresentation instanceof IHDSNode)
		{
			StringBuilder text = new StringBuilder();
			for (IHDSNode child : ((IHDSNode)aRepresentation).getChildren())
			{
				write(child, text);
			}
			return text.toString();
		}
		if (aRepresentation instanceof Node)
		{
			StringWriter text = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource((Node)aRepresentation), new StreamResult(text));
			return text.toString();
		}
		return String.valueOf(aRepresentation);
	}

	/** HDS as XML: "@x" children are attributes; a root with several children gives a fragment. */
	static Node toNode(Object aRepresentation) throws Exception
	{
		if (aRepresentation instanceof Node)
		{
			return (Node)aRepresentation;
		}
		if (aRepresentation instanceof IHDSNode && ((IHDSNode)aRepresentation).getChildren().length != 1)
		{
			Element wrapper = parse("<hds>" + toText(aRepresentation) + "</hds>").getDocumentElement();
			DocumentFragment fragment = wrapper.getOwnerDocument().createDocumentFragment();
			while (wrapper.hasChildNodes())
			{
				fragment.appendChild(wrapper.getFirstChild());
			}
			return fragment;
		}
		return parse(toText(aRepresentation));
	}

	private static void write(IHDSNode aNode, StringBuilder aText)
	{
		String name = ((HDSNode)aNode).getName();
		aText.append('<').append(name);
		for (IHDSNode child : aNode.getChildren())
		{
			if (((HDSNode)child).getName().startsWith("@"))
			{
				aText.append(' ').append(((HDSNode)child).getName().substring(1)).append("=\"").append(escape(child.getValue())).append('"');
			}
		}
		aText.append('>').append(escape(aNode.getValue()));
		for (IHDSNode child : aNode.getChildren())
		{
			if (!((HDSNode)child).getName().startsWith("@"))
			{
				write(child, aText);
			}
		}
		aText.append("</").append(name).append('>');
	}

	private static String escape(Object aValue)
	{
		return aValue == null ? "" : aValue.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Elements become nodes, attributes "@name" nodes; an element without child elements keeps its text. */
	private static void toHDS(Node aNode, HDSBuilder aBuilder)
	{
		for (Node child = aNode.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				Element element = (Element)child;
				aBuilder.pushNode(element.getTagName(), element.getElementsByTagName("*").getLength() == 0 ? element.getTextContent() : null);
				NamedNodeMap attributes = element.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++)
				{
					aBuilder.addNode("@" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
				}
				toHDS(element, aBuilder);
				aBuilder.popNode();
			}
		}
	}

	/** active:xslt: the operator applied to the operand; every other argument is a parameter. */
	static Object transform(Context aContext) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(toText(aContext.source("arg:operator")))));
		for (String name : aContext.mRequest.mArguments.keySet())
		{
			if (!name.equals("operator") && !name.equals("operand"))
			{
				Object value = aContext.source("arg:" + name);
				transformer.setParameter(name, value instanceof IHDSNode || value instanceof Node ? toNode(value) : String.valueOf(value));
			}
		}
		Object operand = aContext.source("arg:operand");
		DOMResult result = new DOMResult();
		transformer.transform(new DOMSource(operand == null ? XMLUtils.newDocument() : toNode(operand)), result);
		return result.getNode();
	}

	/** Replaces xrl:include elements by what they name, turns xrl:resolve markup into browser URLs, and drops the rest of XRL. */
	static Document xrl(Object aRepresentation, Context aPage) throws Exception
	{
		Document page = (Document)toNode(aRepresentation);
		NodeList includes = page.getElementsByTagNameNS(XRL, "include");
		while (includes.getLength() > 0)
		{
			Element include = (Element)includes.item(0);
			Response included = aPage.mKernel.issue(request(include, aPage), aPage.mExchange);
			Object representation = included.mRepresentation;
			Node node = isXml(representation, included.mMimeType) ? toNode(representation) : page.createTextNode(toText(representation));
			node = page.importNode(node instanceof Document ? ((Document)node).getDocumentElement() : node, true);
			include.getParentNode().replaceChild(node, include);
		}
		NodeList resolves = page.getElementsByTagNameNS(XRL, "resolve");
		while (resolves.getLength() > 0)
		{
			Element resolve = (Element)resolves.item(0);
			String xpath = resolve.getElementsByTagNameNS(XRL, "xpath").item(0).getTextContent();
			((Node)XPathFactory.newInstance().newXPath().evaluate(xpath, resolve, XPathConstants.NODE)).setTextContent(url(request(resolve, aPage)));
			resolve.getParentNode().removeChild(resolve);
		}
		NodeList elements = page.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element)elements.item(i);
			String attribute = element.getAttributeNS(XRL, "resolve");
			Request target = attribute.isEmpty() ? null : aPage.mKernel.request(element.getAttribute(attribute), aPage.mRequest);
			NamedNodeMap attributes = element.getAttributes();
			for (int j = attributes.getLength() - 1; j >= 0; j--)
			{
				Attr markup = (Attr)attributes.item(j);
				if (XRL.equals(markup.getNamespaceURI()) || XRL.equals(markup.getValue()) && XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(markup.getNamespaceURI()))
				{
					if (target != null && markup.getLocalName().startsWith("argument-"))
					{
						target.addArgument(markup.getLocalName().substring(9), markup.getValue());
					}
					element.removeAttributeNode(markup);
				}
			}
			if (target != null)
			{
				element.setAttribute(attribute, url(target));
			}
		}
		return page;
	}

	/** The request that an xrl:include or xrl:resolve element names; "arg:NAME" is the page's argument NAME. */
	private static Request request(Element aElement, Context aPage) throws Exception
	{
		Request request = aPage.mKernel.request(aElement.getElementsByTagNameNS(XRL, "identifier").item(0).getTextContent(), aPage.mRequest);
		NodeList arguments = aElement.getElementsByTagNameNS(XRL, "argument");
		for (int i = 0; i < arguments.getLength(); i++)
		{
			request.addArgument(((Element)arguments.item(i)).getAttribute("name"), arguments.item(i).getTextContent());
		}
		return request;
	}

	/** Identifiers shown to a browser drop the res: prefix. */
	static String url(Request aRequest)
	{
		String identifier = aRequest.getIdentifier();
		return identifier.startsWith("res:") ? identifier.substring(4) : identifier;
	}

	static byte[] html(Node aNode) throws Exception
	{
		StringWriter text = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "html");
		transformer.transform(new DOMSource(aNode), new StreamResult(text));
		return text.toString().getBytes("UTF-8");
	}
}
