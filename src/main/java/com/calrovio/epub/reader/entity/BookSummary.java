package com.calrovio.epub.reader.entity;

/**
 * One book collection. title holds the collection id and author its display name; coverPath holds
 * the DEFAULT_YN flag and progress the number of books in it.
 */
public class BookSummary {

	public String title = "";
	public String author = "";
	public String coverPath = "";
	public int id;
	public int progress;
	/** Set on the row being edited. */
	public boolean isFavorite;
}
