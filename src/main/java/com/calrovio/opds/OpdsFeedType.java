/*
 * Enumerates the OPDS catalog media types as full strings built from the Atom type plus profile,
 * kind and type parameters.
 */
package com.calrovio.opds;

import com.calrovio.mime.ApplicationType;
import com.calrovio.mime.MediaType;

public enum OpdsFeedType implements MediaType {
	FEED(ApplicationType.ATOM.mimeType + ";" + "profile=opds-catalog"),
	/**
	 * FEED must stay declared before these two, since their strings are built from its value.
	 */
	NAV_FEED(FEED.mimeType + ";" + "kind=navigation"),
	ACQ_FEED(FEED.mimeType + ";" + "kind=acquisition"),
	ENTRY(ApplicationType.ATOM.mimeType + ";" + "type=entry" + ";" + "profile=opds-catalog");
	
	public final String mimeType; 
	OpdsFeedType(final String mimeType) {this.mimeType = mimeType;}
	
	@Override
	public String getMimeType() {
		return mimeType;
	}
}
