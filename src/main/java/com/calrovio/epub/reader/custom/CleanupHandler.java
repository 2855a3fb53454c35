/*
 * Handler that closes the text-selection popup and resets the active selection handle to -1. It
 * does not read the message content.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

class CleanupHandler extends Handler {
    final ReflowWebView webView;

    CleanupHandler(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public void handleMessage(Message message) {
        try {
            if (this.webView.selectionPopup != null && this.webView
                    .selectionPopup.isShowing()) {
                this.webView.selectionPopup.dismiss();
            }
        } catch (Exception e) {
        }
        // This runs even when dismissing the popup threw, so handleSide is reset on every message.
        this.webView.handleSide = -1;
    }
}
