/*
 * Parses an Atom title element: the type attribute is resolved to a media type through the OPDS
 * feed-type lookup, plain text content is accepted, and an XHTML div child is captured whole as
 * the title content while every other child element is skipped.
 */
package com.calrovio.atom;

import java.io.IOException;

import com.calrovio.mime.MediaType;
import com.calrovio.mime.XmlElement;
import com.calrovio.opds.ContentType;
import com.calrovio.opds.OpdsLinkTypeLookup;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AtomTitleHandler extends XmlElement {

	/**
	 * Holds TEXT until readAttributes replaces it with whatever the lookup returns for the type
	 * attribute.
	 */
	private MediaType contentType = ContentType.TEXT;

	public AtomTitleHandler() {
		super("http://www.w3.org/2005/Atom", "title");
	}

	@Override
	protected void readAttributes(XmlPullParser parser) {
		setContentType(parser.getAttributeValue(null, "type"));
	}
	
	@Override
	protected void readChild(XmlPullParser parser, String localNs, String localName)
			throws IOException, XmlPullParserException {
		if(localNs.equals("http://www.w3.org/1999/xhtml")) {
			if(localName.equals("div")) {
				String xhtml = readXml(parser, "http://www.w3.org/1999/xhtml", "div");
				// A null result from readXml is stored as an empty string.
				content = xhtml != null ? xhtml : "";
			} else {
				skip(parser);
			}
		} else {
			skip(parser);
		}
	}

	public void setContentType(String mimeType) {
		contentType = OpdsLinkTypeLookup.parseFeedType(mimeType);
	}

	@Override
	protected boolean acceptsText() {
		return true;
	}

	@Override
	protected void finish() {
	}
}
