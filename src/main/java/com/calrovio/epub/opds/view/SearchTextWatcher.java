package com.calrovio.epub.opds.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the catalog search box. The viewer loads feeds only through links and keeps no text
 * filter, so a change has nothing to reload here.
 */
class SearchTextWatcher implements TextWatcher {
	final OpdsCatalogViewer viewer;

	SearchTextWatcher(final OpdsCatalogViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
	}
}
