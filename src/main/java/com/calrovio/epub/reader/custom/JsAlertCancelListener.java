/*
 * Cancel listener for a JavaScript alert dialog; it resolves the page's JsResult when the dialog
 * is dismissed without pressing its button.
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertCancelListener implements DialogInterface.OnCancelListener {
    private final JsResult jsResult;
    final WebChromeHandler chromeClient;

    JsAlertCancelListener(WebChromeHandler chromeClient, JsResult jsResult) {
        this.chromeClient = chromeClient;
        this.jsResult = jsResult;
    }

    @Override
    public void onCancel(DialogInterface dialoginterface) {
        // Cancelling the result releases the page script that is waiting on the alert.
        jsResult.cancel();
    }
}
