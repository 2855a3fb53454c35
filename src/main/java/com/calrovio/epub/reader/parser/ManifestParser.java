package com.calrovio.epub.reader.parser;

import android.content.Context;

import com.calrovio.epub.reader.entity.LabelPath;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the manifest and pairs each item that has a fallback attribute with the href of its
 * fallback item. Both the item's href and the fallback's href are prefixed with zipPath.
 */
public class ManifestParser {

	/***************************************************************************
	 * Properties
	 **************************************************************************/

	public ArrayList items;

	/***************************************************************************
	 * Private members
	 **************************************************************************/

	private XmlParser parser;
	private Document document;

	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	public ManifestParser()
	{
		items = null;
		parser = null;
		document = null;
	}

	/***************************************************************************
	 * Private
	 **************************************************************************/

	/**
	 * Return the href attribute of the element with the specified id
	 *
	 * @param idref
	 *            The idref that is also the id of a manifest item
	 * @return The href for the manifest item, or "" if not found
	 */
	private String getHrefById(String idref)
	{
		// This finds only elements whose id attribute the DOM treats as an ID. When the lookup
		// returns null, the fallback path ends in a bare "/".
		Element el = document.getElementById(idref);
		if (el == null) return "";
		return parser.getNodeAttribute(el, "href");
	}

	/***************************************************************************
	 * Public
	 **************************************************************************/

	/**
	 * Load and parse the manifest, collecting the items that declare a fallback
	 *
	 * @return The list of items with a fallback, or null on failure
	 */
	public ArrayList parseManifest(String zipPath, String documentId, String ePubtAG, String bookID, String eUncryTag, Context context)
	{
		String content = FileUtil.readDecryptedText(zipPath, documentId, ePubtAG, bookID, eUncryTag, context);
		if (content.equals(""))
			return null;

		parser = new XmlParser(content);
        document = parser.getDocument();
        if (document == null)
            return null;

		NodeList list = document.getElementsByTagName("manifest");
		// If there is no manifest, then we can't, on principle, do any parsing
		if ((list == null) || (list.getLength() < 1)) return null;

		NodeList nodes = list.item(0).getChildNodes();
		final int nodeCount = nodes.getLength();
		for (int i = 0; i < nodeCount; ++i)
		{
			Node node = nodes.item(i);
			if (node.getNodeName().equals("item"))
			{
				// Only items with a fallback are of interest
				String fallback = parser.getNodeAttribute(node, "fallback");
				if ((fallback != null) && (fallback.length() != 0))
				{
					String href = parser.getNodeAttribute(node, "href");
					LabelPath labelPath = new LabelPath();
					// For example, zipPath "/books/a" and href "text/ch1.xhtml" give
					// "/books/a/text/ch1.xhtml".
					labelPath.label = zipPath + "/"+href;
					labelPath.path = zipPath + "/" + getHrefById(fallback);

					// Now we have a LabelPath containing label/path
					// Add the labelPath to the manifest items array
					if (items == null) items = new ArrayList();

					items.add(labelPath);
				}
			}
		}

		// We have a parse!
		return items;
	}
}
