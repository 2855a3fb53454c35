/*
 * Handler that tears down the selection UI: it removes dragLayer, closes memoPopup and clears the
 * highlight selection, then resets the link and long-press state. The message's what value has no
 * effect.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

class ResetHandler extends Handler {
    final ReflowWebView webView;

    ResetHandler(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        }
        try {
            this.webView.removeView(this.webView.dragLayer);
            if (this.webView.memoPopup != null && this.webView.memoPopup
                    .isShowing()) {
                this.webView.memoPopup.dismiss();
            }
            this.webView.clearHighlightSelection();
        } catch (Exception e) {
        }
        // These resets run even when a step above threw and ended the try block early.
        this.webView.linkInfo.active = false;
        this.webView.handleSide = -1;
        this.webView.selecting = false;
        this.webView.longPressPending = false;
        this.webView.longPressMoved = false;
    }
}
