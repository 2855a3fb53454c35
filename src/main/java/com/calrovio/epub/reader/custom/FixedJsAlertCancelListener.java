/*
 * Cancels a pending JavaScript alert's JsResult when its dialog is dismissed without a button,
 * such as by the back key, so the page script stops waiting for an answer.
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;
import android.webkit.JsResult;

class FixedJsAlertCancelListener implements DialogInterface.OnCancelListener {
    final FixedWebChromeClient chromeClient;
    private final JsResult result;
    
    FixedJsAlertCancelListener(FixedWebChromeClient fixedWebChromeClient, JsResult jsResult) {
        this.chromeClient = fixedWebChromeClient;
        this.result = jsResult;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        this.result.cancel();
    } 
}
