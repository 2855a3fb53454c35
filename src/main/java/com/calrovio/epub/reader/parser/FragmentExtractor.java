package com.calrovio.epub.reader.parser;

import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FragmentExtractor {
	/**
	 * Turns one parser feature off. A parser that lacks the feature is ignored, so extraction
	 * still proceeds.
	 */
	private static void disableFeature(DocumentBuilderFactory dbf, String feature)
	{
		try
		{
			dbf.setFeature(feature, false);
		}
		catch (ParserConfigurationException ex)
		{	// The parser does not offer this feature
		}
	}

	/**
	 * Keeps only the element whose id equals fragment, placing a deep copy of it as the sole child
	 * of body. Returns "" when parsing or output fails.
	 */
	public static String extractFragment(String html, String fragment)
	{
		Document xmlDocument;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Stops the parser from loading external entities referenced by the html.
			disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
			disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
			dbf.setXIncludeAware(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(html));
			xmlDocument = db.parse(is);
			xmlDocument.getDocumentElement().normalize();
		}
		catch (Exception ex)
		{	// Not much we can do, return nothing
			return "";
		}

		try{

			// If the fragment or the body can't be found, the html is returned unchanged
			Element targetElement = xmlDocument.getElementById(fragment);
			if (targetElement == null) return html;

			NodeList list = xmlDocument.getElementsByTagName("body");
			if ((list == null) || (list.getLength() == 0)) return html;
			Node bodyNode = list.item(0);

			list = bodyNode.getChildNodes();
			if ((list == null) || (list.getLength() == 0)) return html;

			// Now bodyNode = body, targetElement = node that we seek

			// Clone targetElement, remove child nodes from body, append clone
			Node targetNode = targetElement.cloneNode(true);
			// Removes from the end because the child list is live, and removing from the front
			// would shift the remaining indices.
			for (int pos=list.getLength()-1; pos>=0; --pos)
				bodyNode.removeChild(list.item(pos));
			bodyNode.appendChild(targetNode);

			// Now output the body node as XML...
			String result = ReaderUtil.documentToString(xmlDocument);
			// Finally, return the result
			return result;
		}
		catch (Exception ex)
		{
			return "";
		}
	}
}
