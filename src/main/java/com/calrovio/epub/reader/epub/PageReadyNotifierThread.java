/*
 * Waits on a background thread until every web view of the two-page reader is ready, then
 * refreshes page state and sends any page turn that was requested meanwhile. The pending direction
 * flags choose the message sent to the web handler: 1301 for forward and 1302 for back. In debug
 * mode with a page turn pending, it sends 2003 or 2004 instead, chosen by direction and by whether
 * the right page comes first. All three request flags are cleared at the end, so each request is
 * sent at most once.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.config.Counters;
import com.calrovio.epub.reader.config.Flags;

class PageReadyNotifierThread extends Thread {
    int pageIndex = -1;
    final ReflowBookTwoPage page;

    public PageReadyNotifierThread(ReflowBookTwoPage page, int pageIndex) {
        super();
        this.page = page;
        this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
        try {
            // Polls every 100 ms with no time limit; an interrupt only ends the current sleep.
            while (!page.allWebViewsReady()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            // State is refreshed before pageRefreshing is cleared, so other code never sees
            // refreshing finished while the state is still old.
            page.refreshPageState();
            page.pageRefreshing = false;
            // Cancellation or suppressNotify skips the debug branch and always uses the plain 1301
            // or 1302 turn; nextPending wins if both directions are pending.
            if (Counters.cancelled || page.suppressNotify) {
                if (page.nextPending) {
                    Handler h = page.cleanupWebViews().webHandler;
                    page.cleanupWebViews();
                    Message msg = h.obtainMessage(1301);
                    // ReflowHandler turns forward for 1301 with arg1 1; 1302 with arg1 0 turns back.
                    msg.arg1 = 1;
                    page.cleanupWebViews().webHandler.sendMessage(msg);
                } else if (page.prevPending) {
                    Handler h = page.cleanupWebViews().webHandler;
                    page.cleanupWebViews();
                    Message msg = h.obtainMessage(1302);
                    msg.arg1 = 0;
                    page.cleanupWebViews().webHandler.sendMessage(msg);
                }
            } else if (Flags.debugMode && page.pageTurnPending) {
                if (page.nextPending) {
                    if (page.isRightPageFirst()) {
                        Handler h = page.cleanupWebViews().webHandler;
                        page.cleanupWebViews();
                        h.sendEmptyMessage(2003);
                    } else {
                        Handler h = page.cleanupWebViews().webHandler;
                        page.cleanupWebViews();
                        h.sendEmptyMessage(2004);
                    }
                } else if (page.prevPending) {
                    if (page.isRightPageFirst()) {
                        Handler h = page.cleanupWebViews().webHandler;
                        page.cleanupWebViews();
                        h.sendEmptyMessage(2004);
                    } else {
                        Handler h = page.cleanupWebViews().webHandler;
                        page.cleanupWebViews();
                        h.sendEmptyMessage(2003);
                    }
                }
            } else if (page.nextPending) {
                Handler h = page.cleanupWebViews().webHandler;
                page.cleanupWebViews();
                Message msg = h.obtainMessage(1301);
                msg.arg1 = 1;
                page.cleanupWebViews().webHandler.sendMessage(msg);
            } else if (page.prevPending) {
                Handler h = page.cleanupWebViews().webHandler;
                page.cleanupWebViews();
                Message msg = h.obtainMessage(1302);
                msg.arg1 = 0;
                page.cleanupWebViews().webHandler.sendMessage(msg);
            }
            // These flags are only reset when no exception occurs, because the catch below skips
            // them.
            page.nextPending = false;
            page.prevPending = false;
            page.suppressNotify = false;
        } catch (Exception e) {
        }
    }
}
