/*
 * Runnable that sends message 301 with its string to webHandler, with arg1 0 and arg2 1, but only
 * if touchState is 1 at the moment it runs, not when it was created.
 */
package com.calrovio.epub.reader.custom;

import android.os.Message;

class PostMessageRunnable implements Runnable {
    private final String message;
    final ReflowWebView webView;

    PostMessageRunnable(ReflowWebView view, String msg) {
        this.webView = view;
        this.message = msg;
    }

    @Override
    public void run() {
        if (this.webView.touchState.getState() == 1) {
            Message messageToSend = this.webView.webHandler.obtainMessage(301);
            messageToSend.obj = this.message;
            messageToSend.arg1 = 0;
            messageToSend.arg2 = 1;
            this.webView.webHandler.sendMessage(messageToSend);
        }
    }
}
