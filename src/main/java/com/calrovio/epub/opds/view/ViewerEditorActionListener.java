/*
 * Hides the soft keyboard when the search field reports a search action or IME_NULL, which the
 * Enter key sends, and reports both as handled; other actions return false so default handling
 * goes on.
 */
package com.calrovio.epub.opds.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class ViewerEditorActionListener implements TextView.OnEditorActionListener {

	final OpdsCatalogViewer viewer;
	
	ViewerEditorActionListener(OpdsCatalogViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled;
		
		switch (actionId) {
		case EditorInfo.IME_NULL:
		case EditorInfo.IME_ACTION_SEARCH:
			viewer.hideKeyboard();
			handled = true;
			break;
			
		default:
			handled = false;
			break;
		}
		
		return handled;
	}

}
