package com.calrovio.epub.reader.entity;

import com.calrovio.epub.store.StoreParams;

/**
 * Step of an open or refresh request, handed to the store calls as their options and read back in
 * their callbacks. The book id travels in the inherited loginToken.
 */
public class ReaderSettings extends StoreParams {

	/** Step code: 0 nothing, 1 buy list (or onBookReady without a book), 2 open the book, 3 order result. */
	public int scrollPosition = 0;

	/** Set when the book's AUTO_BUY_YN is "Y". */
	public boolean autoBuy = false;

}
