/*
 * Routes messages to the table of contents screen's tab loaders by message code.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

/**
 * The no-argument Handler constructor binds to the Looper of the thread that creates it, so this
 * must be built on a thread that has one, such as the UI thread.
 */
class TocMessageHandler extends Handler {
    final TocList list;

    TocMessageHandler(TocList list) {
        super();
        this.list = list;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes 1 to 6 load the TOC, bookmarks, pens, memos, images and tables; any other code is
        // ignored.
        switch (msg.what) {
            case 1:
                list.loadTocItems();
                break;
            case 2:
                list.loadBookMarks();
                break;
            case 3:
                list.loadPens();
                break;
            case 4:
                list.loadMemos();
                break;
            case 5:
                list.loadImages();
                break;
            case 6:
                list.loadTables();
                break;
        }
    }
}
