/*
 * Cancel listener for a JavaScript confirm dialog; dismissing the dialog without a button cancels
 * the JsResult, so the page's confirm() returns false.
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmCancelListener implements DialogInterface.OnCancelListener {
    private final JsResult jsResult;
    final WebChromeHandler chromeClient;

    JsConfirmCancelListener(WebChromeHandler chromeClient, JsResult jsResult) {
        this.chromeClient = chromeClient;
        this.jsResult = jsResult;
    }

    @Override
    public void onCancel(DialogInterface dialoginterface) {
        jsResult.cancel();
    }

}
