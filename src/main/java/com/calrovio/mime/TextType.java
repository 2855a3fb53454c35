/*
 * Text MIME types; HTML is the only one MediaTypeLookup matches after "text/".
 */
package com.calrovio.mime;

public enum TextType implements MediaType {

	HTML("text/html", "html");
	
	
	public final String mimeType;
	public final String subtype;
	
	TextType(String mimeType, String subtype){
		this.mimeType = mimeType;
		this.subtype = subtype;
	}
	
	@Override
    public String getMimeType() {
		return mimeType;
	}
	
}
