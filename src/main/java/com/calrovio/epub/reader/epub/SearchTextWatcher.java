package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reloads the owner's list (message 100 on its handler) whenever the search text changes, so the
 * list is filtered as the user types. Both owners read the text only while the search bar is
 * shown.
 */
class SearchTextWatcher implements TextWatcher {
	private final Handler handler;
	/**
	 * Set for the collection shelf, whose add mode reloads with message 150 (as its sort buttons do).
	 */
	private BookCollectionShelfList shelf = null;

	SearchTextWatcher(final BookCollectionList owner) {
		this.handler = owner.handler;
	}

	SearchTextWatcher(final BookCollectionShelfList owner) {
		this.handler = owner.handler;
		this.shelf = owner;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		handler.sendEmptyMessage(shelf != null && shelf.editMode == 1 ? 150 : 100);
	}
}
