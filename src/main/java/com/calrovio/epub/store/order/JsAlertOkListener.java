/*
 * Confirms the pending JavaScript alert's JsResult when the positive button is tapped, which
 * releases the page's blocked alert call.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertOkListener implements DialogInterface.OnClickListener {
	final StoreWebChromeClient owner;
	private final JsResult result;

	JsAlertOkListener(final StoreWebChromeClient owner, final JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		result.confirm();
	}
}
