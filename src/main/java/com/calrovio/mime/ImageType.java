/*
 * Image MIME types matched by MediaTypeLookup on the part after "image/"; JPG matches only "jpeg".
 */
package com.calrovio.mime;

public enum ImageType implements MediaType {

	BMP("image/bmp", "bmp"),
	GIF("image/gif", "gif"),
	PNG("image/png", "png"),
	JPG("image/jpeg", "jpeg");
	
	public final String mimeType;
	public final String subtype;
	
	ImageType(String mimeType, String subtype){
		this.mimeType = mimeType;
		this.subtype = subtype;
	}
	
	@Override
    public String getMimeType() {
		return mimeType;
	}
	
}
