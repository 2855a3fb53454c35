package com.calrovio.epub.reader.adapter;

/**
 * Implemented by the context given to EntryListAdapter, and called after a previous page has been
 * merged.
 */
public interface PagingListener {
	/**
	 * @param	pos	Position where is having focus after loading of new pageitems are finished
	 */
	void	onPageRequested(int pos);
}
