/*
 * Builds navigation lists from either an NCX file or an EPUB 3 navigation document. parseNavFile
 * reads and parses the file, keeps its path in baseHref, and chooses the format by looking for
 * exactly one ncx element, first unprefixed and then with the "ncx:" prefix. parseNcx walks
 * navPoint trees into toc, while parseNavDocument sends each nav chosen by its epub:type into toc,
 * landmarks, pageList or illustrations through parseList and parseListItem. One running index
 * numbers the entries of every list. The public lists are created once in the constructor and no
 * method here clears them, so a reused parser appends to earlier results.
 */
package com.calrovio.epub.reader.parser;

import android.content.Context;

import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TocParser {
	/***************************************************************************
	 * Properties
	 **************************************************************************/

	public ArrayList toc;
	public ArrayList landmarks;
	public ArrayList pageList;
	public ArrayList illustrations;

	/***************************************************************************
	 * Private members
	 **************************************************************************/

	// Used by the parser...
	private XmlParser parser;
	/**
	 * Shared by every list this parser fills, so tocIndex is unique across toc, landmarks,
	 * pageList and illustrations rather than restarting per list.
	 */
	private int index;
	/**
	 * Path of the navigation file; parseListItem uses its file name to prefix hrefs that are a
	 * bare fragment.
	 */
	private String baseHref;

	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	public TocParser()
	{
		parser = null;
		index = 0;
		baseHref = "";

		toc = new ArrayList();
		landmarks = new ArrayList();
		pageList = new ArrayList();
		illustrations = new ArrayList();
	}

	/***************************************************************************
	 * Private
	 **************************************************************************/

	private void parseList(ArrayList list, Node listNode, int level)
	{
		// Only li children become entries; any other direct child of the ol is skipped.
		NodeList nodes = listNode.getChildNodes();
		final int nodeCount = nodes.getLength();
		for (int i=0; i<nodeCount; ++i)
		{
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();

			if (nodeName.equals("li"))
				parseListItem(list, node, level);
		}
	}

	/**
	 * An item is added as soon as both navLabel and content have been seen, checked after each
	 * child. When they come before any nested navPoint, the parent is therefore added ahead of its
	 * children, and each nested navPoint is one level deeper.
	 */
	private void parseNavPoint(Node navNode, int level, String ns)
	{
		NodeList nodes = navNode.getChildNodes();
		final int nodeCount = nodes.getLength();
		boolean labelFound = false;
		boolean contentFound = false;
		TocItem tocItem = new TocItem();
		tocItem.depth = level;
		tocItem.playOrder = ReaderUtil.parseIntOrZero(parser.getNodeAttribute(navNode, "playOrder"));
		for (int i=0; i<nodeCount; ++i)
		{
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();
			if (nodeName.equals("#text")) continue;

			// ns is "" or "ncx:", so prefixed documents are matched as, for example,
			// "ncx:navLabel".
			if (nodeName.equals(ns + "navLabel"))
			{	// We have a label, now get the embedded text
				tocItem.title = parser.getChildText(node, ns + "text");
				labelFound = true;
			}
			if (nodeName.equals(ns + "content"))
			{	// We have a content item
				tocItem.src = parser.getNodeAttribute(node, "src");
				contentFound = true;
			}

			// The flags are cleared after the item is added.
			if ((labelFound) && (contentFound))
			{	//Yes, we can make use of this
				labelFound = false;
				contentFound = false;
				tocItem.tocIndex = index++;
				toc.add(tocItem);
			}
			if (nodeName.equals(ns + "navPoint"))
			{	// We have a nested navPoint
				parseNavPoint(node, level+1, ns);
			}
		}
	}

	/**
	 * Each a becomes a linked entry, a nested ol is walked one level deeper, and any other element
	 * (a span heading, for instance) becomes an entry with an empty src. tocIndex is zero-based
	 * and playOrder is index + 1.
	 */
	private void parseListItem(ArrayList list, Node listItemNode, int level)
	{
		NodeList nodes = listItemNode.getChildNodes();
		final int nodeCount = nodes.getLength();
		for (int i=0; i<nodeCount; ++i)
		{
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();

			if (nodeName.equals("a"))
			{
				String href = parser.getNodeAttribute(node, "href");
				String label = node.getTextContent();
				// A bare fragment refers to the navigation file itself
				if (href.startsWith("#"))
					href = baseHref.substring(baseHref.lastIndexOf('/')+1) + href;
				TocItem tocItem = new TocItem();
				tocItem.depth = level;
				tocItem.title = label;
				tocItem.src = href;
				tocItem.tocIndex = index;
				tocItem.playOrder = index+1;
				++index;
				list.add(tocItem);
			}
			else
			{
				if (nodeName.equals("ol"))
				{
					parseList(list, node, level+1);
				}
				else
				{
					if (!nodeName.equals("#text"))
					{
						String label = node.getTextContent();
						TocItem tocItem = new TocItem();
						tocItem.depth = level;
						tocItem.title = label;
						tocItem.src = "";
						tocItem.tocIndex = index;
						tocItem.playOrder = index+1;
						++index;
						list.add(tocItem);
					}
				}
			}
		}
	}

	/***************************************************************************
	 * Public
	 **************************************************************************/

	public boolean parseNavFile(String basePath, String ncxPath, String epubTag, String bookID, String eUncryTag, Context context)
	{
		// ncxPath = path to and filename of the NCX file

		if (ncxPath.equals("")) return false;

		String content = FileUtil.readDecryptedText(basePath, ncxPath, epubTag, bookID, eUncryTag, context);
		if (content.equals(""))
			return false;

		parser = new XmlParser(content);
		Document document = parser.getDocument();
		if (document == null)
			return false;

		baseHref = ncxPath;
		NodeList list;

		// Obtain root
		list = document.getElementsByTagName("ncx");
		if (list == null)
			return false;
		String ns = "";
		// Exactly one ncx element selects NCX parsing; with none, the prefixed name is tried, and
		// with two or more the file is treated as a navigation document.
		boolean isNcx = list.getLength() == 1;
		if (list.getLength() == 0)
		{
			ns = "ncx:";
            list = document.getElementsByTagName(ns + "ncx");
            if (list == null)
                return false;
			isNcx = list.getLength() == 1;
		}

		if (isNcx)
			return parseNcx(document, ns);
		else
			return parseNavDocument(document);
	}

	public boolean parseNavDocument(Document document)
	{
		// The document must contain html
		if (document.getElementsByTagName("html") == null)
			return false;

		// Each of the four passes below takes the first nav whose epub:type equals the wanted
		// value exactly, so a nav with several space-separated types does not match.
		NodeList list = document.getElementsByTagName("nav");
		if (list == null)
			return false;
		if (list.getLength() < 1)
			return false;

		// A missing "toc" makes the result false, the other lists are still processed
		boolean result = true;

		// Process "toc"
		Node namedItem = null;
		for(int i=0; i<list.getLength(); ++i)
		{
			Node item = list.item(i);
			String epubType = parser.getNodeAttribute(item, "epub:type");
			if (epubType.equals("toc"))
			{
				namedItem = item;
				break;
			}
		}
		// Only ol elements that are direct children of the nav are parsed, with their items at
		// level 0.
		if (namedItem != null)
		{
			NodeList nodes = namedItem.getChildNodes();
			final int nodeCount = nodes.getLength();
			for (int i = 0; i < nodeCount; ++i)
			{
				Node node = nodes.item(i);
				if (node.getNodeName().equals("ol"))
					parseList(toc, node, 0);
			}
		}
		else
			result = false;

		// Process "landmarks"
		namedItem = null;
		for(int i=0; i<list.getLength(); ++i)
		{
			Node item = list.item(i);
			String epubType = parser.getNodeAttribute(item, "epub:type");
			if (epubType.equals("landmarks"))
			{
				namedItem = item;
				break;
			}
		}
		if (namedItem != null)
		{
			NodeList nodes = namedItem.getChildNodes();
			final int nodeCount = nodes.getLength();
			for (int i = 0; i < nodeCount; ++i)
			{
				Node node = nodes.item(i);
				if (node.getNodeName().equals("ol"))
					parseList(landmarks, node, 0);
			}
		}

		// Process "page-list"
		namedItem = null;
		for(int i=0; i<list.getLength(); ++i)
		{
			Node item = list.item(i);
			String epubType = parser.getNodeAttribute(item, "epub:type");
			if (epubType.equals("page-list"))
			{
				namedItem = item;
				break;
			}
		}
		if (namedItem != null)
		{
			NodeList nodes = namedItem.getChildNodes();
			final int nodeCount = nodes.getLength();
			for (int i=0; i<nodeCount; ++i)
			{
				Node node = nodes.item(i);
				if (node.getNodeName().equals("ol"))
					parseList(pageList, node, 0);
			}
		}

		// Process "loi"
		namedItem = null;
		for(int i=0; i<list.getLength(); ++i)
		{
			Node item = list.item(i);
			String epubType = parser.getNodeAttribute(item, "epub:type");
			if (epubType.equals("loi"))
			{
				namedItem = item;
				break;
			}
		}
		if (namedItem != null)
		{
			NodeList nodes = namedItem.getChildNodes();
			final int nodeCount = nodes.getLength();
			for (int i=0; i<nodeCount; ++i)
			{
				Node node = nodes.item(i);
				if (node.getNodeName().equals("ol"))
					parseList(illustrations, node, 0);
			}
		}

		// False only when no toc nav was found, even if other lists were filled.
		return result;
	}

	/**
	 * Only the first navMap is used, and its top-level navPoints get depth 0. The method returns
	 * true even when no navPoint is found.
	 */
	public boolean parseNcx(Document document, String ns)
	{
		// NCX must have a navMap; the first one is used
		NodeList list = document.getElementsByTagName(ns + "navMap");
		if ((list == null) || (list.getLength() < 1)) return false;

		NodeList nodes = list.item(0).getChildNodes();
		final int nodeCount = nodes.getLength();
		for (int i=0; i<nodeCount; ++i)
		{
			Node node = nodes.item(i);
			if (node.getNodeName().equals(ns + "navPoint"))
				parseNavPoint(node, 0, ns);
		}

		// All done!
		return true;
	}
}
