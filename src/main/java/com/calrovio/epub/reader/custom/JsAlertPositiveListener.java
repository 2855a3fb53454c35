/*
 * Confirms a JavaScript alert's JsResult when the dialog's confirm button is pressed, letting the
 * paused page script continue past alert().
 */
package com.calrovio.epub.reader.custom;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertPositiveListener implements DialogInterface.OnClickListener {
    final FixedWebChromeClient chromeClient;
    private final JsResult result;
    
    JsAlertPositiveListener(FixedWebChromeClient fixedWebChromeClient, JsResult jsResult) {
        this.chromeClient = fixedWebChromeClient;
        this.result = jsResult;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.result.confirm();
    }  
}
