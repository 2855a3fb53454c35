package com.calrovio.epub.reader.parser;

import android.content.Context;

import com.calrovio.epub.reader.entity.SmilEntry;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a flat list of SmilEntry objects from the par elements found in body, at any depth of
 * seq, in each spine item's media overlay.
 */
public class SmilClipParser {

	/***************************************************************************
	 * Properties
	 **************************************************************************/

	public ArrayList items;

	/***************************************************************************
	 * Private members
	 **************************************************************************/

	private XmlParser parser;
	// Id counter for the entries
	private int counter;

	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	public SmilClipParser()
	{
		parser = null;
		items = null;
		// Ids keep counting across documents and calls, so they stay unique within the whole list.
		counter = 0;
	}

	/***************************************************************************
	 * Private
	 **************************************************************************/

	private void parseParNode(Node node, int spine, String baseUrl)
	{
		NodeList list = node.getChildNodes();
		final int nodeCount = list.getLength();

		SmilEntry entry = new SmilEntry();
		String text = "";
		String audio = "";
		long clipBegin = 0;
		long clipEnd = 0;
		// Look for text and audio nodes
		for (int i=0; i<nodeCount; ++i)
		{
			Node child = list.item(i);
			String name = child.getNodeName();
			// Skips the whitespace text nodes that lie between elements.
			if (name.equals("#text")) continue;

			// If a par has several text or audio children, the last one of each wins.
			if (name.equals("text"))
			{
				text = ReaderUtil.extractFragment(parser.getNodeAttribute(child, "src"));
			}
			if (name.equals("audio"))
			{
				clipBegin = ReaderUtil.parseTimeToMillis(parser.getNodeAttribute(child, "clipBegin"));
				String clipE = parser.getNodeAttribute(child, "clipEnd");
				// IF clipEnd is absent, use max. time (an absent clipBegin already gives zero)
				if (clipE.equals("")) clipE = "99:99:99.999";
				clipEnd = ReaderUtil.parseTimeToMillis(clipE);
				audio = ReaderUtil.resolveRelativePath(parser.getNodeAttribute(child, "src"), baseUrl);
			}
		}

		// If we have text we will add a entry
		if (text.equals("")) return;
		entry.id = counter++;
		entry.spineIndex = spine;
		entry.fragmentId = text;
		entry.clipBegin = clipBegin;
		entry.clipEnd = clipEnd;
		entry.audioSrc = audio;

		// Add it!
		items.add(entry);
	}

	/***************************************************************************
	 * Public
	 **************************************************************************/

	public void parseBody(Document document, int spine, String baseUrl)
	{
		NodeList list = document.getElementsByTagName("body");
		if ((list == null) || (list.getLength() < 1)) return;
		// Every par of the first body in document order, a par nested inside a seq included.
		list = ((Element) list.item(0)).getElementsByTagName("par");
		final int nodeCount = list.getLength();
		for (int i=0; i<nodeCount; ++i)
		{
			Node node = list.item(i);
			if (node.getNodeName().equals("par"))
				parseParNode(node, spine, baseUrl);
		}
	}

	public boolean parseContent(String zipFile, ArrayList docList, String ePubtAG, String bookID, String eUncryTag, Context context, ArrayList items)
	{
		// The caller's list is filled in place and must not be null. New entries are appended to
		// any already there, so a list that starts non-empty always yields true.
		this.items = items;
		for (SpineItem item : (ArrayList<SpineItem>)docList){
			// mediaOverlayHref must be non-null; SpineParser sets it to "" when an item has no
			// overlay.
			if (!item.mediaOverlayHref.equals("")){
				String content = FileUtil.readDecryptedText(zipFile, item.mediaOverlayHref, ePubtAG, bookID, eUncryTag, context);
				if (!content.equals("")){
					parser = new XmlParser(content);
					Document document = parser.getDocument();
					if (document != null)
						parseBody(document, item.spineIndex, ReaderUtil.buildFileBaseUrl(zipFile, item.mediaOverlayHref));
				}
			}
		}

		return this.items.size() > 0;
	}
}
