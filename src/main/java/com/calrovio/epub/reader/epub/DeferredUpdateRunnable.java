/*
 * Posted task that calls updateBookmarkWidget(false) on the two-page reader when it runs.
 */
package com.calrovio.epub.reader.epub;

class DeferredUpdateRunnable implements Runnable {
    final ReflowBookTwoPage page;

    DeferredUpdateRunnable(ReflowBookTwoPage page_) {
        page = page_;
    }

    @Override
    public void run() {
        page.updateBookmarkWidget(false);
    }
}
