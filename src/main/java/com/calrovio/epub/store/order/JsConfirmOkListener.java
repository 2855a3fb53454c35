/*
 * Answers a JavaScript confirm with true by confirming its JsResult when the positive button of
 * the dialog is tapped.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmOkListener implements DialogInterface.OnClickListener {
	final StoreWebChromeClient owner;
	private final JsResult result;

	JsConfirmOkListener(final StoreWebChromeClient owner,
			final JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		result.confirm();
	}
}
