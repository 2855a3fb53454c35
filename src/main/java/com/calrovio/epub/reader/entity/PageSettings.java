package com.calrovio.epub.reader.entity;

import com.calrovio.epub.store.StoreParams;

/**
 * The shelf action held back while the store checks a purchase; the book id travels in the inherited
 * loginToken.
 */
public class PageSettings extends StoreParams {

	/** 1 = list row, 2 = thumbnail cell. */
	public int listType = 0;

	/** List position, or the grid row for a thumbnail cell. */
	public int position = 0;

	public int column = 0;

	public int reasonCode = 0;

	public BookItem bookItem = null;

}
