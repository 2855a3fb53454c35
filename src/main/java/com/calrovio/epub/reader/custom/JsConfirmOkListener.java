/*
 * Positive-button listener for a JavaScript confirm dialog; it confirms the JsResult, which makes
 * the page's confirm() call return true.
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmOkListener implements DialogInterface.OnClickListener {
    private final JsResult jsResult;
    final WebChromeHandler chromeClient;

    JsConfirmOkListener(WebChromeHandler chromeClient, JsResult jsResult) {
        this.chromeClient = chromeClient;
        this.jsResult = jsResult;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        jsResult.confirm();
    }

}
