/*
 * Parses one Atom entry and sorts its links into named slots. readChild sends Atom children to
 * readText or to nested AuthorElement, ContentElement, LinkElement and title parsers and skips any
 * other child; each parsed link goes through addLink, which records it in links and fills at most
 * one slot. After the end tag, finish checks the primary link against the PDF and EPUB slots, so
 * the getters hold final values only once parse has returned. An empty id or a link without href
 * throws out of parse, and FeedElement catches that and drops the entry.
 */
package com.calrovio.atom;

import com.calrovio.mime.ApplicationType;
import com.calrovio.mime.MediaType;
import com.calrovio.mime.MediaTypeState;
import com.calrovio.mime.RelationType;
import com.calrovio.mime.XmlElement;
import com.calrovio.opds.AtomLinkRel;
import com.calrovio.opds.OpdsFeedType;
import com.calrovio.opds.OpdsLinkRel;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class EntryElement extends XmlElement {

	private String id;
    private AtomTitleHandler title = null;
    private String updated;
    public final ArrayList authors = new ArrayList();
    private String summary = "";
    private ContentElement content = null;
    
    private LinkElement startLink = null;
    private LinkElement selfLink = null;
    private LinkElement upLink = null;
    
    public final ArrayList relatedLinks = new ArrayList();
    
    private LinkElement imageLink = null;
    private LinkElement thumbLink = null;
    
    /**
     * relation, mediaType and primaryLink are set as a group by addLink and reset as a group by
     * finish.
     */
    public RelationType relation = AtomLinkRel.UNDEFINED;
    private MediaType mediaType = MediaTypeState.NONE;
    
    private LinkElement primaryLink = null;
    
    private LinkElement pdfLink = null;
    private LinkElement epubLink = null;
    
    /**
     * Every link with a non-empty href, in document order, whichever slot it also fills.
     */
    public final ArrayList links = new ArrayList();
    
    public EntryElement()
	{
		super("http://www.w3.org/2005/Atom", "entry");
	}

	protected boolean acceptsText() { return false; }

	protected void finish() {
		// Example: an entry with an EPUB acquisition link and a link typed as an OpdsFeedType
		// other than ENTRY ends with no primary link, relation UNDEFINED and media type NONE; an
		// ENTRY-typed link or an ATOM alternate stays primary.
		if((pdfLink != null || epubLink != null) && mediaType instanceof OpdsFeedType && mediaType != OpdsFeedType.ENTRY)
		{
			primaryLink = null;
			relation = AtomLinkRel.UNDEFINED;
			mediaType = MediaTypeState.NONE;
		}
	}

	protected void readAttributes(XmlPullParser parser) {}

	protected void readChild(XmlPullParser parser, String namespace,
			String localName) throws IOException, XmlPullParserException {
		if(namespace.equals("http://www.w3.org/2005/Atom"))
		{
			if(localName.equals("id"))
			{
				// An empty id element reads as "", which setId rejects with
				// IllegalArgumentException, ending this entry's parse.
				setId(readText(parser, "http://www.w3.org/2005/Atom", "id"));
			}
	        else if(localName.equals("title"))
	        {
	        	setTitle((AtomTitleHandler)new AtomTitleHandler().parse(parser));
	        }
	        else if(localName.equals("updated"))
	        {
	        	// Kept as the raw trimmed text; nothing here parses it as a date.
	        	updated = readText(parser, namespace, "updated");
	        }
	        else if(localName.equals("author"))
	        {
	        	final AuthorElement e = (AuthorElement)new AuthorElement("author").parse(parser);
	        	authors.add(e);
	        }
	        else if(localName.equals("summary"))
	        {
	        	setSummary(readText(parser, "http://www.w3.org/2005/Atom", "summary"));
	        }
	        else if(localName.equals("content"))
	        {
	        	// A second content element replaces the first.
	        	setContent((ContentElement)new ContentElement().parse(parser));
	        }
	        else if(localName.equals("link"))
	        {
	            // LinkElement.parse throws when href is missing, and nothing here catches it, so
	            // one such link fails the whole entry.
	            addLink((LinkElement)new LinkElement().parse(parser));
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

	public void setTitle(AtomTitleHandler title)
	{
		if(title == null)
			throw new IllegalArgumentException("'title' argument must be not null.");
		
		this.title = title;
	}
	
	public void setSummary(String summary)
	{
		this.summary = (summary == null) ? "" : summary;
	}

	public void setContent(ContentElement content) {
		this.content = content;
	}

	public void setId(String id)
	{
		if(id == null || id.isEmpty())
			throw new IllegalArgumentException("'id' argument must be not null and not empty.");
		this.id = id;
	}
	
	public AtomTitleHandler getTitle()
	{
		return this.title;
	}
    
    public String getAuthors()
    {
    	// Joins author names with ", " in document order: names "A" and "B" give "A, B", and no
    	// authors give "". Each element is cast, so anything else put into the public list throws
    	// ClassCastException.
    	StringBuffer buf = new StringBuffer();
    	int size = authors.size();
    	if(size == 0)
    		return "";
    	AuthorElement author = (AuthorElement)authors.get(0);
    	buf.append(author.getName());
    	for(int n = 1; n<size; n++)
    	{
    		buf.append(", ");
    		author = (AuthorElement)authors.get(n);
        	buf.append(author.getName());
    	}
    	return buf.toString();
    }
    
    public String getSummary(){
    	return summary;
    }
    
	public ContentElement getContentElement() {
		return content;
	}
	
	/**
	 * Links with an empty href are ignored. Relation is tested before type, so a start, self, up
	 * or related link never becomes primary. An acquisition link that is neither PDF nor EPUB
	 * fills no slot.
	 */
	private void addLink(LinkElement link) {
		if(!link.getHref().isEmpty())
		{
			links.add(link);
			final RelationType rel = link.getRelation();
			final MediaType type = link.getType();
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
			else if(rel == AtomLinkRel.RELATED)
			{
				relatedLinks.add(link);
			}
			else if(rel == OpdsLinkRel.ART_IMG)
			{
				imageLink = link;
			}
			else if(rel == OpdsLinkRel.ART_THUMB)
			{
				thumbLink = link;
			}
			else if(rel == OpdsLinkRel.ACQ_GENERAL || rel == OpdsLinkRel.ACQ_OPEN)
			{
				// Acquisition links overwrite the PDF or EPUB slot whenever they appear, while
				// alternate links fill those slots only when empty, so an acquisition link wins
				// whatever the order.
				if(type == ApplicationType.PDF)
				{
					pdfLink = link;
				}
				else if(type == ApplicationType.EPUB)
				{
					epubLink = link;
				}
			}
			else if(type instanceof OpdsFeedType)
			{
				mediaType = type;
				relation = rel;
				primaryLink = link;
			}
			else if(rel == AtomLinkRel.ALTERNATE)
			{
				// An ATOM alternate becomes primary only while no media type has been set, so it
				// never replaces a feed-typed link.
				if(type == ApplicationType.ATOM && mediaType == MediaTypeState.NONE){
					mediaType = type;
					relation = rel;
					primaryLink = link;
				}else if(type == ApplicationType.PDF && pdfLink == null){
					pdfLink = link;
				}else if(type == ApplicationType.EPUB && epubLink == null){
					epubLink = link;
				}
			}
		}
	}
	


	public RelationType getRelation()
	{
		return relation;
	}
	
	public MediaType getMediaType()
	{
		return mediaType;
	}
	
	public LinkElement getPrimaryLink()
	{
		return primaryLink;
	}
	
	public LinkElement getPdfLink(){
		return pdfLink;
	}
	public LinkElement getEpubLink(){
		return epubLink;
	}
	public LinkElement getImageLink()
	{
		return imageLink;
	}
	public LinkElement getThumbLink()
	{
		return thumbLink;
	}
	
	@Override
	public String toString()
	{
		int n = 0;
		final StringBuffer buffer = new StringBuffer();
		
		buffer.append("Entry id : ");
		// A missing id prints as "null".
		buffer.append(id);
		
		buffer.append("\nEntry title : ");
		buffer.append(title);
		
		buffer.append("\nEntry updated : ");
		buffer.append(updated);
		
		buffer.append("\n<Entry Authors...>\n");
		for(Object o : authors)
		{
			AuthorElement e = (AuthorElement)o;
			buffer.append("[Author ");
			buffer.append(++n);
			buffer.append("]\n");
			buffer.append(e.toString());
		}
		buffer.append("\n<Entry Links...>\n");
		n = 0;
		for(Object o : links)
		{
			LinkElement e = (LinkElement)o;
			buffer.append("[Link ");
			buffer.append(++n);
			buffer.append("]\n");
			buffer.append(e.toString());
		}
		
		return buffer.toString();
	}
	
}
