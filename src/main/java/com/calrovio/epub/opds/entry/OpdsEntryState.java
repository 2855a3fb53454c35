/*
 * Request object for an OPDS entry built on ApiRequest. buildPayload creates a fresh
 * CatalogSource, keeps it in state and returns it. applyPayload later reads the catalog options
 * and the AtomDocument from a CatalogSource and replaces title with the document's URL.
 */
package com.calrovio.epub.opds.entry;

import com.calrovio.atom.AtomDocument;
import com.calrovio.epub.catalog.CatalogSource;
import com.calrovio.epub.request.ApiRequest;
import com.calrovio.epub.request.Payload;
import com.calrovio.epub.request.RequestOptions;

public class OpdsEntryState extends ApiRequest {
	
	protected CatalogSource state = null;
	
	private String title = "";
	private RequestOptions catalog = null;
	private AtomDocument result = null;
	
	public OpdsEntryState() {
	}

    public OpdsEntryState(String title) {
    	this.title = title;
    }
		
	@Override
	public Payload buildPayload() {
		state = new CatalogSource();
		return state;
	}
	
	@Override
    public void applyPayload(Payload payload) {
		// The payload must be a CatalogSource whose reader is set, since its url is read right
		// away.
		CatalogSource source = (CatalogSource)payload;
		catalog = source.getListener();
		result = source.getReader();
		this.title = result.url;
    }

	public String getTitle() {
		return title;
	}
	
	public RequestOptions getCatalog() {
		return catalog;
	}
	
	public AtomDocument getResult() {
		return result;
	}
	
}
