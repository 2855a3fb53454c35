/*
 * Posted task that calls animateControls(true) on the two-page reader when it runs.
 */
package com.calrovio.epub.reader.epub;

class DeferredShowRunnable implements Runnable {
    final ReflowBookTwoPage page;

    DeferredShowRunnable(ReflowBookTwoPage page_) {
        page = page_;
    }

    @Override
    public void run() {
        page.animateControls(true);
    }
}
