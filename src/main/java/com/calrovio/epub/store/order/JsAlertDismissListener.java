/*
 * Cancels the pending JavaScript alert's JsResult when its dialog is cancelled without a button
 * press, so the page's alert call returns.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertDismissListener implements DialogInterface.OnCancelListener {
	final StoreWebChromeClient owner;
	private final JsResult result;

	JsAlertDismissListener(final StoreWebChromeClient owner,
			final JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		result.cancel();
	}
}
