/*
 * Enumerates the three Atom text construct kinds, whose short names also serve as their
 * getMimeType value.
 */
package com.calrovio.opds;

import com.calrovio.mime.MediaType;

public enum ContentType implements MediaType {
	TEXT("text"),
	HTML("html"),
	XHTML("xhtml");
	
	public final String typeName;
	
	ContentType(String name) {
		typeName = name;
	}
	
	@Override
	public String getMimeType() {
		return typeName;
	}
}
