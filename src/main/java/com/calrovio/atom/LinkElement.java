/*
 * Holds one Atom link's attributes. parse reads all six at the start tag through readAttributes,
 * skips any child elements and ignores text; EntryElement and FeedElement then sort the link by
 * getRelation and getType.
 */
package com.calrovio.atom;

import com.calrovio.mime.MediaType;
import com.calrovio.mime.MediaTypeState;
import com.calrovio.mime.RelationType;
import com.calrovio.mime.XmlElement;
import com.calrovio.opds.AtomLinkRel;
import com.calrovio.opds.OpdsLinkTypeLookup;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinkElement extends XmlElement {

	private String href = "";
	/**
	 * readAttributes replaces rel and type with the OpdsLinkTypeLookup results, so these initial
	 * values apply only to a link built without parse.
	 */
	private RelationType relation = AtomLinkRel.ALTERNATE;
	private MediaType type = MediaTypeState.NONE;
	private String hreflang = "";
	private String title = "";
	private String length = "";
	
	
	public LinkElement()
	{
		super("http://www.w3.org/2005/Atom", "link");
	}

	@Override
	protected boolean acceptsText() {
		return false;
	}

	@Override
	protected void finish() {}

	@Override
	protected void readAttributes(XmlPullParser parser) {
		// Order matters: setHref runs first and throws IllegalArgumentException on a missing href,
		// so the remaining attributes are never read for such a link.
		setHref(parser.getAttributeValue(null, "href"));
		setRelation(parser.getAttributeValue(null, "rel"));
		setType(parser.getAttributeValue(null, "type"));
		setHreflang(parser.getAttributeValue(null, "hreflang"));
		setTitle(parser.getAttributeValue(null, "title"));
		setLength(parser.getAttributeValue(null, "length"));
	}

	@Override
	protected void readChild(XmlPullParser parser, String namespace, String localName) throws IOException, XmlPullParserException {
		//There is no child.
		skip(parser);
	}

	public String getHref() {
		return href;
	}
	
	public void setHref(String href) {
		if(href == null)
			throw new IllegalArgumentException("'href' argument must be not null.");
		// Trimming turns an href of only spaces into "", which both addLink methods treat as no
		// link.
		this.href = href.trim();
	}
	
	public void setRelation(String relation) {
		this.relation = OpdsLinkTypeLookup.parseLinkRel(relation);
	}

	public RelationType getRelation() {
		return relation;
	}
	
	public void setType(String mime) {
		type = OpdsLinkTypeLookup.parseFeedType(mime);
	}
	
	public MediaType getType() {
		return type;
	}
	
	public void setHreflang(String hreflang) {
		this.hreflang = (hreflang == null) ? "" : hreflang;
	}

	public void setTitle(String title) {
		this.title = (title == null) ? "" : title;
	}

	/**
	 * Kept as raw text; it is never checked as a number.
	 */
	public void setLength(String length) {
		this.length = (length == null) ? "" : length;
	}

	@Override
	public String toString(){
		return new StringBuffer().append("Link href : ").append(href)
				.append("\nLink rel : ").append(relation)
				.append("\nLink type : ").append(type)
				.append("\nLink hreflang : ").append(hreflang)
				.append("\nLink title : ").append(title)
				.append("\nLink length : ").append(length).append("\n").toString();
	}
}
