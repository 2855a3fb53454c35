/*
 * Dispatches messages for a BookCollectionList: 100 reloads its items with true, 1225 shows the
 * stopping progress text, and any other code is ignored.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;

class BookCollectionHandler extends Handler {
    final BookCollectionList concern;

    /**
     * Uses the no-argument Handler constructor, so messages run on the looper of the constructing
     * thread.
     */
    BookCollectionHandler(BookCollectionList list){
        concern = list;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                concern.reloadItems(true);
                break;
            case 1225:
                concern.showOrUpdateProgress(concern.context.getString(R.string.jop_stopping_msg));
                break;
            default:
                break;
        }
    }
}
