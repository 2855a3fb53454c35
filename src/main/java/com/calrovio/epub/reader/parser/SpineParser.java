package com.calrovio.epub.reader.parser;

import android.content.Context;

import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the spine's itemrefs in order. Each idref is resolved through the manifest to an href plus
 * a media-overlay id and href.
 */
public class SpineParser {

	/***************************************************************************
	 * Properties
	 **************************************************************************/

	public ArrayList items;

	/***************************************************************************
	 * Private members
	 **************************************************************************/

	private XmlParser parser;
	private Document document;

	// Index counter for the spine items
	private int counter;

	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	public SpineParser()
	{
		parser = null;
		document = null;
		// Items and counter are set only here, so repeated parseSpine calls append items and
		// continue the index sequence.
		items = new ArrayList();
		counter = 0;
	}

	/***************************************************************************
	 * Private
	 **************************************************************************/

	/**
	 * Return the href and media-overlay attributes of the manifest item with the specified id
	 *
	 * @param idref
	 *            The idref that is also the id of a manifest item
	 * @return The href and media-overlay for the manifest item, "" each if not found
	 */
	private String[] lookupItem(String idref)
	{
		// Declare the string array to return
		String[] result = new String[2];
		// Both values start as "", so callers can use equals on them without null checks.
		result[0] = result[1] = "";

		// We have the right manifest; search for the item
		NodeList list = document.getElementsByTagName("manifest");
		if ((list == null) || (list.getLength() < 1)) return result;

		NodeList nodes = list.item(0).getChildNodes();
		final int nodeCount = nodes.getLength();
		for (int i=0; i<nodeCount; ++i)
		{
			Node node = nodes.item(i);
			if (node.getNodeName().equals("item"))
			{
				// Is it the item we seek?
				if (parser.getNodeAttribute(node, "id").equals(idref))
				{
					// Yes, place stuff into result array
					result[0] = parser.getNodeAttribute(node, "href");
					result[1] = parser.getNodeAttribute(node, "media-overlay");
					return result;
				}
			}
		}

		// Could not find the item; return ""
		return result;
	}

	/**
	 * Return the href attribute of the manifest item with the specified id
	 *
	 * @param idref
	 *            The idref that is also the id of a manifest item
	 * @return The href for the manifest item, or "" if not found
	 */
	private String getHrefById(String idref)
	{
		// Bail out if idref is empty
		if (idref.equals("")) return "";

		// We have the right manifest; search for the item
		NodeList list = document.getElementsByTagName("manifest");
		if ((list == null) || (list.getLength() < 1)) return "";

		NodeList nodes = list.item(0).getChildNodes();
		final int nodeCount = nodes.getLength();
		for (int i=0; i<nodeCount; ++i)
		{
			Node node = nodes.item(i);
			if (node.getNodeName().equals("item"))
			{
				// Is it the item we seek?
				if (parser.getNodeAttribute(node, "id").equals(idref))
				{
					// Yes, return the href attribute
					return parser.getNodeAttribute(node, "href");
				}
			}
		}
		// Could not find the item; return ""
		return "";
	}

	/***************************************************************************
	 * Public
	 **************************************************************************/

	/**
	 * Load and parse the spine
	 *
	 * @return true for success, false for failure
	 */
	public boolean parseSpine(String zipFile, String documentId, String ePubtAG, String bookID, String eUncryTag, Context context)
	{
		String content = FileUtil.readDecryptedText(zipFile, documentId, ePubtAG, bookID, eUncryTag, context);
		if (content.equals(""))
			return false;

		parser = new XmlParser(content);
		document = parser.getDocument();
		if (document == null)
			return false;

		NodeList list = document.getElementsByTagName("spine");
		// If there is no spine, then we can't, on principle, do any parsing
		if ((list == null) || (list.getLength() < 1)) return false;

		NodeList nodes = list.item(0).getChildNodes();
		final int nodeCount = nodes.getLength();
		for (int i = 0; i < nodeCount; ++i)
		{
			// Is it a spine item?
			Node node = nodes.item(i);
			if (node.getNodeName().equals("itemref"))
			{
				// Yes, extract data
				String idref = parser.getNodeAttribute(node, "idref");
				String linear = parser.getNodeAttribute(node, "linear");
				// Is a linear item?
				if (!linear.toLowerCase().equals("no"))
				{
					// Yes, lookup the item
					SpineItem spineItem = new SpineItem();

					// An idref that matches no manifest item is still added, with an href of "".
					String[] lookupResult = lookupItem(idref);
					spineItem.href = lookupResult[0];
					spineItem.mediaOverlayId = lookupResult[1];
					spineItem.mediaOverlayHref = getHrefById(lookupResult[1]);

					// Indices count only added items. For example, itemrefs a, b(linear="no"), c
					// get indices 0 and 1.
					spineItem.spineIndex = counter++;

					// Add the spine item
					items.add(spineItem);
				}
			}
		}

		// We have a parse!
		return true;
	}
}
