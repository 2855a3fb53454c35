/*
 * Dialog click listener that, whichever button is pressed, reloads the reflow view with 0, an
 * empty string and false.
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;

class ReflowDialogClickListener implements DialogInterface.OnClickListener { 

	final ReflowWebView webView;

	ReflowDialogClickListener(ReflowWebView webView) {
		this.webView = webView;
	}

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
   	 	webView.reload(0, "", false);
    }
}
