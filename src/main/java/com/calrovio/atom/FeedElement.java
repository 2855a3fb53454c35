/*
 * Parses an Atom feed: the header fields, links sorted by relation, and every child entry parsed
 * with EntryElement. A link or entry that throws while parsing is skipped by moving the parser to
 * its end tag, so one bad child does not fail the feed, whereas an empty id still does. When the
 * feed's end tag is reached, finish drops the previous and next links that point at some entry's
 * primary link. The header getters read state that only parse fills in.
 */
package com.calrovio.atom;

import com.calrovio.mime.RelationType;
import com.calrovio.mime.XmlElement;
import com.calrovio.opds.AtomLinkRel;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class FeedElement extends XmlElement {

	private String id;
    private AtomTitleHandler title = null;
    private String updated;
    public final ArrayList authors = new ArrayList();
    private LinkElement startLink = null;
	private LinkElement selfLink = null;
	private LinkElement upLink = null;
	
	private LinkElement firstLink = null;
	private LinkElement lastLink = null;
	private LinkElement previousLink = null;
	private LinkElement nextLink = null;
	
	/**
	 * Only links whose relation fills no named slot; start, self, up and paging links live in
	 * their own fields instead.
	 */
	public final ArrayList links = new ArrayList();
	
    /**
     * Entries in document order; any entry that failed to parse is absent.
     */
    public final ArrayList entries = new ArrayList();
	
	
	public FeedElement()
	{
		super("http://www.w3.org/2005/Atom", "feed");
	}

	protected boolean acceptsText() { return false; }

	protected void finish() {
		// Example: if previousLink has href "p2" and an entry's primary link also has href "p2",
		// previousLink is cleared; the flags stop further comparisons once a link is gone.
		boolean prev = (previousLink != null);
		boolean next = (nextLink != null);
		
		for(Object o : entries)
		{
			EntryElement e = (EntryElement)o;
			LinkElement link = e.getPrimaryLink();
			if(link != null){
				String href = link.getHref();
				if(prev && href.equals(previousLink.getHref())){
					previousLink = null;
					prev = false;
				}
				if(next && href.equals(nextLink.getHref())){
					nextLink = null;
					next = false;
				}
			}
		}
	}

	protected void readAttributes(XmlPullParser parser) {}

	protected void readChild(XmlPullParser parser, String namespace, String localName) throws IOException, XmlPullParserException
	{
		if(namespace.equals("http://www.w3.org/2005/Atom"))
		{
			if(localName.equals("id"))
			{
				// An empty id element makes setId throw, which fails the whole feed parse and
				// makes AtomDocument.parse retry the input as an entry.
				setId(readText(parser, namespace, "id"));
			}
	        else if(localName.equals("title"))
	        {
	        	setTitle((AtomTitleHandler)new AtomTitleHandler().parse(parser));
	        }
	        else if(localName.equals("updated"))
	        {
	        	updated = readText(parser, namespace, "updated");
	        }
	        else if(localName.equals("author"))
	        {
	        	final AuthorElement e = (AuthorElement)new AuthorElement("author").parse(parser);
	        	authors.add(e);
	        }
	        else if(localName.equals("link"))
	        {
	        	LinkElement link = null;
	        	
	        	try{
			        link = (LinkElement)new LinkElement().parse(parser);
	        	}catch(Exception e){
	        		// The failure can leave the parser anywhere inside the link, e.g. still on its
	        		// start tag when href is missing, so this advances to the link's end tag where
	        		// the base loop expects it; link stays null and addLink ignores it.
	        		while(true)
	        			if(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("link"))
	        				break;
	        			else
	        				parser.next();
	        	}
	        	addLink(link);
	        }
	        else if(localName.equals("entry"))
	        {
	        	EntryElement entry = null;
	        	
	        	try{
	        		entry = (EntryElement)new EntryElement().parse(parser);
	        	}catch(Exception e){
	        		// The same recovery for an entry: the parser moves to the first end tag named
	        		// entry and the half-built entry is dropped.
	        		while(true)
	        			if(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("entry"))
	        				break;
	        			else
	        				parser.next();
	        	}
	        	if(entry != null)
	        		entries.add(entry);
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
	private void addLink(LinkElement link) {
		// A null link from a failed parse and a link whose trimmed href is empty are both ignored.
		// For each named relation a later link replaces an earlier one.
		if(link != null && !link.getHref().isEmpty())
		{
			final RelationType rel = link.getRelation();
			
			if(rel == AtomLinkRel.START)
			{
				startLink = link;
			}
			else if(rel == AtomLinkRel.SELF)
			{
				selfLink = link;
			}
			else if(rel == AtomLinkRel.UP)
			{
				upLink = link;
			}
			else if(rel == AtomLinkRel.FIRST)
			{
				firstLink = link;
			}
			else if(rel == AtomLinkRel.LAST)
			{
				lastLink = link;
			}
			else if(rel == AtomLinkRel.PREVIOUS)
			{
				previousLink = link;
			}
			else if(rel == AtomLinkRel.NEXT)
			{
				nextLink = link;
			}
			else
			{
				links.add(link);
			}
		}
	}

	public void setTitle(AtomTitleHandler title)
	{
		if(title == null)
			throw new IllegalArgumentException("'title' argument must be not null.");
		
		this.title = title;
	}

	public void setId(String id)
	{
		if(id == null || id.isEmpty())
			throw new IllegalArgumentException("'id' argument must be not null and not empty.");
		this.id = id;
	}
	
	public AtomTitleHandler getTitle()
	{
		return title;
	}
	public LinkElement getStartLink(){
		return startLink;
	}
	public LinkElement getFirstLink(){
		return firstLink;
	}
	public LinkElement getLastLink(){
		return lastLink;
	}
	public LinkElement getPreviousLink(){
		return previousLink;
	}
	public LinkElement getNextLink(){
		return nextLink;
	}
	
	@Override
	public String toString()
	{
		int n = 0;
		final StringBuffer buffer = new StringBuffer();
		
		buffer.append("Feed id : ");
		buffer.append(id);
		
		buffer.append("\nFeed title : ");
		buffer.append(title);
		
		buffer.append("\nFeed updated : ");
		buffer.append(updated);
		
		buffer.append("\n<Feed Authors...>\n");
		for(Object o : authors)
		{
			AuthorElement e = (AuthorElement)o;
			buffer.append("[Author ");
			buffer.append(++n);
			buffer.append("]\n");
			buffer.append(e.toString());
		}
		buffer.append("\n<Feed Links...>\n");
		n = 0;
		for(Object o : links)
		{
			LinkElement e = (LinkElement)o;
			buffer.append("[Link ");
			buffer.append(++n);
			buffer.append("]\n");
			buffer.append(e.toString());
		}
		
		buffer.append("\n\n<Entries...(");
		buffer.append(entries.size());
		buffer.append(")>\n");
		n = 0;
		for(Object o : entries)
		{
			EntryElement e = (EntryElement)o;
			buffer.append("[Entry ");
			buffer.append(++n);
			buffer.append("]\n");
			buffer.append(e.toString());
		}
		
		return buffer.toString();
	}
	
}
