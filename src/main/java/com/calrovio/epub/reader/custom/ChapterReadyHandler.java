/*
 * Main-thread handler that shows the chapter carried in a message. It clears any highlight
 * selection first, so no selection is left over the new content.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.entity.ChapterInfo;

class ChapterReadyHandler extends Handler {
    final ReflowWebView webView;

    ChapterReadyHandler(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public void handleMessage(Message message) {
        this.webView.clearHighlightSelection();
        this.webView.showChapter((ChapterInfo) message.obj);
    }
}
