/*
 * Waits in the background for the search web view to finish and then hands a stored string to the
 * page's main handler.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

/**
 * Polls each second while pageNaviEnabled holds, until searchWebView.finished. It then sends
 * message 5 carrying the payload string.
 */
class DeferredMessageThread extends Thread {
    final ReflowBookTwoPage page;
    private String payload = "";

    public DeferredMessageThread(ReflowBookTwoPage page, String data) {
        super();
        this.page = page;
        this.payload = data;
    }

    @Override
    public void run() {
        // Clearing running comes before the loop, so the wait starts with the web view marked as
        // not running.
        page.searchWebView.running = false;
        while (page.pageNaviEnabled) {
            try {
                // The first check comes only after a full second of sleep; an interrupt just
                // shortens that sleep and the loop goes on.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            // If pageNaviEnabled turns false before finished is seen, the loop ends and no message
            // is sent.
            if (page.searchWebView.finished) {
                Message msg = page.mainHandler.obtainMessage(5);
                msg.obj = payload;
                page.mainHandler.sendMessage(msg);
                break;
            }
        }
    }
}
