/*
 * Handler that passes a message's NameValuePair to handleNameValue on the handler's thread;
 * message.obj must hold that type or the cast throws.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.entity.NameValuePair;

class ContentLoadHandler extends Handler {
    final ReflowWebView webView;

    ContentLoadHandler(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public void handleMessage(Message message) {
        this.webView.handleNameValue((NameValuePair) message.obj);
    }
}
