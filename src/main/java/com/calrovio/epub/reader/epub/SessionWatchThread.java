/*
 * Watches the page web view from a background thread until it is idle, and then notifies the main
 * handler.
 */
package com.calrovio.epub.reader.epub;

/**
 * Polls once a second while searchEnabled holds. When pageWebView reports isIdle, it sends
 * message 3 once and ends.
 */
class SessionWatchThread extends Thread {
    final ReflowBookTwoPage page;

    public SessionWatchThread(ReflowBookTwoPage page) {
        super();
        this.page = page;
    }

    @Override
    public void run() {
        // The fields are read again and again because other threads may set pageWebView or
        // mainHandler to null at any time; a null ends the thread without a message.
        if (page.pageWebView == null || page.mainHandler == null) return;
        // Clearing isActive comes before polling, so the watched web view is told to stop active
        // work first.
        page.pageWebView.isActive = false;
        if (page.pageWebView == null || page.mainHandler == null) return;
        while (page.pageWebView != null && page.mainHandler != null && page.searchEnabled
                && page.pageWebView != null && page.mainHandler != null) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            // The null check comes straight after the sleep, because the page may be torn down
            // during that second.
            if (page.pageWebView == null || page.mainHandler == null) return;
            // If searchEnabled turns false before isIdle is seen, the loop ends and message 3 is
            // never sent.
            if (page.pageWebView.isIdle) {
                if (page.pageWebView != null && page.mainHandler != null) {
                    page.mainHandler.sendEmptyMessage(3);
                }
                return;
            }
            if (page.pageWebView == null || page.mainHandler == null) return;
        }
    }
}
