/*
 * Cancels a JavaScript confirm's JsResult when the dialog's cancel button is pressed, so confirm()
 * returns false in the page.
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmNegativeListener implements DialogInterface.OnClickListener {
    final FixedWebChromeClient chromeClient;
    private final JsResult result;
    
    JsConfirmNegativeListener(FixedWebChromeClient fixedWebChromeClient, JsResult jsResult) {
        this.chromeClient = fixedWebChromeClient;
        this.result = jsResult;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.result.cancel();
    }  
}
