/*
 * Parses an Atom person construct under whatever local name the caller passes, keeping its name,
 * uri and email as text. The base parse loop hands each child start tag to readChild, which reads
 * the three known Atom children with readText and skips any other child, so getName and toString
 * see only those values.
 */
package com.calrovio.atom;

import com.calrovio.mime.XmlElement;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AuthorElement extends XmlElement {

	/**
	 * The fields start as empty strings, so an author with no name child still gives "" from
	 * getName rather than null.
	 */
	private String name = "";
    private String uri = "";
    private String email = "";
	
	
	public AuthorElement(String localName)
	{
		super("http://www.w3.org/2005/Atom", localName);
	}

	protected boolean acceptsText() { return false; }

	protected void finish() {}

	protected void readAttributes(XmlPullParser parser) {}

	/**
	 * Every branch leaves the parser on the child's end tag, which is where the base loop expects
	 * it before moving on.
	 */
	protected void readChild(XmlPullParser parser, String namespace, String localName) throws IOException, XmlPullParserException {

		if(namespace.equals("http://www.w3.org/2005/Atom"))
		{
			if(localName.equals("name"))
			{
				setName(readText(parser, namespace, "name"));
			}
	        else if(localName.equals("uri"))
	        {
	            setUri(readText(parser, namespace, "uri"));
	        }
	        else if(localName.equals("email"))
	        {
	        	setEmail(readText(parser, namespace, "email"));
	        }
	        else
	        {
	        	skip(parser);
	        }
		}
		else
		{
			skip(parser);
		}
	}
	
	public void setName(String name) {
		if(name == null)
			throw new IllegalArgumentException("'name' argument must be not null.");
		this.name = name;
	}
	
	public void setUri(String uri) {
		this.uri = (uri == null) ? "" : uri;
	}
	
	public void setEmail(String email){
		this.email = (email == null) ? "" : email;
	}
	
	public String getName(){
		return this.name;
	}
	
	@Override
	public String toString(){
		return new StringBuffer()
			.append(localName).append(" name : ").append(name).append("\n")
			.append(localName).append(" uri : ").append(uri).append("\n")
			.append(localName).append(" email : ").append(email).append("\n").toString();
	}
}
