/*
 * Positive-button listener for a JavaScript alert dialog; it confirms the JsResult so the page
 * script waiting on the alert continues.
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertOkListener implements DialogInterface.OnClickListener {
    private final JsResult jsResult;
    final WebChromeHandler chromeClient;

    JsAlertOkListener(WebChromeHandler chromeClient, JsResult jsResult) {
        this.chromeClient = chromeClient;
        this.jsResult = jsResult;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        jsResult.confirm();
    }
}
