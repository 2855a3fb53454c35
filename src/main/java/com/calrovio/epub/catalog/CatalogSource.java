/*
 * Parses a fetched catalog into an AtomDocument for CatalogTask and keeps the request options with
 * it. The parsing constructor does all the work. A missing-document error from the parser is
 * rethrown as RequestException, so no payload is built. getResultClassName names OpdsEntryState as
 * the class the request result is built as, and the no-argument constructor leaves the document
 * null.
 */
package com.calrovio.epub.catalog;

import android.content.Context;

import com.calrovio.epub.opds.entry.OpdsEntryState;
import com.calrovio.epub.request.Payload;
import com.calrovio.epub.request.RequestException;
import com.calrovio.epub.request.RequestOptions;
import com.calrovio.atom.AtomDocument;
import com.calrovio.atom.AtomNotFoundException;

public class CatalogSource implements Payload {

	private Context context;
	private RequestOptions listener;
	
	private AtomDocument reader = null;
	
	public CatalogSource() {
		// NOP
	}

	/**
	 * Constructor used for retrieving and parsing data.
	 * @param url
	 * @param context
	 * @param xml
	 * @param options
	 * @throws RequestException 
	 */
	public CatalogSource(String url, Context context, String xml, RequestOptions options) throws RequestException {

		this.context = context;
		this.listener = options;
		
		try {
			reader = AtomDocument.parse(url, xml);
		} catch (AtomNotFoundException e) {
			// Only the parser's message is carried into the new exception.
			throw new RequestException(e.getMessage());
		}
	}
	
	/**
	 * @return OPDS catalog retrieved on success.
	 */
	public AtomDocument getReader() {
		return reader;
	}
	
	@Override
	public String getResultClassName() {
		return OpdsEntryState.class.getName();
	}

	@Override
	public byte[] getBody() {
		return null;
	}

	public RequestOptions getListener() {
		return listener;
	}
	
	@Override
	public String toString() {
		return null;
	}
}
