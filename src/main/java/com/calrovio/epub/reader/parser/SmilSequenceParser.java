/*
 * Reads the media-overlay document of each spine item that names one and appends a flat list of
 * SmilEntry objects, one for every seq and one for every par that has a text child, found beneath
 * the first body in document order, each tagged with its nesting depth. parseContent drives the
 * loop: for each file it builds a fresh XmlParser, which addSeq and addPar then read attributes
 * through, and passes the document to parseBody, which starts a recursive walk at depth 1. All
 * spine items share one id counter, so ids keep rising across the whole book.
 */
package com.calrovio.epub.reader.parser;

import android.content.Context;

import com.calrovio.epub.reader.entity.SmilEntry;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SmilSequenceParser
{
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

	public SmilSequenceParser() {
		parser = null;
		items = null;
		// The counter is not reset by parseContent, so a second call on the same instance
		// continues numbering where the first stopped.
		counter = 0;
	}

	/***************************************************************************
	 * Private
	 **************************************************************************/

	private void parseChildren(Node node, int spine, String baseUrl, int level) {
		// Only the direct children of node are scanned. Names here are compared
		// case-insensitively, unlike the exact text and audio checks in addPar. A par is not
		// descended into, so anything nested inside a par is not visited.
		NodeList list = node.getChildNodes();
		final int nodeCount = list.getLength();
		for (int i=0; i<nodeCount; ++i)
		{
			Node child = list.item(i);
			String name = child.getNodeName();

			// Examine the node and add if (seq or par)
			if (name.toLowerCase().equals("seq"))
			{
				// The seq is recorded before its children are walked, so a parent seq always
				// precedes its nested entries in the list, and those entries get level + 1.
				addSeq(child, spine, baseUrl, level);
                // now we need to examine the children of this seq
                parseChildren(child, spine, baseUrl, level + 1);
			}
			else if (name.toLowerCase().equals("par"))
            {
				addPar(child, spine, baseUrl, level);
            }
		}
	}

	/**
	 * No check is made on textref, so a seq without epub:textref is still recorded; its clip and
	 * audio fields are left as SmilEntry sets them.
	 */
	private void addSeq(Node node, int spine, String baseUrl, int level)
	{
		// Does this <seq> have a textref?
		String textref = parser.getNodeAttribute(node, "epub:textref");
		// Does this <seq> have an epub:type?
		String epubType = parser.getNodeAttribute(node, "epub:type");
		// Create the SMIL clip entry
		SmilEntry entry = new SmilEntry();
		entry.id = counter++;
		entry.spineIndex = spine;
		entry.fragmentId = textref;
		entry.epubType = epubType;
		entry.type = "seq";
		entry.depth = level;
		// And add it to the collection
		items.add(entry);
	}

	/**
	 * If a par has several text or audio children, the values from the last one win.
	 */
	private void addPar(Node node, int spine, String baseUrl, int level)
	{
		NodeList list = node.getChildNodes();
		final int nodeCount = list.getLength();

		SmilEntry entry = new SmilEntry();
		String epubType = parser.getNodeAttribute(node, "epub:type");
		String text = "";
		String audio = "";
		long clipBegin = 0;
		long clipEnd = 0;
		// Look for text and audio nodes
		for (int i=0; i<nodeCount; ++i)
		{
			Node child = list.item(i);
			String name = child.getNodeName();
			if (name.equals("#text")) continue;

			if (name.equals("text"))
			{
				text = ReaderUtil.resolveRelativePath(parser.getNodeAttribute(child, "src"), baseUrl);
				if (text.startsWith("file://"))
					text = text.substring("file://".length());
			}
			if (name.equals("audio"))
			{
				String clipBeg = parser.getNodeAttribute(child, "clipBegin");
				String clipE = parser.getNodeAttribute(child, "clipEnd");

				// IF clipBegin is absent, assume 0:00:00.000(=zero)
				if (clipBeg.equals("")) clipBeg = "00:00:00.000";
				// IF clipEnd is absent, use max. time
				if (clipE.equals("")) clipE = "99:99:99.999";

				clipBegin = ReaderUtil.parseTimeToMillis(clipBeg);
				clipEnd = ReaderUtil.parseTimeToMillis(clipE);
				audio = ReaderUtil.resolveRelativePath(parser.getNodeAttribute(child, "src"), baseUrl);
			}
		}

		// If we have text we will add a entry
		if (text.equals("")) return;
		// The counter advances only for kept entries, so a par with no text uses up no id.
		entry.id = counter++;
		entry.spineIndex = spine;
		entry.fragmentId = text;
		entry.clipBegin = clipBegin;
		entry.clipEnd = clipEnd;
		entry.audioSrc = audio;
		entry.epubType = epubType;
		entry.type = "par";
		entry.depth = level;
		// Add it to the collection
		items.add(entry);
	}

	/***************************************************************************
	 * Public
	 **************************************************************************/

	public void parseBody(Document document, int spine, String baseUrl)
	{
		NodeList list = document.getElementsByTagName("body");
		if ((list == null) || (list.getLength() < 1)) return;
		// Only the first body is walked; its direct children get depth 1.
		parseChildren(list.item(0), spine, baseUrl, 1);
	}

	public boolean parseContent(String zipFile, ArrayList docList, String ePubtAG, String bookID, String eUncryTag, Context context, ArrayList items)
	{
		// The caller's list is used directly and appended to, so the size check at the end also
		// counts entries that were already in it.
		this.items = items;
		for (SpineItem item : (ArrayList<SpineItem>)docList){
			if (!item.mediaOverlayHref.equals("")){
				String content = FileUtil.readDecryptedText(zipFile, item.mediaOverlayHref, ePubtAG, bookID, eUncryTag, context);
				if (!content.equals("")){
					// The parser field is replaced for each overlay file because addSeq and addPar
					// read attributes through it.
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
