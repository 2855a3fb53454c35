package com.calrovio.epub.reader.entity;

/**
 * A pair of list positions kept per folder level of the import browser: the first visible row and
 * the row that was opened.
 */
public class PageRange {

	public int startPage = 0;
	public int endPage = 0;

}
