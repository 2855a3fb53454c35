/*
 * NONE marks a missing type and UNDEFINED an unrecognised one; getMimeType returns the token, not
 * a MIME string.
 */
package com.calrovio.mime;

public enum MediaTypeState implements MediaType {

	NONE("none"),
	UNDEFINED("undefined");
	
	
	public final String token;
	
	MediaTypeState(String token){
		this.token = token;
	}
	
	@Override
    public String getMimeType() {
		return token;
	}

}
