package com.calrovio.epub.reader.entity;

/**
 * A book file to be registered in the book list: where it was unpacked (or, for a PDF, where the
 * file lies) and what is known of it before its package is parsed.
 */
public class BookEntry {

	/** The book's key, also the name of its package folder. */
	public String bookId = "";
	public String fileName = "";
	public String epubDir = "";
	public String title = "";
	public String creator = "";

	/** Set for an EPUB: a DRM-protected package is refused where DRM is not supported. */
	public boolean drmCheckRequired;
	/** Set for a PDF, which is always shown as a fixed-layout book. */
	public boolean forceFixedLayout;

	public void setEpub() {
		drmCheckRequired = true;
		forceFixedLayout = false;
	}

	public void setPdf() {
		drmCheckRequired = false;
		forceFixedLayout = true;
	}
}
