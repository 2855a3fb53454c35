/*
 * Dispatches list loads for FixedTocList: message 1 loads the chapter list, 2 loads the page list,
 * and any other code is ignored.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

class TocHandler extends Handler {
    final FixedTocList concern;

    TocHandler(FixedTocList list){
        concern = list;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                concern.loadChapterList();
                break;
            case 2:
                concern.loadPageList();
                break;
            default:
                break;
        }
    }
}
