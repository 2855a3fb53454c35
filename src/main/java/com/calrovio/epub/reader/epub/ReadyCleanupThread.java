/*
 * Runs ServiceProxy.initialize on a background thread once every web view of the two-page reader
 * reports ready, and is started as a daemon by TwoPageLayoutHeightUpdater.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.init.ServiceProxy;

class ReadyCleanupThread extends Thread {
    final ReflowBookTwoPage page;

    public ReadyCleanupThread(ReflowBookTwoPage page) {
        super();
        this.page = page;
    }

    @Override
    public void run() {
        try {
            // Polls every 200 ms with no time limit, so initialisation can be delayed as long as
            // any web view stays not ready.
            while (!page.allWebViewsReady()) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
            }
            // Any exception from the wait or the initialisation is swallowed, so a failure here
            // ends the thread silently.
            ServiceProxy.initialize();
        } catch (Exception e) {
        }
    }
}
