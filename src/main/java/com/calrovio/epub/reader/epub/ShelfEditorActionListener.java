/*
 * Shelf variant of the search-field action handler: the search action and IME_NULL both hide the
 * keyboard and consume the event, and any other action is passed on by returning false.
 */
package com.calrovio.epub.reader.epub;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class ShelfEditorActionListener implements TextView.OnEditorActionListener {
	final BookCollectionShelfList shelf;
	ShelfEditorActionListener(BookCollectionShelfList shelf) {
		this.shelf = shelf;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_NULL:
                shelf.hideKeyboard();
                return true;
	        default:
	            return false;
	    }
	}
}
