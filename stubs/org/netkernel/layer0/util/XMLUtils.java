// Stand-in for NetKernel's XML utilities (the host's API, see README).
package org.netkernel.layer0.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XMLUtils
{
	public static Document newDocument() throws ParserConfigurationException
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}
}
