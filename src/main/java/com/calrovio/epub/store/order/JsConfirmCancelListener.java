/*
 * Answers a JavaScript confirm with false by cancelling its JsResult when the negative button of
 * the dialog is tapped.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmCancelListener implements DialogInterface.OnClickListener {
	final StoreWebChromeClient owner;
	private final JsResult result;

	JsConfirmCancelListener(final StoreWebChromeClient owner,
			final JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		result.cancel();
	}
}
