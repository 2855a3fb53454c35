/*
 * Posted task that calls refreshControls(true) on the two-page reader when it runs.
 */
package com.calrovio.epub.reader.epub;

class DeferredHideRunnable implements Runnable {
    final ReflowBookTwoPage page;

    DeferredHideRunnable(ReflowBookTwoPage page_) {
        page = page_;
    }

    @Override
    public void run() {
        page.refreshControls(true);
    }
}
