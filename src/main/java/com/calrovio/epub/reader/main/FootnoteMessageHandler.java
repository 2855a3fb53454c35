/*
 * Turns message 1000, which FootnoteWebViewClient sends when a footnote page finishes loading,
 * into page event 200 on the footnote view's page listener, on the handler's looper; other codes
 * are ignored.
 */
package com.calrovio.epub.reader.main;

import android.os.Handler;
import android.os.Message;

class FootnoteMessageHandler extends Handler {

        final WebviewFootnoteMain footnoteView;

        FootnoteMessageHandler(WebviewFootnoteMain footnoteView) {
            this.footnoteView = footnoteView;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1000:
                    footnoteView.pageListener.onPageEvent(200);
                break;
                default:
                break;
            }
        }
    }
