/*
 * Cancel listener tied to a WebViewMain; onCancel is empty, so cancelling the dialog it is
 * attached to triggers no further action.
 */
package com.calrovio.epub.reader.main;

import android.content.DialogInterface;

class WebViewCancelListener implements DialogInterface.OnCancelListener {

        final WebViewMain webViewMain;

        WebViewCancelListener(WebViewMain webViewMain) {
            this.webViewMain = webViewMain;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }
