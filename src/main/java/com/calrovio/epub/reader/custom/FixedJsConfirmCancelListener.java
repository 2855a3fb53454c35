/*
 * Cancels a pending JavaScript confirm's JsResult when its dialog is dismissed without a button,
 * so confirm() returns false in the page and the script continues.
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;
import android.webkit.JsResult;

class FixedJsConfirmCancelListener implements DialogInterface.OnCancelListener {
    final FixedWebChromeClient chromeClient;
    private final JsResult result;
    
    FixedJsConfirmCancelListener(FixedWebChromeClient fixedWebChromeClient, JsResult jsResult) {
        this.chromeClient = fixedWebChromeClient;
        this.result =  jsResult;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        this.result.cancel();
    } 
}
