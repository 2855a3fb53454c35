/*
 * Base for the pull-parser element classes. parse checks the current start tag, lets the subclass
 * read attributes, then walks the direct children: each child start tag goes to readChild and text
 * goes into content when acceptsText allows, until the element's own end tag, after which finish
 * runs. readText, readXml and skip are the helpers subclasses call inside readChild, and each
 * leaves the parser on the end tag of the element it consumed.
 */
package com.calrovio.mime;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlElement {
    
    protected String namespace;
    protected String localName;
    /**
     * Filled from text by parse or set directly by subclasses; getContent turns null into "".
     */
    protected String content;
    
    protected XmlElement(String namespace, String localName)
    {
        this.namespace = namespace;
        this.localName = localName;
    }
    
    protected abstract void readChild(XmlPullParser parser, String namespace, String localName) throws IOException, XmlPullParserException;
    protected abstract void finish();
    protected abstract void readAttributes(XmlPullParser parser);
    protected abstract boolean acceptsText();
    public String getContent(){
        return (content == null) ? "" : content;
    }
    
    public final XmlElement parse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        int eventType;        
        
        // The parser must already sit on this element's start tag in the expected namespace,
        // otherwise require throws XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, namespace, localName);
        
        readAttributes(parser);
        
        while(true)
        {
            if(parser.next() == XmlPullParser.END_TAG)
                break;
            // Only the first text that trims to something non-empty is kept: for "  a <b/> c"
            // content becomes "a".
            eventType = parser.getEventType();
            
            if(eventType == XmlPullParser.START_TAG)
            {
                readChild(parser, parser.getNamespace(), parser.getName());
                // Covers a readChild that stops short; after readText, skip or a nested parse the
                // parser is already on the end tag and this loop does nothing.
                while(parser.getEventType() != XmlPullParser.END_TAG) //Skips ahead to the child's end tag.
                	parser.next();
            }
            else if(eventType == XmlPullParser.TEXT && acceptsText() && (content == null || content.isEmpty()))
            	content = parser.getText().trim();
        }
        
        finish();
        return this;
    }
    
    public static final String readText(XmlPullParser parser, String namespace, String name) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, name);
        String tmp = "";
        // For an empty element next returns END_TAG and "" comes back; after text, nextTag must
        // land on this element's end tag, so a child element makes nextTag or require throw.
        if (parser.next() == XmlPullParser.TEXT) {
            tmp = parser.getText().trim();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, namespace, name);
        return tmp;
    }
    
    //Rebuilds the current element and its children as markup, wrapping text in CDATA sections.
    public static final String readXml(XmlPullParser parser, String namespace, String name) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, name);
        
        final StringBuffer buffer = new StringBuffer();
        
        // Element and attribute names are written without namespace prefixes.
        buffer.append("<"+name);
        
        int count = parser.getAttributeCount();
        
        if(count > 0)
        {
            for(int n = 0; n < count; n++)
            {
                buffer.append(" "+parser.getAttributeName(n));
                buffer.append("=\""+escapeAttribute(parser.getAttributeValue(n))+"\"");
            }
        }
        
        if(parser.isEmptyElementTag())
        {
            // An empty tag such as br/ is reported as a start and an end event; this moves to that
            // end so the caller finds the parser where it expects.
            while(parser.getEventType() != XmlPullParser.END_TAG)
            	parser.next();
            buffer.append("/>");
        }
        else
        {
        	buffer.append(">");
            while(true)
            {
                if(parser.next() == XmlPullParser.END_TAG)
                    break;
                
                final int eventType = parser.getEventType();
                if(eventType == XmlPullParser.START_TAG)
                {
                    namespace = parser.getNamespace();
                    final String elementName = parser.getName();
                    // Recursion rebuilds nested elements in order, each returning with the parser
                    // on its own end tag.
                    final String content = readXml(parser, namespace, elementName); 
                    buffer.append(content);
                }
                else if(eventType == XmlPullParser.TEXT)
                {
                    final String s = parser.getText().trim();
                    if(!s.isEmpty()){
                    	buffer.append("<![CDATA[");
                    	// Splits any "]]>" across two CDATA sections, so "a]]>b" becomes
                    	// <![CDATA[a]]]]><![CDATA[>b]]>; text that trims to nothing is dropped.
                    	buffer.append(s.replace("]]>", "]]]]><![CDATA[>"));
                    	buffer.append("]]>");
                    }
                }
            }
            
            buffer.append("</"+name+">");
        }
        
        return buffer.toString();
    }
    
    private static String escapeAttribute(String value)
    {
        if(value == null)
            return "";
        final StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            final char c = value.charAt(i);
            switch(c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * The parser must be on a start tag. Depth counting stops on the matching end tag: for a, b/,
     * /a the depth goes 1, 2, 1, 0.
     */
    protected void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
