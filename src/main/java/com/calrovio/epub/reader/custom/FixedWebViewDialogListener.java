/*
 * Click listener tied to a FixedWebView whose onClick does nothing, so a dialog button that uses
 * it only closes the dialog.
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;

class FixedWebViewDialogListener implements DialogInterface.OnClickListener {
	final FixedWebView fixedView;
	
	FixedWebViewDialogListener(FixedWebView fixedWebView) {
		this.fixedView = fixedWebView;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
