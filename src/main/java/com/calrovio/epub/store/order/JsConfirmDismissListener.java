/*
 * Answers a JavaScript confirm with false by cancelling its JsResult when the dialog is cancelled
 * without any button being pressed.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmDismissListener implements DialogInterface.OnCancelListener {
	final StoreWebChromeClient owner;
	private final JsResult result;

	JsConfirmDismissListener(final StoreWebChromeClient owner,
			final JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		result.cancel();
	}
}
