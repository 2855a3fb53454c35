package com.calrovio.epub.reader.entity;

/**
 * A book that an import rejected: its id and its display title.
 */
public class TitleUrlPair {

	public String bookId = "";
	public String title = "";
}
