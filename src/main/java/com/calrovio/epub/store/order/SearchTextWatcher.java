package com.calrovio.epub.store.order;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reloads the shelf (message 100) whenever the search text changes, so the list is filtered as
 * the user types. reloadBooks reads the text only while the search box is shown.
 */
class SearchTextWatcher implements TextWatcher {
	final BookShelfMain owner;

	SearchTextWatcher(final BookShelfMain owner) {
		this.owner = owner;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		owner.handler.sendEmptyMessage(100);
	}
}
