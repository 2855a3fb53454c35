/*
 * The search action or IME_NULL, such as Enter from a hardware keyboard, hides the search keyboard
 * and returns true to consume the event. Other actions return false.
 */
package com.calrovio.epub.store.order;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
	final BookShelfMain owner;

	SearchEditorActionListener(final BookShelfMain owner) {
		this.owner = owner;
	}

	@Override
	public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
		boolean res = false;
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_NULL:
			res = true;
			owner.hideSearchKeyboard();
			break;
		default:
			res = false;
			break;
		}
		return res;
	}
}
