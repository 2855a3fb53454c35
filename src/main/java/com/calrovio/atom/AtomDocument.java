package com.calrovio.atom;

import android.util.Xml;

import com.calrovio.mime.XmlElement;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public final class AtomDocument {

	public final String url;
	public final String kind;
	public final XmlElement element;
	
	public AtomDocument(String url, String kind, XmlElement element) {
		this.url = url;
		this.kind = kind;
		this.element = element;
	}
	
	/**
	 * Tries the input as a feed first, then as a single entry. An IOException propagates at once.
	 * Any other feed failure falls back to the entry attempt, and if that also fails an
	 * AtomNotFoundException is thrown.
	 */
	public static AtomDocument parse(String url, String content) throws AtomNotFoundException {
		try{
			AtomDocument atomDoc = null;
			XmlPullParser parser = Xml.newPullParser();
			try{
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
	            parser.setInput(new StringReader(content));
	            // Moves to the root start tag. parse then requires it to be the expected element,
	            // so a different root throws.
	            parser.nextTag();
				final XmlElement element = new FeedElement().parse(parser);
				if(element != null)
					atomDoc = new AtomDocument(url, "feed", element);
			}catch (IOException ec) {
	            throw ec;			
			}catch(Exception ex){
				ex.printStackTrace();
				try{
					// Fresh input, because the failed feed attempt may have consumed part of the
					// stream.
					parser.setInput(new StringReader(content));
					parser.nextTag();
					final XmlElement element = new EntryElement().parse(parser);
					if(element != null)
						atomDoc = new AtomDocument(url, "entry", element);
					else throw new AtomNotFoundException();
				}catch (IOException eo) {
		            throw eo;			
				}catch(Exception exx){
					exx.printStackTrace();
					throw new AtomNotFoundException();
				}
			}
			return atomDoc;
		}catch(Throwable t){
			//Rethrows checked exceptions without declaring them.
			throw sneakyThrow(t);
		}
	}
	
	@Override
	public String toString()
	{
		return (element != null) ? element.toString() : "";
	}
	
	/**
	 * The unchecked cast is erased, so the original throwable is thrown unchanged. The
	 * RuntimeException return type only lets callers write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
