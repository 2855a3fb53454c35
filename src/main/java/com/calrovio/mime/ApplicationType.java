/*
 * Application MIME types this code recognises, each keeping the full string for getMimeType and
 * the part after "application/" that MediaTypeLookup compares exactly.
 */
package com.calrovio.mime;

public enum ApplicationType implements MediaType {

	ZIP("application/zip", "zip"),
	PDF("application/pdf", "pdf"),
	EPUB("application/epub+zip", "epub+zip"),
	ATOM("application/atom+xml", "atom+xml"),
	XHTML("application/xhtml+xml", "xhtml+xml"),
	OPEN_SEARCH("application/opensearchdescription+xml", "opensearchdescription+xml");
	
	
	public final String mimeType;
	public final String subtype;
	
	ApplicationType(String mimeType, String subtype){
		this.mimeType = mimeType;
		this.subtype = subtype;
	}
	
	@Override
    public String getMimeType() {
		return mimeType;
	}

}
