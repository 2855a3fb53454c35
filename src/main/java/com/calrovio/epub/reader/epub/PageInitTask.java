/*
 * Adjusts the top panel height and, for a book opened from the bookshelf with SD card storage,
 * starts a ReadyWaitThread.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.config.PathConfig;

class PageInitTask implements Runnable {
    final FixedLayoutBookOnePage bookPage;

    PageInitTask(FixedLayoutBookOnePage onePage){
        bookPage = onePage;
    }

    @Override
    public void run() {
        bookPage.adjustTopPanelHeight();
        if(PathConfig.useSdCard && bookPage.calledFromBookshelf == 1){
            ReadyWaitThread readyWaitThread = new ReadyWaitThread(bookPage);
            // As a daemon thread it does not keep the JVM from exiting.
            readyWaitThread.setDaemon(true);
            readyWaitThread.start();
        }
    }
}
