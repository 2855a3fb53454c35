/*
 * Hides the list's search keyboard when the search action or a plain Enter (IME_NULL) is received.
 */
package com.calrovio.epub.reader.epub;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class NameEditorActionListener implements TextView.OnEditorActionListener {
	final BookCollectionList list;
	NameEditorActionListener(BookCollectionList list) {
		this.list = list;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			list.hideSearchKeyboard();
			// Returning true consumes the action so the field does not process it any further.
			return true;
		} else if (actionId == EditorInfo.IME_NULL) {
			list.hideSearchKeyboard();
			return true;
		}
		return false;
	}
}
