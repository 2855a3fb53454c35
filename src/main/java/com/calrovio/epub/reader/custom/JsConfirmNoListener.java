/*
 * Negative-button listener for a JavaScript confirm dialog; it cancels the JsResult, which makes
 * the page's confirm() call return false.
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmNoListener implements DialogInterface.OnClickListener {
    private final JsResult jsResult;
    final WebChromeHandler chromeClient;

    JsConfirmNoListener(WebChromeHandler chromeClient, JsResult jsResult) {
        this.chromeClient = chromeClient;
        this.jsResult = jsResult;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        jsResult.cancel();
    }

}
