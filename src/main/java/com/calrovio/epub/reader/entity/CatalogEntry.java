package com.calrovio.epub.reader.entity;

/**
 * One OPDS catalog of the catalog list.
 */
public class CatalogEntry {

	public String catalogId = "";
	public String catalogName = "";
	public String catalogUrl = "";
	/** "Y" for the built-in catalogs, which cannot be edited or deleted. */
	public String defaultYn = "";
	public int userSeq;
	/** Set on the row being edited. */
	public boolean selected;
}
