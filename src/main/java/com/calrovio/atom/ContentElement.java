/*
 * Parses an Atom content element: type and src come from attributes, while the body is either
 * plain text captured by the base parse loop or an XHTML div rebuilt as markup by readXml.
 */
package com.calrovio.atom;

import com.calrovio.mime.MediaType;
import com.calrovio.mime.XmlElement;
import com.calrovio.opds.ContentType;
import com.calrovio.opds.OpdsLinkTypeLookup;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContentElement extends XmlElement {

	private MediaType contentType = ContentType.TEXT;
	private String source = "";
	
	public ContentElement()
	{
		super("http://www.w3.org/2005/Atom", "content");
	}

	protected boolean acceptsText() { return true; }

	protected void finish() {}

	protected void readAttributes(XmlPullParser parser) {

		// A missing attribute arrives as null; src turns that into "", and type is whatever
		// OpdsLinkTypeLookup maps it to.
		setType(parser.getAttributeValue(null, "type"));
		setSource(parser.getAttributeValue(null, "src"));
	}
	
	public MediaType getContentType() {
		return contentType;
	}
	
	public void setType(String type) {
		contentType = OpdsLinkTypeLookup.parseFeedType(type);
	}

	public String getSource() {
		return source;
	}
	
	public void setSource(String source) {
		this.source = (source == null) ? "" : source;
	}

	protected void readChild(XmlPullParser parser, String namespace, String localName) throws IOException, XmlPullParserException {
		if(namespace.equals("http://www.w3.org/1999/xhtml"))
		{
			if(localName.equals("div")) {
				String tmp = readXml(parser, "http://www.w3.org/1999/xhtml", "div");
				// Assigned unconditionally, so a div replaces earlier text; later text is then
				// ignored because the base loop fills content only while it is empty.
				this.content = (tmp == null) ? "" : tmp;
			}else {
				skip(parser);
			}
		}else {
			skip(parser);
		}
	}
}
