/*
 * Handler that opens the memo editor from a message: arg1 and arg2 become its two int arguments
 * and obj is passed as a String, together with true and an empty string.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

class HighlightLoadHandler extends Handler {
    final ReflowWebView webView;

    HighlightLoadHandler(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public void handleMessage(Message message) {
        this.webView.openMemoEditor(message.arg1, message.arg2, true, (String) message.obj, "");
    }
}
